/*
 * Shows one homework post from a circle's chat, with the replies to it, read from the local
 * chat-message table. initViews works out the homework message from the launching intent. When the
 * passed message is a reply, it looks up the parent homework instead. It then builds a header from
 * a JSON file whose path is stored in MSG_CONTENT, and fills the list with replies through
 * onRefresh and queryReplies. The circle id, the admin flag and the action flag all come from
 * intent extras, and tableName and db must be set before any query runs. The action button
 * forwards the intent to HomeWorkPublishAndSumitActivity and passes its OK result back to the
 * caller.
 */
package com.pelbevio.circle;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.pelbevio.R;
import com.pelbevio.common.base.BaseActivity;
import com.pelbevio.common.photopicker.fragment.ImagePagerFragment;
import com.pelbevio.common.util.ChatDbHelper;
import com.pelbevio.common.util.FriendlyDateUtils;
import com.pelbevio.common.util.IconFontUtil;
import com.pelbevio.common.util.manager.AppDatabaseHelper;
import com.pelbevio.common.util.manager.UserSession;
import com.pelbevio.common.xrecyclerview.XRecyclerView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeWorkDetailActivity extends BaseActivity implements XRecyclerView.LoadingListener {
    /**
     * Intent extra key read by updateActionButton; when absent the value defaults to actionShown.
     */
    public static String hasActionKey = "HAS_ACTION";

    /**
     * Value of the hasActionKey extra that leaves the action button visible; any value other than
     * actionHidden acts the same way.
     */
    public static int actionShown = 1;

    /**
     * Value of the hasActionKey extra that hides and disables the action button.
     */
    public static int actionHidden = 0;

    private XRecyclerView recyclerView;

    /**
     * Holds the member list from initViews and the reply messages from onRefresh or onLoadMore.
     */
    private HomeWorkDetailAdapter adapter;

    /**
     * Circle members queried once in initViews, used to resolve sender nicknames and head images
     * for the header.
     */
    private JSONArray userList;

    private String tableName;

    private ImagePagerFragment imageFragment;

    public int imagePadding;

    public int imageSize;

    private TextView titleView;

    private TextView actionButton;

    private Intent intent;

    private AppDatabaseHelper dbHelper;

    private SQLiteDatabase db;

    private String currentTime;

    private JSONObject circleInfo = null;

    /**
     * Reply paging: queryReplies fetches pageSize rows starting at pageIndex * pageSize, so
     * pageIndex 2 reads rows 31 to 45.
     */
    private int pageSize = 15, pageIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.im_activity_home_work_detail);
        super.initActivity();
    }

    @Override
    public void initViews() {
        this.tableName = UserSession.getChatMessageTable();
        this.intent = getIntent();
        // Must run before the adapter is built, because imagePadding and imageSize are passed into
        // its constructor.
        computeImageSize();
        this.titleView = findViewById(R.id.id_text_title);
        setTitleText(getTitle().toString());
        findViewById(R.id.id_fa_back).setOnClickListener(this);
        this.findViewById(R.id.errorTips).setOnClickListener(this);
        this.actionButton = findViewById(R.id.action);
        actionButton.setOnClickListener(this);
        this.dbHelper = AppDatabaseHelper.getInstance();
        // Every query in this class uses this handle, so it must be assigned before the first
        // query call below.
        this.db = dbHelper.getReadableDatabase();
        this.currentTime = FriendlyDateUtils.formatIsoDate(new Date());
        this.recyclerView = findViewById(R.id.xrecyclerView);
        LinearLayoutManager mlinearLayoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(mlinearLayoutManager);
        this.recyclerView.setLoadingListener(this);
        // Loading more is switched off, so only the first page of replies shows until this is
        // turned on.
        this.recyclerView.setLoadingMoreEnabled(false);
        this.recyclerView.setHasFixedSize(true);
        this.adapter = new HomeWorkDetailAdapter(this, imagePadding, imageSize);
        // Loaded before bindHomeWork, which reads nicknames and head images from this list.
        this.userList = ChatDbHelper.queryCircleMembers(db, getCircleId());
        this.adapter.setMembers(userList);
        this.recyclerView.setAdapter(this.adapter);
        onRefresh();
        ContentValues contentValues = getHomeWorkMessage();
        if (contentValues != null) {
            bindHomeWork(contentValues);
            updateActionButton(contentValues);
        } else {
            ContentValues mHomeWorkMessage = intent.getParcelableExtra(GroupchatFragment.EXTRA_MESSAGE_INFO);
            bindHomeWork(mHomeWorkMessage);
            actionButton.setEnabled(false);
        }
    }

    /**
     * Splits the width left after paddings and margins evenly across MAX_IMAGES thumbnails. For
     * example, with widthPixels 1080, padding_left 16, listview padding 10, head image 40,
     * scaleImage_padding 5 and MAX_IMAGES 4, the result is (1080 - 32 - 10 - 40 - 40) / 4 = 239 by
     * integer division.
     */
    private void computeImageSize() {
        int imageLayoutParent = (int) getResources().getDimension(R.dimen.padding_left);
        int imageLayoutMarginRight = (int) getResources().getDimension(R.dimen.listview_item_layout_padding);
        int imageLayoutMarginLeft = (int) getResources().getDimension(R.dimen.chat_headImage_width);
        this.imagePadding = (int) getResources().getDimension(R.dimen.scaleImage_padding);
        // The parent padding counts twice, once for each side of the row.
        imageLayoutParent = 2 * imageLayoutParent;
        int totalPadding = imagePadding * (2 * HomeWorkPublishAndSumitActivity.MAX_IMAGES);
        DisplayMetrics dp = getResources().getDisplayMetrics();
        this.imageSize = (dp.widthPixels - imageLayoutParent - imageLayoutMarginRight - totalPadding - imageLayoutMarginLeft) / HomeWorkPublishAndSumitActivity.MAX_IMAGES;
    }

    /**
     * Builds the list header for the homework: sender, send time, description and thumbnails.
     * MSG_CONTENT is taken as a path to a JSON file, not as the text itself. The header is added
     * to the list whenever contentValues is non-null, even after a read error, and the error view
     * is shown as well.
     */
    private void bindHomeWork(ContentValues contentValues) {
        LinearLayout view = (LinearLayout) LinearLayout.inflate(this, R.layout.homework_detail_header, null);
        final LinearLayout mImageContainer = view.findViewById(R.id.id_layout_images);
        TextView mHomeWorkDesc = view.findViewById(R.id.homework_content);
        ImageView mHeadImg = view.findViewById(R.id.id_image_head);
        TextView mNickName = view.findViewById(R.id.id_text_nickname);
        TextView mSendTime = view.findViewById(R.id.sendTime);
        if (contentValues != null) {
            // 发送者头像、名称
            int userId = contentValues.getAsInteger("MSG_FROM");
            String nickName = ChatDbHelper.getMemberNickName(userList, userId);
            if (!TextUtils.isEmpty(nickName)) {
                mNickName.setText(nickName);
            }

            // 发送时间
            String currentMessageSendDateStr = contentValues.getAsString("MSG_TIME");
            String time = FriendlyDateUtils.formatChineseDateTime(currentMessageSendDateStr);
            if (!TextUtils.isEmpty(time)) {
                mSendTime.setText(time);
            }
            Glide.with(this).load(ChatDbHelper.getMemberHeadImg(userList, userId)).crossFade().error(R.drawable.fade_user_headimg).into(mHeadImg);
            if (view != null) {
                // The screen title is replaced by the homework's formatted send time.
                setTitleText(FriendlyDateUtils.formatChineseDateTime(contentValues.getAsString("MSG_TIME")));
                String contentPath = contentValues.getAsString("MSG_CONTENT");
                File file = new File(contentPath);
                if (file.exists()) {
                    FileInputStream fis = null;
                    try {
                        fis = new FileInputStream(file);
                        // available() sizes the buffer to the remaining file length, so one
                        // channel read loads the whole file.
                        ByteBuffer buffer = ByteBuffer.allocate(fis.available());
                        fis.getChannel().read(buffer);
                        byte[] arr = buffer.array();
                        final JSONObject jsonObject = new JSONObject(new String(arr));
                        // The JSON keys for description and images come from string resources, so
                        // the file format depends on those resource values.
                        String key_desc = getResources().getString(R.string.homeWorkKey_desc);
                        String key_images = getResources().getString(R.string.homeWorkKey_images);
                        if (jsonObject.has(key_desc)) {
                            mHomeWorkDesc.setText(jsonObject.optString(key_desc));
                        }
                        if (jsonObject.has(key_images)) {
                            JSONArray imageJsonArray = jsonObject.optJSONArray(key_images);
                            if (imageJsonArray != null && imageJsonArray.length() > 0) {
                                int imageLenght = imageJsonArray.length();
                                for (int i = 0; i < imageLenght; i++) {
                                    final int finalI = i;
                                    JSONObject imageJson = (JSONObject) imageJsonArray.get(i);
                                    // Each image entry is an object whose "base64" field holds the
                                    // encoded image, decoded in addImageView.
                                    final String imageBaseStr = imageJson.optString("base64");
                                    ImageView imageView = addImageView(mImageContainer, imageBaseStr);
                                    imageView.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // The pager receives the image as a one-element list,
                                            // with the "Base64" marker put in front of the encoded
                                            // data.
                                            String bodyStr = "Base64" + imageBaseStr;
                                            List<String> list = new ArrayList<String>();
                                            list.add(bodyStr);
                                            int[] screenLocation = new int[2];
                                            v.getLocationOnScreen(screenLocation);
                                            imageFragment = ImagePagerFragment.newInstance(list, finalI, screenLocation, view.getWidth(), view.getHeight());
                                            showFragment(imageFragment);
                                        }
                                    });
                                }
                            }
                        }
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        showErrorView(true, recyclerView, e);
                    } catch (IOException e) {
                        e.printStackTrace();
                        showErrorView(true, recyclerView, e);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        showErrorView(true, recyclerView, e);
                    } finally {
                        if (fis != null) {
                            try {
                                fis.close();
                            } catch (Exception e) {
                            }
                        }
                    }
                } else {
                    toggleErrorView(true, recyclerView);
                }
            } else {
                toggleErrorView(true, recyclerView);
            }
            recyclerView.addHeaderView(view);
        } else {
            toggleErrorView(true, recyclerView);
        }
    }

    @Override
    public void showFragment(Fragment fragment) {
        String backStateName = fragment.getClass().getName();
        FragmentManager manager = getSupportFragmentManager();
        boolean fragmentPopped = manager.popBackStackImmediate(backStateName, 0);
        if (!fragmentPopped) {
            FragmentTransaction ft = manager.beginTransaction();
            ft.replace(R.id.fragment_container, fragment, backStateName);
            ft.addToBackStack(backStateName);
            ft.commit();
        }
    }

    /**
     * Decides the action button state in order: hidden when the extra says so, blank and disabled
     * for admins, otherwise "submit". It is also hidden when MSG_FROM matches the current user id.
     */
    private void updateActionButton(ContentValues contentValues) {
        actionButton.setVisibility(View.VISIBLE);
        actionButton.setEnabled(true);
        // getIntent() returns the same object stored in the intent field, so extras put on it in
        // onClick are seen here as well.
        int hasAction = getIntent().getIntExtra(hasActionKey, actionShown);
        if (hasAction == actionHidden) {
            actionButton.setVisibility(View.GONE);
            actionButton.setEnabled(false);
        } else {
            if (isAdmin()) {
                actionButton.setText("");
                actionButton.setEnabled(false);
            } else {
                actionButton.setText(R.string.submit);
                if (contentValues.containsKey("MSG_FROM")) {
                    int messageId = contentValues.getAsInteger("MSG_FROM");
                    if (messageId == getUserId()) {
                        // 如果作业是自己的，就不允许再提交了。
                        actionButton.setVisibility(View.GONE);
                    } else {
                        actionButton.setText(R.string.submit);
                    }
                }
            }
        }
    }

    private void setTitleText(String title) {
        titleView.setText(title);
    }

    /**
     * Adds a square thumbnail of imageSize pixels, decoded from Base64 with NO_WRAP and
     * center-cropped by Glide.
     */
    private ImageView addImageView(LinearLayout imageContainer, String ImgBase64String) {
        // 创建一个ImageView, 图片View
        ImageView imageView = new ImageView(this);
        imageView.setPadding(imagePadding, 0, imagePadding, 0);// 设置空白间距
        Glide.with(this).load(Base64.decode(ImgBase64String, Base64.NO_WRAP)).crossFade().centerCrop().override(imageSize, imageSize).into(imageView);
        // Inserting at childCount - 1 keeps the container's current last child at the end. With no
        // children the index is -1, which addView treats as appending.
        imageContainer.addView(imageView, imageContainer.getChildCount() - 1);
        return imageView;
    }


    /**
     * Fetches the homework row whose MSG_ID equals superId in the current circle. Each matching
     * row overwrites the previous one, so with the descending time order the row returned is the
     * one read last, the earliest by MSG_TIME. It returns null when nothing matches.
     */
    private ContentValues queryHomeWork(String superId) {
        ContentValues contentValues = null;
        Cursor cursor = db.rawQuery("select * from " + tableName + " where MSG_BODY_TYPE =? and MSG_ID =? and CIRCLE_ID = ? ORDER BY MSG_TIME DESC", new String[]{"HOMEWORK", superId, getCircleId() + ""});
        while (cursor.moveToNext()) {
            contentValues = new ContentValues();
            // Columns are read by position, so this relies on the table's column order from ID (0)
            // to MSG_TIME (13).
            contentValues.put("ID", cursor.getInt(0));
            contentValues.put("MSG_ID", cursor.getString(1));
            contentValues.put("SUPER_ID", cursor.getString(2));
            contentValues.put("MSG_FROM", cursor.getInt(3));
            contentValues.put("TO_ID", cursor.getInt(4));
            contentValues.put("CIRCLE_ID", cursor.getInt(5));
            contentValues.put("MSG_TYPE", cursor.getString(6));
            contentValues.put("MSG_BODY_TYPE", cursor.getString(7));
            contentValues.put("MSG_CONTENT", cursor.getString(8));
            contentValues.put("VOICE_DURATION", cursor.getString(9));
            contentValues.put("IS_HEARD", cursor.getString(10));
            contentValues.put("IS_READ", cursor.getString(11));
            contentValues.put("STATUS", cursor.getString(12));
            contentValues.put("MSG_TIME", cursor.getString(13));
        }
        cursor.close();
        return contentValues;
    }

    /**
     * Prefers "circleId" from the CIRCLE_INFO JSON extra and falls back to CIRCLE_ID on the
     * message extra. It returns 0 when neither is present or the JSON fails to parse, and it also
     * stores the parsed object in circleInfo.
     */
    private int getCircleId() {
        int circleId = 0;
        if (intent.hasExtra("CIRCLE_INFO")) {
            try {
                circleInfo = new JSONObject(intent.getStringExtra("CIRCLE_INFO"));
                if (circleInfo != null && circleInfo.has("circleId")) {
                    circleId = circleInfo.optInt("circleId");
                    if (circleId == 0) {
                        circleId = 0;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            ContentValues mHomeWorkMessage = intent.getParcelableExtra(GroupchatFragment.EXTRA_MESSAGE_INFO);
            if (mHomeWorkMessage != null) circleId = mHomeWorkMessage.getAsInteger("CIRCLE_ID");
        }
        return circleId;
    }

    /**
     * Re-parses CIRCLE_INFO on every call; returns null when the extra is missing or parsing
     * throws.
     */
    private JSONObject getCircleInfo() {
        try {
            if (intent.hasExtra("CIRCLE_INFO")) {
                circleInfo = new JSONObject(intent.getStringExtra("CIRCLE_INFO"));
                return circleInfo;
            }
            return null;
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * A non-empty SUPER_ID marks the passed message as a reply, so the parent homework is looked
     * up by that id instead. The database result replaces the extra and may be null.
     */
    private ContentValues getHomeWorkMessage() {
        ContentValues contentValues = null;
        if (intent.hasExtra(GroupchatFragment.EXTRA_MESSAGE_INFO)) {
            contentValues = intent.getParcelableExtra(GroupchatFragment.EXTRA_MESSAGE_INFO);
            String superId = contentValues.getAsString("SUPER_ID");
            if (!superId.equals("")) {
                contentValues = queryHomeWork(superId);
            }
        }
        return contentValues;
    }

    private boolean isAdmin() {
        // Missing extra counts as not admin.
        return intent.hasExtra("USER_IS_ADMIN") ? intent.getBooleanExtra("USER_IS_ADMIN", false) : false;
    }

    @Override
    public void initTitleBar() {
        IconFontUtil.setIconFont(this, findViewById(R.id.id_fa_back), "iconfont_pelbevio.ttf");
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        switch (viewId) {
            case R.id.id_fa_back:
                onBackPressed();
                break;
            // Reuses and modifies this activity's own intent object, so the message extra is
            // replaced with the resolved homework before the publish/submit screen starts with
            // request code 5.
            case R.id.action:
                Intent intent = getIntent();
                intent.putExtra("USER_IS_ADMIN", isAdmin());
                intent.putExtra(GroupchatFragment.EXTRA_MESSAGE_INFO, getHomeWorkMessage());
                if (getCircleInfo() != null) {
                    intent.putExtra("CIRCLE_INFO", getCircleInfo().toString());
                }
                intent.setClass(getApplicationContext(), HomeWorkPublishAndSumitActivity.class);
                startActivityForResult(intent, 5);
                break;
            case R.id.errorTips:
                // Retry: hides the error view and reloads the first page of replies.
                toggleErrorView(false, recyclerView);
                onRefresh();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // While the image pager is showing, back plays its exit animation and then pops the back
        // stack instead of closing the activity.
        if (imageFragment != null && imageFragment.isVisible()) {
            // first priority: back press means back to normal state of
            // ImagePagerFragment's viewpager instead of finishing
            // activity
            imageFragment.runExitAnimation(new Runnable() {

                @Override
                public void run() {
                    if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                        getSupportFragmentManager().popBackStack();
                    }
                }
            });
        } else {
            super.onBackPressed();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 5 matches the launch in onClick; a successful submission closes this screen
        // and hands the same data back to the caller.
        if (resultCode == RESULT_OK && requestCode == 5) {
            setResult(RESULT_OK, data);
            finish();
        }
    }
    /**
     * 下拉刷新基本列表
     */
    @Override
    public void onRefresh() {
        // Refresh always returns to the first page and replaces, rather than appends to, the
        // adapter's messages.
        pageIndex = 0;
        adapter.setMessages(queryReplies());
        recyclerView.refreshComplete();
    }

    /**
     * Returns replies to the resolved homework as a list that is empty when no homework or MSG_ID
     * is found. Paging comes from pageIndex and pageSize.
     */
    private List queryReplies() {
        List<ContentValues> homeWorks = new ArrayList<>();
        ContentValues homeWorkMessage = getHomeWorkMessage();
        if(homeWorkMessage!=null){
            String msgId = homeWorkMessage.getAsString("MSG_ID");
            if(!TextUtils.isEmpty(msgId)){
                // Self-join: a must be a HOMEWORK row whose MSG_ID equals b.SUPER_ID, and b is
                // every other row (a.ID != b.ID) pointing to msgId in this circle. Results come
                // oldest first, one page at a time.
                String sql = "select b.* from " + tableName + " a ," + tableName + " b where a.MSG_BODY_TYPE =? and a.MSG_ID=b.SUPER_ID " +
                        "and a.ID!=b.ID and b.SUPER_ID =? and b.CIRCLE_ID =? ORDER BY MSG_TIME ASC LIMIT " + pageSize
                        + " OFFSET " + (pageIndex * pageSize);
                String[] args = new String[]{"HOMEWORK", msgId, getCircleId() + ""};
                Cursor cursor = db.rawQuery(sql, args);
                while (cursor.moveToNext()) {
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("ID", cursor.getInt(0));
                    contentValues.put("MSG_ID", cursor.getString(1));
                    contentValues.put("SUPER_ID", cursor.getString(2));
                    contentValues.put("MSG_FROM", cursor.getInt(3));
                    contentValues.put("TO_ID", cursor.getInt(4));
                    contentValues.put("CIRCLE_ID", cursor.getInt(5));
                    contentValues.put("MSG_TYPE", cursor.getString(6));
                    contentValues.put("MSG_BODY_TYPE", cursor.getString(7));
                    contentValues.put("MSG_CONTENT", cursor.getString(8));
                    contentValues.put("VOICE_DURATION", cursor.getString(9));
                    contentValues.put("IS_HEARD", cursor.getString(10));
                    contentValues.put("IS_READ", cursor.getString(11));
                    contentValues.put("STATUS", cursor.getString(12));
                    contentValues.put("MSG_TIME", cursor.getString(13));
                    homeWorks.add(contentValues);
                }
                cursor.close();
            }
        }
        return homeWorks;
    }
    /**
     * 加载更多
     */
    @Override
    public void onLoadMore() {
        // Moves to the next page first, so the query's OFFSET skips the rows already shown before
        // they are appended.
        pageIndex++;
        List list = queryReplies();
        adapter.appendMessages(list);
        recyclerView.loadMoreComplete();
    }
}
