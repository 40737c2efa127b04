package com.pelbevio.index.dynamic;

import okhttp3.Request;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.pelbevio.R;
import com.pelbevio.circle.CircleFragment;
import com.pelbevio.common.base.BaseActivity;
import com.pelbevio.common.photopicker.fragment.ImagePagerFragment;
import com.pelbevio.common.util.HttpClient;
import com.pelbevio.common.util.IconFontUtil;
import com.pelbevio.common.util.manager.AppDatabaseHelper;
import com.pelbevio.common.widgets.keyboard.util.KeyboardUtil;
import com.pelbevio.common.xrecyclerview.XRecyclerView;
import com.pelbevio.index.dynamic.message.MessageDao;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base list screen for dynamics. Subclasses supply getModuleType, which selects the banner, the
 * broadcast actions and the module sent with every request. It loads pages and handles like,
 * comment, reply and delete for the item last recorded by the click handler.
 */
public abstract class DynamicActivity extends BaseActivity implements XRecyclerView.LoadingListener {

    private final String simpleName = getClass().getSimpleName();
    protected XRecyclerView recyclerView;
    protected DynamicAdapter adapter;
    protected PopupWindow commentPopup;
    private int commentWidth, commentHeight;
    private View commentView;
    protected ImagePagerFragment imagePager;
    protected EditText commentEditor;
    private int currentPage = 1;
    private JSONObject replyTarget;
    private TextView likeLabel;
    private int currentPosition;// 动态列表中被操作的动态位置
    private int currentDynamicId;// 被操作(点赞、评论、删除、回复)的动态id
    private Button sendButton;
    private SQLiteDatabase database;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dynamic);
        super.initActivity();
    }

    @Override
    public void initViews() {
        AppDatabaseHelper dbHelper = AppDatabaseHelper.getInstance();
        database = dbHelper.getReadableDatabase();

        refreshUnReadBadge();

        findViewById(R.id.id_fa_back).setOnClickListener(this);
        findViewById(R.id.publish).setOnClickListener(this);
        findViewById(R.id.horn).setOnClickListener(this);
        findViewById(R.id.errorTips).setOnClickListener(this);

        TextView title = (TextView) findViewById(R.id.id_text_title);
        title.setText(getTitle());
        commentEditor = (EditText) findViewById(R.id.editor_content);
        commentEditor.addTextChangedListener(new CommentWatcher());
        sendButton = (Button) findViewById(R.id.editor_send);
        sendButton.setOnClickListener(this);

        initCommentPopup();
        initRecyclerView();
    }

    public void refreshUnReadBadge() {
        // Unread messages are counted only while the horn is visible, and the cursor is closed
        // after the count.
        if (findViewById(R.id.horn).getVisibility() == View.VISIBLE) {
            Cursor cursor = MessageDao.queryMessages(database, getModuleType(), true, "");
            if (cursor.getCount() > 0) {
                findViewById(R.id.unReadBadge).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.unReadBadge).setVisibility(View.GONE);
            }
            cursor.close();
        }
    }

    @Override
    public void initTitleBar() {
        IconFontUtil.setIconFont(this, findViewById(R.id.id_fa_back), "iconfont_pelbevio.ttf");
        IconFontUtil.setIconFont(this, findViewById(R.id.publish), "iconfont_pelbevio.ttf");
        IconFontUtil.setIconFont(this, findViewById(R.id.horn), "iconfont_pelbevio.ttf");
    }

    /**
     * 是否增加banner
     */
    private void addBannerHeader() {
        // The banner is added only while fewer than two headers exist, so repeated calls from
        // onRefresh do not stack banners. The adapter is always given the current header
        // count so its item positions stay aligned.
        if (recyclerView.getHeaderViewsCount() < 2) {
            recyclerView.addHeaderView(createBannerView());
        }
        adapter.setHeaderViewsCount(recyclerView.getHeaderViewsCount());
    }

    private int getHalfScreenWidth() {
        return getResources().getDisplayMetrics().widthPixels / 2;
    }

    private int getScreenWidth() {
        return getResources().getDisplayMetrics().widthPixels;
    }

    private View createBannerView() {
        View bannerView = LayoutInflater.from(this).inflate(R.layout.banner_dynamic, null);
        ImageView bannerImageBg = (ImageView) bannerView.findViewById(R.id.bannerImage);
        ImageView headImage = (ImageView) bannerView.findViewById(R.id.headImage);
        TextView nickName = (TextView) bannerView.findViewById(R.id.nickName);
        nickName.setText(getNickName());
        int headImgSize = (int) getResources().getDimension(R.dimen.dynamicBannerHeadImgSize);
        int avatarSize = headImgSize / 3;

        // Banner size is screen width by half the screen width plus a third of the avatar size, so
        // the avatar can overlap the image bottom. For example, width 1080 with a 90 px head image
        // gives 1080 x 570.
        bannerView.setLayoutParams(new android.view.ViewGroup.LayoutParams(getScreenWidth(), getHalfScreenWidth() + avatarSize));

        // Module type 2 uses the growth record banner. Every other value uses the campus activity
        // banner.
        int resId = (getModuleType() == 2) ? R.drawable.growth_record_banner_bg : R.drawable.campus_activity_banner_bg;
        Glide.with(this)
                .load(Integer.valueOf(resId))
                .fitCenter()
                .placeholder(R.drawable.fade_logo)
                .crossFade()
                .override(getScreenWidth(), getHalfScreenWidth())
                .into(bannerImageBg);

        Glide.with(this)
                .load(getHeadImageUrl())
                .centerCrop()
                .placeholder(R.drawable.fade_user_headimg)
                .crossFade()
                .into(headImage);

        return bannerView;
    }

    /**
     * 初始化RecyclerView
     */
    void initRecyclerView() {
        recyclerView = (XRecyclerView) findViewById(R.id.recyclerview);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLoadingListener(this);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);
        adapter = new DynamicAdapter(this, new DynamicItemListener(), getItemWidth());
        recyclerView.setAdapter(adapter);
        onRefresh();
    }

    /**
     * The code compares the result against 1 and 2.
     */
    abstract public int getModuleType();

    public int getCurrentPosition() {
        return currentPosition;
    }

    public void setCurrentPosition(int currentOperationDynamicPosition) {
        this.currentPosition = currentOperationDynamicPosition;
    }

    public int getCurrentDynamicId() {
        return currentDynamicId;
    }

    public void setCurrentDynamicId(int mCurrentOperationDynamicId) {
        this.currentDynamicId = mCurrentOperationDynamicId;
    }

    /**
     * 设置评论/回复时的评论目标
     *
     * @param mReplyForComment
     */
    public void setReplyTarget(JSONObject mReplyForComment) {
        // Only null clears the hint. For a reply, the caller sets the hint after this call.
        if (mReplyForComment == null) commentEditor.setHint("");
        this.replyTarget = mReplyForComment;
    }

    public String getCurrUserName() {
        // With no reply target, the name is null and the ids are 0.
        return replyTarget != null ? replyTarget.optString("curruserName") : null;
    }

    public int getCurrUserId() {
        return replyTarget != null ? replyTarget.optInt("curruserId") : 0;
    }

    public int getCommentId() {
        return replyTarget != null ? replyTarget.optInt("commentId") : 0;
    }

    class CommentWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Send is enabled once any character other than '\n' appears. Empty text, or text of
            // only newlines, keeps it disabled. Spaces count as content.
            boolean isActive = false;
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if (c != '\n') {
                    isActive = true;
                }
            }
            sendButton.setEnabled(isActive);
        }
    }

    /**
     * 初始化评论菜单布局
     */
    private void initCommentPopup() {
        commentView = LayoutInflater.from(this).inflate(R.layout.view_comment_layout, null);
        likeLabel = (TextView) commentView.findViewById(R.id.likeLabel);
        IconFontUtil.setIconFont(this, commentView.findViewById(R.id.iconLike), "iconfont_pelbevio.ttf");
        IconFontUtil.setIconFont(this, commentView.findViewById(R.id.iconComment), "iconfont_pelbevio.ttf");

        // Measuring with UNSPECIFIED gives the popup layout its natural size before the
        // PopupWindow is built with that size.
        int w = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
        int h = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
        commentView.measure(w, h);
        commentWidth = commentView.getMeasuredWidth();
        commentHeight = commentView.getMeasuredHeight();
        // The popup is made 5 px taller than the measured content.
        commentPopup = new PopupWindow(commentView, commentWidth, commentHeight + 5, false);
        commentPopup.setAnimationStyle(R.style.PopupWindowAnimation);
        commentPopup.setBackgroundDrawable(ContextCompat.getDrawable(this, R.drawable.icon_comment));
        commentPopup.setOutsideTouchable(true);

    }

    /**
     * 重新设置菜单点击事件监听
     */
    private void initCommentPopupListeners() {
        // The listeners are set again each time the menu opens, and the label is refreshed for the
        // item at the current position.
        if (commentPopup != null) {
            commentView.findViewById(R.id.likeLayout).setOnClickListener(this);
            commentView.findViewById(R.id.commentLayout).setOnClickListener(this);
            commentView.findViewById(R.id.iconLike).setOnClickListener(this);
            commentView.findViewById(R.id.iconComment).setOnClickListener(this);
            likeLabel.setOnClickListener(this);
            updateLikeLabel();
            commentView.findViewById(R.id.commentLabel).setOnClickListener(this);
        }
    }

    private boolean isLiked(int position) {
        return adapter.isLikedByCurrentUser(position);
    }

    private void updateLikeLabel() {
        boolean isLike = adapter.isLikedByCurrentUser(getCurrentPosition());
        // A liked item offers "cancel" and an unliked one offers "like".
        likeLabel.setText(isLike ? R.string.cancel : R.string.label_like);
    }


    protected int getItemWidth() {
        float circleImg = getResources().getDimension(R.dimen.cricle_item_img_width);
        float padding = getResources().getDimension(R.dimen.padding);
        DisplayMetrics dp = getResources().getDisplayMetrics();
        // For example, width 1080 minus (120 image + 30 padding) gives 930 px for item content.
        return (int) (dp.widthPixels - (circleImg + padding));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 matches the publish screen started from onClick. The list reloads only
        // after a successful publish.
        if (1 == requestCode && Activity.RESULT_OK == resultCode) {
            onRefresh();
        }
    }

    @Override
    public void onBackPressed() {
        int editorVisibility = findViewById(R.id.editor).getVisibility();
        // Back closes the innermost layer first: image pager, then comment editor, then the menu
        // popup. Only then does the activity handle it.
        if (imagePager != null && imagePager.isVisible()) {
            imagePager.runExitAnimation(new Runnable() {
                @Override
                public void run() {
                    // The back stack is popped after the exit animation ends, and only if it is
                    // non-empty.
                    if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                        getSupportFragmentManager().popBackStack();
                    }
                }
            });
        } else if (editorVisibility == View.VISIBLE) {
            hideCommentEditor();
        } else if (commentPopup.isShowing()) {
            commentPopup.dismiss();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.id_fa_back:
                this.finish();
                break;
            case R.id.editor_send:
                // Order matters: sendComment reads the editor text first, then hideCommentEditor
                // clears the text, the hint and the keyboard.
                sendComment();
                hideCommentEditor();
                break;
            case R.id.publish:
                //跳转到发布界面
                Intent intent = new Intent(getApplicationContext(), DynamicPublishActivity.class);
                intent.putExtra("MODULE_TYPE", getModuleType());
                startActivityForResult(intent, 1);
                break;
            case R.id.horn:
                // The badge is hidden as soon as the message log opens. refreshUnReadBadge
                // recomputes it from the database.
                findViewById(R.id.unReadBadge).setVisibility(View.GONE);
                Intent intent1 = new Intent(getApplicationContext(), DynamicReceiveMsgLogActivity.class);
                intent1.putExtra("MODULE_TYPE", getModuleType());
                startActivity(intent1);
                break;
            case R.id.likeLayout:
            case R.id.iconLike:
            case R.id.likeLabel:
                // 点赞
                dismissCommentPopup();
                sendLikeRequest();
                break;
            case R.id.errorTips:
                // 刷新
                onRefresh();
                break;
            case R.id.commentLayout:
            case R.id.iconComment:
            case R.id.commentLabel:
                // 评论其他人
                setReplyTarget(null);
                dismissCommentPopup();
                showCommentEditor();
                break;
            default:
                break;
        }
    }

    /**
     * 显示评论编辑器
     */
    private void showCommentEditor() {
        findViewById(R.id.editor).setVisibility(View.VISIBLE);
        KeyboardUtil.showKeyboard(commentEditor);
    }

    /**
     * 隐藏评论编辑器
     */
    protected void hideCommentEditor() {
        findViewById(R.id.editor).setVisibility(View.GONE);
        commentEditor.setText("");
        commentEditor.setHint("");
        KeyboardUtil.hideKeyboard(commentEditor);
    }

    /**
     * 显示评论菜单popupwindow
     *
     * @param anchor
     */
    private void showPopupAt(View anchor) {
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        // The popup's right edge is placed at the anchor's left edge and its top at the anchor's
        // top. x = anchorX - popupWidth.
        commentPopup.showAtLocation(anchor, Gravity.NO_GRAVITY,
                location[0] - commentPopup.getWidth(),
                location[1]);
    }

    private void dismissCommentPopup() {
        if (commentPopup != null && commentPopup.isShowing()) {
            commentPopup.dismiss();
        }
    }


    /**
     * 显示fragment
     *
     * @param fragment
     */
    @Override
    public void showFragment(Fragment fragment) {
        // The keyboard is hidden first so it does not stay over the fragment that covers
        // android.R.id.content.
        KeyboardUtil.hideKeyboard(commentEditor);
        String fragmentName = fragment.getClass().getName();
        FragmentManager fragmentManager = getSupportFragmentManager();
        // The back-stack name is the fragment's class name. Flag 0 pops down to an existing entry
        // of that name and leaves it on top. Only when no such entry exists is a new one added, so
        // the stack never holds two of the same class.
        boolean fragmentPopped = fragmentManager.popBackStackImmediate(fragmentName, 0);
        if (!fragmentPopped) { //fragment not in back stack, create it.
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.replace(android.R.id.content, fragment, fragmentName);
            ft.addToBackStack(fragmentName);
            ft.commit();
        }
    }

    /**
     * 更新动态点赞状态
     *
     * @param position
     */
    protected void notifyItemChanged(int position) {
        adapter.toggleLike(position);
    }

    /**
     * 发送点赞、取消点赞请求
     */
    private void sendLikeRequest() {
        final int position = getCurrentPosition();
        try {
            getUserParams().put("dynamicId", getCurrentDynamicId());
            getUserParams().put("moduleType", getModuleType());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpClient.send("https://api.example/index/dynamicUpDown.jspx", getUserParams(), new HttpClient.HttpCallback(this) {
            @Override
            public void onResponse(Object result) {
                handleResponse((JSONObject) result);
            }

            public void handleResponse(JSONObject response) {
                toggleErrorView(false, recyclerView);
                if (response.has("status")) {
                    int status = response.optInt("status");
                    if (status == 0) // 点赞成功
                    {
                        // Broadcast before toggling: broadcastLikeNotice reads the liked state
                        // through isLiked, and it must still see the state from before this
                        // request. Swapping these two lines would notify on an unlike and stay
                        // silent on a like.
                        broadcastLikeNotice(position);
                        notifyItemChanged(position);
                    }
                } else {
                    toggleErrorView(true, recyclerView);
                }
            }

            @Override
            public void onError(Request request, Exception e) {

            }
        });
    }

    private JSONObject buildLikeMessage(JSONObject dynamic) {
        int dynamicId = dynamic.optInt("id");
        JSONObject message = new JSONObject();
        try {
            message.put("nickName", getNickName());
            message.put("headImg", getHeadImageUrl());
            message.put("id", dynamicId);
            buildCommentMessage(message, dynamic);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return message;
    }

    /**
     * 发广播给消息通知
     * {"headImg":"","nickName":"","id":2484078,"originalImg":""}
     * {"headImg":"","nickName":"","id":2484075,"originalTxt":"dddddddddddd"}
     */
    private void broadcastLikeNotice(int positionInList) {
        JSONObject dynamic = adapter.getDynamic(positionInList);
        int fromUser = dynamic.optInt("fromUser");
        // The liked state has not been toggled yet, so "not liked" means this request added a
        // like. Removing a like never notifies anyone, and neither does liking one's own dynamic.
        if (!isLiked(positionInList) && fromUser != getUserId()) {
            int moduleType = getModuleType();
            // Module type 1 maps to the campus activity action and body type. Every other value
            // maps to growth record.
            String action = moduleType == 1 ? CircleFragment.actionCampusActivity : CircleFragment.actionGrowthRecord;
            String bodyType = moduleType == 1 ? "CAMPUSACTIVITYLIKED" : "GROWTHRECORDLIKED";
            Intent intent = new Intent(action);
            JSONObject message = buildLikeMessage(dynamic);
            intent.putExtra(CircleFragment.memberIdExtra, fromUser);
            intent.putExtra(CircleFragment.contextKey, message.toString());
            intent.putExtra(CircleFragment.bodyTypeKey, bodyType);
            sendBroadcast(intent);
        }
    }

    protected void notifyItemRemoved(int position) {
        adapter.removeDynamic(position);
    }

    /**
     * The position comes from the click, while the dynamic id comes from the last recorded
     * selection.
     */
    private void deleteDynamic(final int position) {
        try {
            getUserParams().put("dynamicId", getCurrentDynamicId());
            getUserParams().put("moduleType", getModuleType());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpClient.send("https://api.example/index/delDynamic.jspx", getUserParams(), new HttpClient.HttpCallback(this) {
            @Override
            public void onResponse(Object result) {
                handleResponse((JSONObject) result);
            }

            public void handleResponse(JSONObject response) {
                toggleErrorView(false, recyclerView);
                if (response.has("status")) {
                    int status = response.optInt("status");
                    if (status == 0) {
                        // The item is removed only on status 0. A server "msg" is shown whatever
                        // the status.
                        notifyItemRemoved(position);
                    }
                    if (response.has("msg")) {
                        Toast.makeText(getApplicationContext(), response.optString("msg"), Toast.LENGTH_LONG).show();
                    }
                } else {
                    toggleErrorView(true, recyclerView);
                }
            }

            @Override
            public void onError(Request request, Exception e) {
                showErrorView(true, recyclerView, e);
            }
        });
    }

    private JSONObject buildCommentJson(String commentContent) {
        JSONObject comment = new JSONObject();
        try {
            comment.putOpt("curruserName", getNickName());
            // putOpt skips null values, so when there is no reply target superuserName is left
            // out. superuserId is sent as 0.
            comment.putOpt("curruserId", getUserId());
            comment.putOpt("superuserId", getCurrUserId());
            comment.putOpt("superuserName", getCurrUserName());
            comment.putOpt("commentContent", commentContent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return comment;
    }

    protected void updateCommentItem(JSONObject comment, int positionInList) {
        RecyclerView.ViewHolder dynamicViewHolder = recyclerView.findViewHolderForAdapterPosition(positionInList);
        adapter.addComment(dynamicViewHolder, comment);
    }

    /**
     * 发送评论请求
     */
    private void sendComment() {
        // Captured as final before the request goes out, because the send click calls
        // hideCommentEditor right after sendComment and that clears the editor. The response
        // handler and the broadcast use this copy.
        final String commentContent = commentEditor.getText().toString();
        final int positionInList = getCurrentPosition();// 获取当前操作item的index
        try {
            getUserParams().put("dynamicId", getCurrentDynamicId());
            // getCommentId returns 0 when there is no reply target, and the server takes 0 as a
            // new top-level comment.
            getUserParams().put("superId", getCommentId()); // 0 表示新评论
            getUserParams().put("commentContent", commentContent);
            getUserParams().put("moduleType", getModuleType());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpClient.send("https://api.example/index/dynamicComment.jspx", getUserParams(), new HttpClient.HttpCallback(this) {
            @Override
            public void onResponse(Object result) {
                handleResponse((JSONObject) result);
            }

            public void handleResponse(JSONObject response) {
                toggleErrorView(false, recyclerView);
                if (response.has("status")) {
                    int status = response.optInt("status");
                    if (status == 0) // 评论成功
                    {
                        // The position is the one recorded when the request was sent. The
                        // broadcast goes out before the local comment is added.
                        broadcastCommentNotice(positionInList, commentContent);
                        updateCommentItem(buildCommentJson(commentContent), positionInList);
                    }
                } else {
                    toggleErrorView(true, recyclerView);
                }
            }

            @Override
            public void onError(Request request, Exception e) {
                toggleErrorView(true, recyclerView);
            }
        });
    }

    private JSONObject buildCommentNotice(JSONObject dynamic, String commentContent) {
        int dynamicId = dynamic.optInt("id");
        JSONObject message = new JSONObject();
        try {
            message.put("nickName", getNickName());
            message.put("headImg", getHeadImageUrl());
            message.put("id", dynamicId);
            message.put("comment", commentContent);
            buildCommentMessage(message, dynamic);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return message;
    }

    /**
     * 发广播给消息通知
     */
    private void broadcastCommentNotice(int positionInList, String commentContent) {
        JSONObject dynamic = adapter.getDynamic(positionInList);
        int fromUser = dynamic.optInt("fromUser");
        if (fromUser != getUserId()) {
            int moduleType = getModuleType();
            String action = moduleType == 1 ? CircleFragment.actionCampusActivity : CircleFragment.actionGrowthRecord;
            String bodyType = moduleType == 1 ? "CAMPUSACTIVITYCOMMENT" : "GROWTHRECORDCOMMENT";
            Intent intent = new Intent(action);
            JSONObject comment = buildCommentNotice(dynamic, commentContent);
            intent.putExtra(CircleFragment.memberIdExtra, fromUser);
            intent.putExtra(CircleFragment.contextKey, comment.toString());
            intent.putExtra(CircleFragment.bodyTypeKey, bodyType);
            sendBroadcast(intent);
        }
    }

    private void buildCommentMessage(JSONObject message, JSONObject dynamic) {
        try {
            String content = dynamic.optString("content");
            int maxLength = 20;
            if (TextUtils.isEmpty(content)) {
                // A dynamic with no text is described by the URL of its first attachment under
                // "originalImg". A text dynamic goes under "originalTxt" instead.
                message.put("originalImg", dynamic.optJSONArray("attachs").optJSONObject(0).optString("attachUrl"));
            } else {
                // The text is cut to at most maxLength characters. For example, 25 characters send
                // characters 0 to 19, and 12 characters are sent whole.
                message.put("originalTxt", content.substring(0, content.length() > maxLength ? maxLength : content.length()));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 在动态列表中找到到动态的下标
     *
     * @param id
     * @return
     */
    protected int findPositionById(int id) {
        int index = -1;
        if (adapter.getDynamics() != null) {
            JSONArray dynamics = adapter.getDynamics();
            for (int i = 0; i < dynamics.length(); i++) {
                JSONObject dynamic = dynamics.optJSONObject(i);
                if (dynamic.has("id")) {
                    int dynamicId = dynamic.optInt("id");
                    if (dynamicId == id) {
                        index = i;
                        break;
                    }
                }
            }
        }
        // Returns -1 when the id is absent or there is no list. Otherwise it returns the adapter
        // index shifted by the header count. For example, data index 3 with 2 headers gives 5.
        return index == -1 ? -1 : (index += recyclerView.getHeaderViewsCount());
    }

    /**
     * 刷新最新动态列表
     */
    @Override
    public void onRefresh() {
        addBannerHeader();

        try {
            getUserParams().put("page", 1);
            getUserParams().put("moduleType", getModuleType());
            // The page counter is reset together with the "page" parameter, so onLoadMore
            // continues from page 2.
            currentPage = 1;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HttpClient.send("https://api.example/index/dynamicList.jspx", getUserParams(), new HttpClient.HttpCallback(getApplicationContext()) {
            @Override
            public void onResponse(Object result) {
                handleResponse((JSONObject) result);
            }

            public void handleResponse(JSONObject response) {
                if (response.has("status")) {
                    int status = response.optInt("status");
                    if (status == 0) {
                        if (response.has("dynamicList")) {
                            toggleErrorView(false, recyclerView);
                            JSONArray dynamicList = response.optJSONArray("dynamicList");
                            JSONArray dynamicJsonArray = filterValidDynamics(dynamicList);
                            // A null or empty filtered list shows the error view and keeps the
                            // previous items.
                            if (dynamicJsonArray != null && dynamicJsonArray.length() > 0) {
                                adapter.setDynamics(dynamicJsonArray);
                            } else {
                                toggleErrorView(true, recyclerView);
                            }
                        } else {
                            toggleErrorView(true, recyclerView);
                        }
                    } else {
                        toggleErrorView(true, recyclerView);
                    }
                }
                // Called on every path, including a response without "status", so the
                // pull-to-refresh indicator always stops.
                recyclerView.refreshComplete();
            }

            @Override
            public void handleError(Request request, JSONObject error) {
                super.handleError(request, error);
                toggleErrorView(true, recyclerView);
                recyclerView.refreshComplete();
            }

            @Override
            public void onError(Request request, Exception e) {
                showErrorView(true, recyclerView, e);
                recyclerView.refreshComplete();
            }
        });

    }

    protected JSONArray filterValidDynamics(JSONArray dynamicList) {
        JSONArray dynamicJsonArray = null;
        if (dynamicList != null && dynamicList.length() > 0) {
            dynamicJsonArray = new JSONArray();
            for (int i = 0; i < dynamicList.length(); i++) {
                JSONObject dynamic = dynamicList.optJSONObject(i);
                if (dynamic.has("id")) {
                    if (dynamic.has("content")) {
                        String content = dynamic.optString("content");
                        try {
                            // Dynamics whose content is longer than 60 characters start collapsed
                            // (2), and shorter ones get 0. Entries without "content" get no
                            // EXPAND_KEY. Entries without "id" are dropped. Null or empty input
                            // returns null, not an empty array.
                            if (content.length() > 60) {
                                dynamic.put("EXPAND_KEY", 2);
                            } else {
                                dynamic.put("EXPAND_KEY", 0);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    dynamicJsonArray.put(dynamic);
                }
            }
        }
        return dynamicJsonArray;
    }

    /**
     * 分页加载更多动态列表
     */
    @Override
    public void onLoadMore() {
        try {
            // The page number is advanced before the request is sent.
            getUserParams().put("page", ++currentPage);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HttpClient.send("https://api.example/index/dynamicList.jspx", getUserParams(), new HttpClient.HttpCallback(this) {
            @Override
            public void onResponse(Object result) {
                handleResponse((JSONObject) result);
            }

            public void handleResponse(JSONObject response) {
                if (response.has("status")) {
                    int status = response.optInt("status");
                    if (status == 0 && response.has("dynamicList")) {
                        JSONArray dynamicList = response.optJSONArray("dynamicList");
                        JSONArray dynamicJsonArray = filterValidDynamics(dynamicList);
                        if (dynamicJsonArray != null && dynamicJsonArray.length() > 0) {
                            adapter.addDynamics(dynamicJsonArray);
                        }
                    } else {
                        currentPage--;
                        toggleErrorView(true, recyclerView);
                    }
                } else {
                    currentPage--;
                    toggleErrorView(true, recyclerView);
                }
                // Called on every path so the load-more footer always stops.
                recyclerView.loadMoreComplete();
            }

            @Override
            public void handleError(Request request, JSONObject error) {
                super.handleError(request, error);
                currentPage--;
                toggleErrorView(true, recyclerView);
                recyclerView.loadMoreComplete();
            }

            @Override
            public void onError(Request request, Exception e) {
                currentPage--;
                toggleErrorView(true, recyclerView);
                recyclerView.loadMoreComplete();
            }
        });
    }

    /**
     * 动态列表item点击处理handler
     */
    class DynamicItemListener extends DynamicItemClickHandler {

        @Override
        public void onItemClick(View view, int position, Object data) {
            // The position and id are recorded before delegating, so later like, comment and
            // delete requests use this item. Items without "id" leave the previous selection in
            // place.
            recordSelectedDynamic(position);
            super.onItemClick(view, position, data);
        }

        @Override
        protected void onAvatarClick(View view, int position) {
            JSONObject dynamic = adapter.getDynamic(position);
            Intent intent = new Intent(getApplicationContext(), MyDynamicActivity.class);
            intent.putExtra("COMMENTCREW_KEY", CommentSpanBuilder.buildCommentCrew(dynamic.optString("nickName"), dynamic.optInt("fromUser")).toString());
            intent.putExtra("MODULE_TYPE", getModuleType());
            startActivity(intent);
        }

        @Override
        void onImageClick(View view, int position, JSONObject data) {
            showImagePager(view, position, data);
        }

        @Override
        void onExpandClick(View expandLabel, int position) {
            JSONObject dynamic = adapter.getDynamic(position);
            if (dynamic.has("EXPAND_KEY")) {
                int state = dynamic.optInt("EXPAND_KEY");
                try {
                    // Only 2 and 1 swap with each other. A value of 0 (short text) is left
                    // unchanged, but the item is still rebound.
                    if (state == 2) {
                        dynamic.put("EXPAND_KEY", 1);
                    } else if (state == 1) {
                        dynamic.put("EXPAND_KEY", 2);
                    }
                    adapter.notifyItemChanged(position);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        void onDeleteClick(View view, int position) {
            deleteDynamic(position);
        }

        @Override
        void onCommentActionClick(View view, int position) {
            showCommentMenu(view);
        }

        @Override
        void onCommentClick(View view, int position, JSONObject comment) {
            // A comment can be replied to only if it carries both commentId and curruserName. The
            // name is needed for the hint and for getCurrUserName.
            if (comment != null && comment.has("commentId") && comment.has("curruserName")) {
                setReplyTarget(comment);
                commentEditor.setHint("回复" + comment.optString("curruserName") + "：");
                showCommentEditor();
            }
        }

        @Override
        public void onItemChildClick(View view, int position, Object data) {
            Intent intent = new Intent(getApplicationContext(), MyDynamicActivity.class);
            intent.putExtra("COMMENTCREW_KEY", ((JSONObject) data).toString());
            intent.putExtra("MODULE_TYPE", getModuleType());
            startActivity(intent);
        }

        private void showImagePager(View view, int position, JSONObject data) {
            if (data.has("attachUrl")) {
                String attachUrl = data.optString("attachUrl");
                JSONObject dynamic = adapter.getDynamic(position);
                if (dynamic != null && dynamic.has("attachs")) {
                    JSONArray attachs = dynamic.optJSONArray("attachs");
                    List<String> imageUrls = new ArrayList<>();
                    int selectedPosition = 0;
                    for (int i = 0; i < attachs.length(); i++) {
                        JSONObject attach = attachs.optJSONObject(i);
                        if (attach != null && attach.has("attachUrl")) {
                            String url = attach.optString("attachUrl");
                            // If several attachments share the URL, the last one is selected. If
                            // none match, the pager opens at 0.
                            if (url.equals(attachUrl)) {
                                selectedPosition = i;
                            }
                            imageUrls.add(url);
                        }
                    }

                    int[] loc_gif = new int[2];
                    view.getLocationOnScreen(loc_gif);
                    // The tapped view's screen location and size are passed so the pager can
                    // animate from it.
                    imagePager = ImagePagerFragment.newInstance(imageUrls, selectedPosition, loc_gif, view.getWidth(), view.getHeight());
                    showFragment(imagePager);
                }
            }
        }

        /**
         * 记录当前操作的是哪个动态item
         *
         * @param position
         */
        private void recordSelectedDynamic(int position) {
            JSONObject dynamic = adapter.getDynamic(position);
            if (dynamic.has("id")) {
                setCurrentPosition(position);
                setCurrentDynamicId(dynamic.optInt("id"));
            }
        }

        /**
         * 显示评论菜单
         *
         * @param view
         */
        private void showCommentMenu(View view) {
            initCommentPopupListeners();
            showPopupAt(view);
        }
    }
}
