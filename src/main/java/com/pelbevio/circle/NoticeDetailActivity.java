/*
 * Shows one circle notice that arrives in the launching intent as a message row (ContentValues).
 * initViews measures the thumbnail size, opens the app database and then calls showNotice.
 * showNotice fills in the sender's nickname, the send time and the title from that row, and reads
 * the body text and base64 images from a JSON file whose path the row's content names. Any missing
 * or unreadable piece switches detailLayout to the error view. Tapping a thumbnail opens an
 * ImagePagerFragment through showFragment, and onBackPressed plays its exit animation before
 * leaving the screen. Every helper reads the intent field, which initViews sets first.
 */
package com.pelbevio.circle;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Notice详情界面
 */
public class NoticeDetailActivity extends BaseActivity {

    private AppDatabaseHelper dbHelper;
    private SQLiteDatabase database;
    private Intent intent;
    private TextView contentView;
    private TextView titleView;
    private LinearLayout detailLayout;
    private LinearLayout imageContainer;
    /**
     * Thumbnail edge and per-thumbnail left/right padding in pixels; calculateImageSize sets both
     * and createImageView reads them.
     */
    public int imageSize;
    public int imagePadding;
    private ImagePagerFragment imagePagerFragment;
    private TextView noticeTitleView;
    private TextView nickNameView;
    private TextView sendTimeView;
    private String tableName;
    /**
     * Message row from the intent, kept so getSenderId and getMessageId can read MSG_FROM and
     * MSG_ID after loading.
     */
    private ContentValues noticeMessage;

    /**
     * Set only as a side effect of getCircleId or parseCircleInfo, and null until one of them
     * parses the CIRCLE_INFO extra.
     */
    private JSONObject circleInfo = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.im_activity_notice_detail);
        super.initActivity();
    }

    @Override
    public void initViews() {
        tableName = UserSession.getChatMessageTable();
        intent = getIntent();

        titleView = (TextView) findViewById(R.id.id_text_title);
        setTitleText(getTitle().toString());
        detailLayout = (LinearLayout) findViewById(R.id.noticeDetail_layout);
        imageContainer = (LinearLayout) findViewById(R.id.id_layout_images);
        contentView = (TextView) findViewById(R.id.notice_content);
        noticeTitleView = (TextView) findViewById(R.id.noticeTitle);
        nickNameView = (TextView) findViewById(R.id.nickName);
        sendTimeView = (TextView) findViewById(R.id.sendTime);

        findViewById(R.id.id_fa_back).setOnClickListener(this);
        findViewById(R.id.errorTips).setOnClickListener(this);

        // Must run before showNotice, because createImageView sizes and pads each thumbnail from
        // imageSize and imagePadding.
        calculateImageSize();

        dbHelper = AppDatabaseHelper.getInstance();
        // showNotice and sendReadBroadcast both query this database, so it is opened before either
        // runs.
        database = dbHelper.getReadableDatabase();
        noticeMessage = getNoticeFromIntent();
        if (noticeMessage != null) {
            showNotice(noticeMessage);
        } else {
            toggleErrorView(true, detailLayout);
        }
        // Runs even when loading failed; with no message getSenderId returns 0 and nothing is
        // sent.
        sendReadBroadcast();
    }

    /**
     * Splits the screen width left after the outer padding, the container margins and each
     * thumbnail's two side paddings evenly over MAX_IMAGES slots. Example: width 1080,
     * padding_left 16, margins 10 each, imagePadding 5 and a MAX_IMAGES of 3 give 1080 - 32 - 10 -
     * 30 - 10 = 998, and integer division by 3 gives 332 px.
     */
    private void calculateImageSize() {
        int imageLayoutParent = (int) getResources().getDimension(R.dimen.padding_left);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) imageContainer.getLayoutParams();
        int imageLayoutMarginRight = layoutParams.rightMargin;
        int imageLayoutMarginLeft = layoutParams.leftMargin;
        imagePadding = (int) getResources().getDimension(R.dimen.scaleImage_padding);
        imageLayoutParent *= 2; //左右两边的padding
        // Each thumbnail gets imagePadding on both sides (see createImageView), hence the factor
        // of two per image.
        int totalPadding = imagePadding * (HomeWorkPublishAndSumitActivity.MAX_IMAGES * 2);//imageView的padding
        DisplayMetrics dp = getResources().getDisplayMetrics();
        imageSize = (dp.widthPixels - imageLayoutParent - imageLayoutMarginRight - totalPadding - imageLayoutMarginLeft) / HomeWorkPublishAndSumitActivity.MAX_IMAGES;
    }

    private void showNotice(ContentValues contentValues) {
        if (contentValues != null) {
            // MSG_FROM is the sender id, which is looked up among the circle's members; if no
            // member or nickname is found, the view keeps its layout text.
            int userId = contentValues.getAsInteger("MSG_FROM");
            JSONObject memberInfo = ChatDbHelper.queryMemberInCircle(database, getCircleId(), userId);
            String nickName = memberInfo == null ? null : memberInfo.optString("NICKNAME");
            if (!TextUtils.isEmpty(nickName)) {
                nickNameView.setText(nickName);
            }

            String currentMessageSendDateStr = contentValues.getAsString("MSG_TIME");
            String time = FriendlyDateUtils.formatChineseDateTime(currentMessageSendDateStr);
            if (!TextUtils.isEmpty(time)) {
                sendTimeView.setText(time);
            }

            // MSG_CONTENT is itself JSON: "title" is shown directly and "file" names a local JSON
            // file holding the body. A parse failure here shows the error view and returns before
            // any file is touched.
            String noticeJsonStr = contentValues.getAsString("MSG_CONTENT");
            String contentPath = null;
            try {
                JSONObject noticeJson = new JSONObject(noticeJsonStr);
                if (noticeJson.has("file")) {
                    contentPath = noticeJson.optString("file");
                }
                if (noticeJson.has("title")) {
                    noticeTitleView.setText(noticeJson.optString("title"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
                toggleErrorView(true, detailLayout);
                return;
            }

            if (!TextUtils.isEmpty(contentPath)) {
                File file = new File(contentPath);
                FileInputStream in = null;
                if (file.exists()) {
                    try {
                        in = new FileInputStream(file);
                        // The buffer is sized from available() and filled by one channel read, and
                        // the bytes are then decoded with the platform default charset.
                        ByteBuffer buffer = ByteBuffer.allocate(in.available());
                        in.getChannel().read(buffer);
                        byte[] bytes = buffer.array();

                        JSONObject homeWorkJson = new JSONObject(new String(bytes));
                        // The keys inside the body file come from string resources, not literals.
                        String noticeContentKey = getResources().getString(R.string.noticeKey_content);
                        String noticeImagesKey = getResources().getString(R.string.noticeKey_images);

                        if (homeWorkJson.has(noticeContentKey)) {
                            contentView.setText(homeWorkJson.optString(noticeContentKey));
                        }

                        if (homeWorkJson.has(noticeImagesKey)) {
                            JSONArray imageJsonArray = homeWorkJson.optJSONArray(noticeImagesKey);
                            if (imageJsonArray != null && imageJsonArray.length() > 0) {
                                int imageLenght = imageJsonArray.length();
                                for (int i = 0; i < imageLenght; i++) {
                                    JSONObject imageJson = (JSONObject) imageJsonArray.get(i);
                                    // Each array entry is an object whose "base64" string is
                                    // decoded for the thumbnail and also handed to the pager on
                                    // tap.
                                    final String imageBaseStr =  imageJson.optString("base64");
                                    ImageView imageView = createImageView(imageContainer, imageBaseStr);
                                    // Copy of the loop index, since the anonymous listener can
                                    // only capture an effectively final variable.
                                    final int finalI = i;
                                    imageView.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // The pager gets a one-item list holding this image's
                                            // data prefixed with "Base64", together with the loop
                                            // index, the thumbnail's on-screen position and its
                                            // size.
                                            String bodyStr = "Base64" + imageBaseStr;
                                            List<String> list = new ArrayList<String>();
                                            list.add(bodyStr);
                                            int[] location = new int[2];
                                            v.getLocationOnScreen(location);
                                            imagePagerFragment = ImagePagerFragment.newInstance(list, finalI, location, v.getWidth(), v.getHeight());
                                            showFragment(imagePagerFragment);
                                        }
                                    });
                                }
                            }
                        }
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        toggleErrorView(true, detailLayout);
                    } catch (IOException e) {
                        e.printStackTrace();
                        toggleErrorView(true, detailLayout);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        toggleErrorView(true, detailLayout);
                    } finally {
                        // The stream is closed on every path through the try, and any error from
                        // close is ignored.
                        if (in != null) {
                            try {
                                in.close();
                            } catch (Exception e) {
                            }
                        }
                    }
                } else {
                    // There is a path but no such file on disk, so the body area shows the error
                    // view; the title may already have been set.
                    toggleErrorView(true, detailLayout);
                }
            } else {
                toggleErrorView(true, detailLayout);
            }
        } else {
            toggleErrorView(true, detailLayout);
        }
    }

    @Override
    public void showFragment(Fragment fragment) {
        // Uses the fragment's class name as both tag and back-stack name. When popping to that
        // name removes anything, the existing entry is reused; otherwise the fragment replaces
        // fragment_container's contents and is pushed under that name, so the back key can return.
        String backStateName = fragment.getClass().getName();
        android.support.v4.app.FragmentManager manager = getSupportFragmentManager();
        boolean fragmentPopped = manager.popBackStackImmediate(backStateName, 0);

        if (!fragmentPopped) { //fragment not in back stack, create it.
            android.support.v4.app.FragmentTransaction ft = manager.beginTransaction();
            ft.replace(R.id.fragment_container, fragment, backStateName);
            ft.addToBackStack(backStateName);
            ft.commit();
        }

    }

    private void setTitleText(String title) {
        titleView.setText(title);
    }


    /**
     * Builds one padded thumbnail, decodes the base64 string to bytes, and lets Glide center-crop
     * it to imageSize by imageSize.
     */
    private ImageView createImageView(LinearLayout noticeContainer, String imgBase64String) {
        ImageView imageView = new ImageView(this);
        imageView.setPadding(imagePadding, 0, imagePadding, 0);
        Glide.with(this).load(Base64.decode(imgBase64String, Base64.NO_WRAP)).crossFade()
                .centerCrop().override(imageSize, imageSize).into(imageView);
        // Inserts before the container's current last child, so whatever child the layout ends
        // with stays at the end.
        noticeContainer.addView(imageView, noticeContainer.getChildCount() - 1);
        return imageView;
    }

    /**
     * Takes "circleId" from the CIRCLE_INFO JSON extra when that extra exists; otherwise it uses
     * CIRCLE_ID from the message row extra. Returns 0 when neither gives a value or the JSON fails
     * to parse, and it also stores the parsed JSON in circleInfo.
     */
    private int getCircleId() {
        int circleId = 0;
        if (intent.hasExtra("CIRCLE_INFO")) {
            try {
                circleInfo = new JSONObject(intent.getStringExtra("CIRCLE_INFO"));
                if (circleInfo != null && circleInfo.has("circleId")) {
                    circleId = circleInfo.optInt("circleId");
                    circleId = circleId == 0 ? 0 : circleId;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            ContentValues messageValues = intent.getParcelableExtra(GroupchatFragment.EXTRA_MESSAGE_INFO);
            if (messageValues != null) {
                circleId = messageValues.getAsInteger("CIRCLE_ID");
            }
        }
        return circleId;
    }

    /**
     * Parses the JSON again on every call; returns null when the extra is absent or not valid
     * JSON.
     */
    private JSONObject parseCircleInfo() {
        if (intent.hasExtra("CIRCLE_INFO")) {
            try {
                circleInfo = new JSONObject(intent.getStringExtra("CIRCLE_INFO"));
                return circleInfo;
            } catch (Exception e) {

            }
        }
        return null;
    }

    /**
     * Returns null when the extra is absent, which initViews treats as a load failure.
     */
    private ContentValues getNoticeFromIntent() {
        return intent.hasExtra(GroupchatFragment.EXTRA_MESSAGE_INFO) ? (ContentValues) intent.getParcelableExtra(GroupchatFragment.EXTRA_MESSAGE_INFO) : null;
    }

    private int getSenderId() {
        return noticeMessage != null && noticeMessage.containsKey("MSG_FROM") ? noticeMessage.getAsInteger("MSG_FROM") : 0;
    }

    private String getMessageId() {
        return noticeMessage != null && noticeMessage.containsKey("MSG_ID") ? noticeMessage.getAsString("MSG_ID") : null;
    }

    private boolean isAdminFromIntent() {
        // Returns false when the USER_IS_ADMIN extra is absent.
        return intent.hasExtra("USER_IS_ADMIN") ? intent.getBooleanExtra("USER_IS_ADMIN", false) : false;
    }

    /**
     * Reports a notice as read only when its sender is known (non-zero), is not the current user,
     * and the database has no read record for this user and message. GroupchatFragment receives
     * the message id through ACTION_READ_NOTICE.
     */
    private void sendReadBroadcast() {
        if (getSenderId() != 0 && getUserId() != getSenderId()) {
            boolean hasRead = ChatDbHelper.hasReadNoticeRecord(database, getUserId(), getMessageId());
            if (!hasRead) {
                Intent intent = new Intent(GroupchatFragment.ACTION_READ_NOTICE);
                intent.putExtra(GroupchatFragment.EXTRA_MESSAGE_ID, getMessageId());
                sendBroadcast(intent);
            }
        }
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
            case R.id.action:
                // Reuses this screen's own intent, copies the admin flag, the message and the
                // circle info into it, and redirects it to HomeWorkPublishAndSumitActivity.
                Intent intent = getIntent();
                intent.putExtra("USER_IS_ADMIN", isAdminFromIntent());
                intent.putExtra(GroupchatFragment.EXTRA_MESSAGE_INFO, getNoticeFromIntent());
                if (parseCircleInfo() != null) {
                    intent.putExtra("CIRCLE_INFO", parseCircleInfo().toString());
                }
                intent.setClass(getApplicationContext(), HomeWorkPublishAndSumitActivity.class);
                // Request code 5 is the one matched in onActivityResult.
                startActivityForResult(intent, 5);
        }
    }

    @Override
    public void onBackPressed() {
        // While the image pager is showing, back plays its exit animation and only then pops it,
        // leaving this screen open.
        if (imagePagerFragment != null && imagePagerFragment.isVisible()) {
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


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // An OK result from the editor started with request 5 is forwarded unchanged to this
        // screen's caller, and this screen then closes.
        switch (resultCode) {
            case Activity.RESULT_OK:
                switch (requestCode) {
                    case 5:
                        setResult(Activity.RESULT_OK, data);
                        finish();
                        break;
                }
                break;
        }
    }

}
