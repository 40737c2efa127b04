/*
 * Shows the detail of one sign-in notice, which arrives in the launching intent's extras as a
 * ContentValues parcelable. In initViews the readable database is opened first. The notice is then
 * parsed: MSG_CONTENT becomes messageJson, and when IS_READ is 1 the row is updated through
 * ChatDbHelper, with a broadcast of its id if a row changed. The views are filled afterwards from
 * the user info, from messageJson (msg, cardImg) and from MSG_TIME. Tapping the card image opens
 * an ImagePagerFragment in the fragment container, and back press plays that fragment's exit
 * animation before popping it.
 */
package com.pelbevio.circle;

import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.pelbevio.R;
import com.pelbevio.common.base.BaseActivity;
import com.pelbevio.common.photopicker.fragment.ImagePagerFragment;
import com.pelbevio.common.util.ChatDbHelper;
import com.pelbevio.common.util.FriendlyDateUtils;
import com.pelbevio.common.util.IconFontUtil;
import com.pelbevio.common.util.manager.AppDatabaseHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class EkeySigninDetailActivity extends BaseActivity {

    private TextView nickNameView, childNameView;
    private ImageView headImageView;
    /**
     * Null until the card image is tapped; onBackPressed checks it before use.
     */
    private ImagePagerFragment imagePagerFragment;
    private TextView signinMessageView, signinTimeView;
    private ImageView cardImageView;
    /**
     * Stays null when MSG_CONTENT is empty, absent or not valid JSON, and then both message
     * getters return null.
     */
    private JSONObject messageJson;
    /**
     * Must be set before parseNoticeMessage runs, because notifyMarkUnread updates through it.
     */
    private SQLiteDatabase database;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ekeysignin_notice_detail);
        super.initActivity();
    }

    @Override
    public void initViews() {
        AppDatabaseHelper mDbOpenHelper = AppDatabaseHelper.getInstance();
        // Opened before the notice is parsed, since parsing can trigger the read-flag update.
        database = mDbOpenHelper.getReadableDatabase();

        Intent intent = this.getIntent();
        // Parsed before the views are filled so that messageJson is ready for getSigninMessage and
        // getCardImageUrl.
        this.parseNoticeMessage(intent.getExtras());

        TextView title = (TextView) findViewById(R.id.id_text_title);
        title.setText(this.getTitle());
        // The activity is the listener and onClick dispatches on the view id.
        findViewById(R.id.id_fa_back).setOnClickListener(this);

        headImageView = (ImageView) findViewById(R.id.circleHeadImage);
        Glide.with(this).load(getUserInfo().optString("headImageUrl"))
                .placeholder(R.drawable.fade_user_headimg).crossFade().into(headImageView);

        nickNameView = (TextView) findViewById(R.id.nickName);
        nickNameView.setText(getNickName());
        childNameView = (TextView) findViewById(R.id.bobyNickName);
        String childName = getUserInfo().optString("childName");
        String relation = getUserInfo().optString("relation");
        // optString returns an empty string for a missing key, so absent fields leave blanks
        // around the separator.
        childNameView.setText(childName + " 的 " + relation);

        signinMessageView = (TextView) findViewById(R.id.signinMessage);
        String msg  = getSigninMessage();
        if(!TextUtils.isEmpty(msg)) {
            signinMessageView.setText(msg);
        } else {
            signinMessageView.setText("");
        }

        signinTimeView = (TextView) findViewById(R.id.signinTime);
        // The extras are read again here and MSG_TIME comes from the same ContentValues; the view
        // is hidden when the formatted time is null or empty.
        String signinTime = getSigninTime(intent.getExtras());
        if(!TextUtils.isEmpty(signinTime)) {
            signinTimeView.setText("签到时间: " + signinTime);
        } else {
            signinTimeView.setVisibility(View.GONE);
        }

        cardImageView = (ImageView) findViewById(R.id.signinCardImage);
        String url = getCardImageUrl();
        if(!TextUtils.isEmpty(url)) {
            Glide.with(getApplicationContext()).load(url).crossFade().into(cardImageView);
            // The listener is attached only when a URL exists, so the card case in onClick only
            // runs for a loaded image.
            cardImageView.setOnClickListener(this);
        } else {
            cardImageView.setVisibility(View.GONE);
        }
    }

    @Override
    public void initTitleBar() {
        IconFontUtil.setIconFont(this, findViewById(R.id.id_fa_back), "iconfont_pelbevio.ttf");
    }

    /**
     * Returns null when there is no JSON or no cardImg key.
     */
    private String getCardImageUrl() {
        String ret = null;
        if(messageJson != null) {
            if(messageJson.has("cardImg")) {
                ret = messageJson.optString("cardImg");
            }
        }
        return ret;
    }

    private String getSigninTime(Bundle bundle) {
        String ret = null;
        ContentValues cv =  getSelectedNoticeMessage(bundle);
        // No key means a null result, which initViews treats like an empty string.
        if(cv.containsKey("MSG_TIME")) {
            String msgTime = cv.getAsString("MSG_TIME");
            ret = FriendlyDateUtils.formatChineseDateTime(msgTime);
        }
        return ret;
    }

    private String getSigninMessage() {
        String ret = null;
        if(messageJson != null) {
            if(messageJson.has("msg")) {
                ret = messageJson.optString("msg");
            }
        }
        return ret;
    }

    /**
     * Returns null when the extra is absent; parseNoticeMessage checks for that before reading
     * fields.
     */
    private ContentValues getSelectedNoticeMessage(Bundle bundle) {
        ContentValues cv = null;
        if(bundle.containsKey("SELECTED_NOTICE_MESSAGE")) {
            cv = bundle.getParcelable("SELECTED_NOTICE_MESSAGE");
        }
        return cv;
    }

    private void parseNoticeMessage(Bundle bundle) {
        ContentValues cv = getSelectedNoticeMessage(bundle);
        if(cv != null) {
            String msgId = cv.getAsString("MSG_ID");
            // Example: IS_READ stored as 1 gives true, and 0 gives false with no update.
            boolean isUnread = cv.getAsInteger("IS_READ") == 1;

            String msgContent = cv.getAsString("MSG_CONTENT");
            if(!TextUtils.isEmpty(msgContent)) {
                try {
                    messageJson = new JSONObject(msgContent);
                } catch (JSONException e) {
                    // The failure is only logged, and messageJson keeps its null value.
                    e.printStackTrace();
                }
            }

            // The update is only issued when the stored IS_READ flag equals 1
            if(isUnread) {
                this.notifyMarkUnread(msgId);
            }
        }

    }

    private void notifyMarkUnread(String messageId) {
        // The helper's returned count decides the broadcast, so an update touching zero rows, such
        // as an id with no match, sends nothing.
        int affectedRows = ChatDbHelper.markMessageAsRead(database, messageId);
        if(affectedRows != 0) {
            Intent intent = new Intent("ACTION_MARK_UNREAD_NOTICE_MESSAGE");
            intent.putExtra("SELECTED_NOTICE_MESSAGEID_KEY", messageId);
            this.sendBroadcast(intent);
        }
    }

    // Returns to an existing back stack entry for this fragment class, otherwise replaces the container
    @Override
    public void showFragment(Fragment fragment) {
        // The class name serves as both tag and back stack name, so a second showing of the same
        // fragment class pops back to its entry (flag 0 keeps that entry) instead of stacking a
        // duplicate.
        String backStackStateMame =fragment.getClass().getName();
        android.support.v4.app.FragmentManager fm = getSupportFragmentManager();
        boolean fragmentPopped = fm.popBackStackImmediate(backStackStateMame, 0);
        if(!fragmentPopped) {
            android.support.v4.app.FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.fragment_container, fragment, backStackStateMame);
            ft.addToBackStack(backStackStateMame);
            ft.commit();
        }
    }

    @Override
    public void onBackPressed() {
        // While the pager is visible, back animates the pager away and pops it instead of leaving
        // the activity.
        if(imagePagerFragment != null && imagePagerFragment.isVisible()) {
            imagePagerFragment.runExitAnimation(new Runnable() {
                @Override
                public void run() {
                    // The pop happens only after the animation finishes, and only when an entry
                    // exists.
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
    public void onClick(View v) {
        // The base handling runs before the id dispatch below.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.id_fa_back: {
                finish();
                break;
            }
            case R.id.signinCardImage: {
                String imagUrl = getCardImageUrl();
                if(!TextUtils.isEmpty(imagUrl)) {
                    List<String> list = new ArrayList<String>();
                    // The pager receives a one-item list holding just this card's URL.
                    list.add(imagUrl);

                    // The tapped card's screen position is passed as the pager's starting
                    // location. The size comes from the card as well.
                    int[] startingLocation = new int[2];
                    v.getLocationOnScreen(startingLocation);
                    imagePagerFragment = ImagePagerFragment.newInstance(
                            list, 1, startingLocation, v.getWidth(),
                            v.getHeight());

                    // Goes through showFragment, so an existing pager entry is reused rather than
                    // added again.
                    this.showFragment(imagePagerFragment);
                }
                break;
            }
            default:
                break;
        }
    }
}
