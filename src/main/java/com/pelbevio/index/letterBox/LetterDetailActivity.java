/*
 * Shows one letter fetched from the server by id, with reply/edit and delete actions. readExtras
 * parses the letter JSON passed in the intent; its id drives loading, and its sender id decides
 * which buttons setupActions keeps. loadLetterDetail posts to mailInfo, and bindLetter fills a
 * detail view with subject, sender, recipients, time, content and image thumbnails. When the
 * letter has a nonzero superId and is not a draft, a "show" control loads that earlier letter into
 * a new view appended to the container. Thumbnails open ImagePagerFragment on the back stack, and
 * back first plays its exit animation. A successful delete, or a reply screen returning RESULT_OK,
 * reports RESULT_OK and closes this screen.
 */
package com.pelbevio.index.letterBox;

import okhttp3.Request;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.pelbevio.R;
import com.pelbevio.common.base.BaseActivity;
import com.pelbevio.common.photopicker.fragment.ImagePagerFragment;
import com.pelbevio.common.util.FriendlyDateUtils;
import com.pelbevio.common.util.HttpClient;
import com.pelbevio.common.util.IconFontUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LetterDetailActivity extends BaseActivity {

    private String className = getClass().getSimpleName();

    private Bundle extras;

    private TextView replyButton;
    private TextView deleteButton;
    private LinearLayout letterContainer;
    private LinearLayout letterDetailLayout;
    /**
     * Holds the most recent successful mailInfo response, including one loaded for an earlier
     * letter. It is only sent on for editing when isDraft() is true.
     */
    private JSONObject draftJson; // 可能是草稿，也可能是收件箱
    private JSONObject letterJson;
    /**
     * Set only as a side effect of isDraft(), so the value deleteLetter sends depends on isDraft
     * having run before it; otherwise it stays 0.
     */
    private int mailBoxStatus = 0;

    // 图片部分
    public static int gridColumns = 3;
    /**
     * Edge length in pixels of each square thumbnail, computed once by computeImageSize before any
     * letter is bound.
     */
    private int imageSize;
    private int imagePadding;
    private ImagePagerFragment imagePagerFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_letter_detail);

        super.initActivity();
    }

    @Override
    public void initViews() {
        // readExtras must run first because setupActions and loadLetter read letterJson.
        readExtras();
        computeImageSize();
        findViewById(R.id.id_fa_back).setOnClickListener(this);

        replyButton = (TextView) findViewById(R.id.reply);
        deleteButton = (TextView) findViewById(R.id.delete);
        deleteButton.setOnClickListener(this);
        replyButton.setOnClickListener(this);

        // Runs after both buttons are found because it changes their text, visibility and layout
        // rules.
        setupActions();

        letterContainer = (LinearLayout) findViewById(R.id.letter_layout);
        letterDetailLayout = (LinearLayout) letterContainer.findViewById(R.id.letterDetailLayout);

        findViewById(R.id.errorTips).setOnClickListener(this);

        loadLetter();
    }

    /**
     * Passing null for show marks this as the main letter, so a network error shows the error view
     * instead of re-showing a button. It runs on start and again when errorTips is tapped.
     */
    private void loadLetter() {
        loadLetterDetail(letterDetailLayout, letterJson.optInt("id"), null);
    }

    // 设置操作按钮
    private void setupActions() {
        // getFromUserId returns 0 when letterJson or its fromUser is missing. For another user's
        // letter, both buttons stay as the layout defines them. For the user's own draft, reply
        // becomes an edit icon. For the user's own non-draft letter, reply is hidden and delete is
        // pinned to the right edge.
        boolean sameUser = (getUserId() == getFromUserId());
        if (sameUser) {
            if (isDraft()) {
                replyButton.setText(R.string.fa_letter_edit);
            } else {
                replyButton.setVisibility(View.GONE);
                RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) deleteButton
                        .getLayoutParams();
                lParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            }
        }
    }

    /**
     * True only when LETTERBOX_STATUS equals 2. Each call also copies the status into
     * mailBoxStatus.
     */
    private boolean isDraft() {
        boolean draft = false;
        if (extras != null && extras.containsKey("LETTERBOX_STATUS")) {
            int status = extras.getInt("LETTERBOX_STATUS");
            this.mailBoxStatus = status;
            draft = status == 2;
        }
        return draft;
    }

    @Override
    public void initTitleBar() {
        IconFontUtil.applyIconFont(this, findViewById(R.id.id_fa_back), "iconfont_pelbevio.ttf");
        IconFontUtil.applyIconFont(this, replyButton, "iconfont_pelbevio.ttf");
        IconFontUtil.applyIconFont(this, findViewById(R.id.delete), "iconfont_pelbevio.ttf");
    }

    /**
     * Requires the intent to carry extras, since containsKey is called on them directly.
     * letterJson stays null when LETTER_SELECTED_KEY is absent or its text fails to parse.
     */
    private void readExtras() {
        extras = getIntent().getExtras();
        if (extras.containsKey("LETTER_SELECTED_KEY")) {
            String selectedLetterJsonStr = extras.getString("LETTER_SELECTED_KEY");
            try {
                letterJson = new JSONObject(selectedLetterJsonStr);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Entries without nickName are skipped, e.g. [{"nickName":"A"},{"id":5},{"nickName":"B"}]
     * gives "A,B". With no names it returns null, which the TextUtils.isEmpty check in bindLetter
     * leaves unset.
     */
    private String joinNickNames(JSONArray recipients) {
        StringBuffer toUserStr = new StringBuffer();
        for (int i = 0; i < recipients.length(); i++) {
            JSONObject user = recipients.optJSONObject(i);
            if (user != null && user.has("nickName")) {
                toUserStr.append(user.optString("nickName")).append(",");
            }
        }
        return toUserStr.length() > 0 ? toUserStr.substring(0, toUserStr.length() - 1) : null;
    }

    private int getFromUserId() {
        return (letterJson != null && letterJson.has("fromUser")) ? letterJson.optInt("fromUser")
                : 0;
    }

    private int getLetterId() {
        return (letterJson != null && letterJson.has("id")) ? letterJson.optInt("id") : 0;
    }

    /**
     * Builds a one-element array holding the sender's nickName and id, used as the reply's
     * preselected recipient. It returns null only when letterJson is null; the reply path reaches
     * it only after getLetterId is nonzero, which requires letterJson to exist.
     */
    private JSONArray buildRecipientArray() {
        JSONObject fromUser = null;
        JSONArray result = null;
        if (letterJson != null) {
            fromUser = new JSONObject();
            try {
                fromUser.put("nickName", letterJson.optString("nickName"));
                fromUser.put("id", letterJson.optInt("fromUser"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (fromUser != null) {
            result = new JSONArray();
            result.put(fromUser);
        }
        return result;
    }

    @Override
    public void showFragment(final Fragment fragment) {
        String backStateName = fragment.getClass().getName();

        FragmentManager fm = getSupportFragmentManager();
        boolean fragmentPopped = fm.popBackStackImmediate(backStateName, 0);
        if (!fragmentPopped) {
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.fragment_container, fragment, backStateName);
            ft.addToBackStack(backStateName);
            ft.commit();
        }
    }

    @Override
    public void onBackPressed() {
        // The pop waits for the exit animation's callback and happens only when the back stack has
        // an entry.
        if (imagePagerFragment != null && imagePagerFragment.isVisible()) { // 如果imageview放大,缩小动画展示的时候. 不能关闭Acitivty
            imagePagerFragment.runExitAnimation(new Runnable() {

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

    /**
     * Reads recipients, the letter body under "mails", and attaches. Nothing is filled when
     * "mails" is absent, and the sender label comes from mails.nickName.
     */
    private void bindLetter(View view, JSONObject letterDetailJsonObject) {
        JSONArray toUser = null;
        JSONObject tempJsonObject = null;
        JSONArray tempJsonArray = null;
        if (letterDetailJsonObject.has("recipients")) {
            toUser = letterDetailJsonObject.optJSONArray("recipients");
        }
        if (letterDetailJsonObject.has("mails")) {
            tempJsonObject = letterDetailJsonObject.optJSONObject("mails");
        }
        if (letterDetailJsonObject.has("attaches")) {
            tempJsonArray = letterDetailJsonObject.optJSONArray("attaches");
        }

        TextView subject = (TextView) view.findViewById(R.id.subject);
        TextView fromUser = (TextView) view.findViewById(R.id.fromUser);
        TextView sendTime = (TextView) view.findViewById(R.id.sendTime);
        TextView toUserText = (TextView) view.findViewById(R.id.toUser);

        TextView content = (TextView) view.findViewById(R.id.letterContent);
        TextView show = (TextView) view.findViewById(R.id.show);
        LinearLayout attachLayout = (LinearLayout) view.findViewById(R.id.id_layout_images);

        if (tempJsonObject != null) {
            subject.setText(tempJsonObject.optString("title"));
            fromUser.setText(tempJsonObject.optString("nickName"));

            if (toUser != null) {
                String toUserNames = joinNickNames(toUser);
                if (!TextUtils.isEmpty(toUserNames)) {
                    toUserText.setText(toUserNames);
                }
            }

            // 图片信息
            if (tempJsonArray != null) {
                addImages(attachLayout, tempJsonArray);
            }

            // The raw sendTime string is turned into display text by
            // FriendlyDateUtils.formatMessageTime.
            sendTime.setText(FriendlyDateUtils.formatMessageTime(tempJsonObject
                    .optString("sendTime")));
            content.setText(tempJsonObject.optString("content"));
            // A nonzero superId links to an earlier letter. The view for it is inflated now but
            // loaded only on click, and it is added to the container right away. If the load
            // fails, loadLetterDetail removes the view and shows the button again.
            if (tempJsonObject.has("superId")) {
                final int superId = tempJsonObject.optInt("superId");
                if (superId != 0 && !isDraft()) {
                    final View view2 = LayoutInflater.from(this).inflate(R.layout.view_letter_detail, null);
                    show.setVisibility(View.VISIBLE);
                    show.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            loadLetterDetail(view2, superId, show);
                            letterContainer.addView(view2);
                            show.setVisibility(View.GONE);
                        }
                    });
                }

            }
        }
    }

    /**
     * 计算图片Size
     */
    private void computeImageSize() {
        // Example: a 1080 px wide screen with a 20 px item padding and a 5 px image padding gives
        // margin 40 and totalPadding 5 × 4 = 20, so (1080 − 40 − 20) / 3 = 340 px per image after
        // integer division.
        int imageLayoutMargin = (int) getResources().getDimension(R.dimen.listview_item_layout_padding);
        imagePadding = (int) getResources().getDimension(R.dimen.scaleImage_padding);

        imageLayoutMargin = 2 * imageLayoutMargin;
        int totalPadding = imagePadding * ((gridColumns - 1) * 2);

        DisplayMetrics dp = getResources().getDisplayMetrics();
        imageSize = (dp.widthPixels - imageLayoutMargin - totalPadding) / gridColumns;
    }

    /**
     * 添加图片
     */
    private void addImages(LinearLayout imageLayout, JSONArray attach) {
        // Entries without imgUrl are skipped. Each thumbnail is loaded by Glide center-cropped to
        // an imageSize square, with fade_logo shown while loading.
        for (int i = 0; i < attach.length(); i++) {
            JSONObject imageJson = attach.optJSONObject(i);
            if (imageJson.has("imgUrl")) {
                final String imageUrl = imageJson.optString("imgUrl");
                final ImageView imageView = new ImageView(this);
                imageView.setPadding(5, 0, imagePadding, 0);
                Glide.with(this).load(imageUrl).centerCrop().placeholder(R.drawable.fade_logo).crossFade()
                        .override(imageSize, imageSize).into(imageView);
                final int finalI = i;
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The pager gets a one-item list at index 0, plus the thumbnail's screen
                        // position and current size. The fragment is stored in imagePagerFragment
                        // so onBackPressed can find it.
                        List<String> list = new ArrayList<String>();
                        list.add(imageUrl);

                        int[] location = new int[2];
                        view.getLocationOnScreen(location);

                        imagePagerFragment = ImagePagerFragment.newInstance(list, 0, location,
                                imageView.getWidth(), imageView.getHeight());
                        showFragment(imagePagerFragment);
                    }
                });
                imageLayout.addView(imageView);
            }
        }
    }

    /**
     * 加载邮件
     */
    private void loadLetterDetail(View view, int mailId, View show) {
        // The tag is "1" when loading an earlier letter (show non-null) and empty for the main
        // letter. Status 0 hides the error view, stores the response in draftJson and binds it
        // into view. A response with no status removes view from the container. A nonzero status
        // changes nothing.
        JSONObject parames = getUserParams();
        try {
            parames.put("mailId", mailId);
            parames.put("tag", show != null ? "1" : "");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HttpClient.send("https://api.example/index/mailInfo.jspx", parames, new HttpClient.HttpCallback<JSONObject>(this) {
            @Override
            public void onResponse(JSONObject response) {
                if (response.has("status")) {
                    int responseStatus = response.optInt("status");
                    if (responseStatus == 0) {
                        toggleErrorView(false, letterContainer);
                        draftJson = response;
                        bindLetter(view, response);
                    }
                } else {
                    letterContainer.removeView(view);
                }
            }

            @Override
            public void onError(Request httpRequest, Exception exception) {
                // For an earlier letter, the appended view is undone and the show button comes
                // back so the user can retry. For the main letter, the container's error view is
                // shown instead.
                if (show != null) {
                    letterContainer.removeView(view);
                    show.setVisibility(View.VISIBLE);
                } else {
                    toggleErrorView(true, letterContainer);
                }
            }
        });

    }

    /**
     * 删除邮件
     */
    private void deleteLetter() {
        // Sends this letter's id and mailBoxStatus. The screen closes with RESULT_OK only when
        // status is 0 and a msg is present, after toasting that msg. Network errors are ignored.
        JSONObject parames = getUserParams();
        try {
            parames.put("mailId", getLetterId());
            parames.put("mailBoxStatus", mailBoxStatus);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HttpClient.send("https://api.example/index/delMail.jspx", parames, new HttpClient.HttpCallback<JSONObject>(this) {
            @Override
            public void onResponse(JSONObject response) {
                if (response.has("status")) {
                    int responseStatus = response.optInt("status");
                    if (responseStatus == 0) {
                        if (response.has("msg")) {
                            Toast.makeText(getApplicationContext(), response.optString("msg"),
                                    Toast.LENGTH_SHORT).show();
                            setResult(Activity.RESULT_OK);
                            finish();
                        }
                    }
                }
            }

            @Override
            public void onError(Request httpRequest, Exception exception) {
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 0 is the reply/edit screen; when it succeeds, the success is passed up to this
        // screen's caller and this screen closes too.
        if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        switch (viewId) {
        case R.id.id_fa_back:
            finish();
            break;
        case R.id.delete:
            deleteLetter();
            break;
        case R.id.reply:
            // The letter's own id becomes the parent id of the reply; 0 means letterJson or its id
            // is missing.
            int superId = getLetterId();
            if (superId == 0) {
                Toast.makeText(this, "此邮件不能回复", Toast.LENGTH_SHORT).show();
                return;
            }

            Intent mIntent = new Intent(getApplicationContext(), LetterSubmitActivity.class);
            // The user's own draft, once loaded, is handed over whole for editing. Otherwise,
            // including a draft whose load has not finished, the screen opens as a reply with the
            // parent id and the sender as recipient.
            if (isDraft() && draftJson != null) {
                mIntent.putExtra("LETTERBOX_DRAFT_KEY", draftJson.toString());
            } else {
                mIntent.putExtra("LETTER_SUPERID_KEY", superId);
                mIntent.putExtra("RECIPIENT_SELECTED_KEY", buildRecipientArray().toString());
            }
            startActivityForResult(mIntent, 0);
            break;
        case R.id.errorTips:
            loadLetter();
            break;
        default:
            break;
        }
    }
}
