/*
 * Shows a single removal notice passed in the intent. It marks the notice read first. It then
 * fills a shared notice detail layout with the circle's name and image from the local database,
 * and with the sender's nickname and the time from the notice itself. Parts of the layout that
 * this notice does not use are hidden.
 */
package com.pelbevio.circle;

import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.pelbevio.R;
import com.pelbevio.common.base.BaseActivity;
import com.pelbevio.common.util.ChatDbHelper;
import com.pelbevio.common.util.FriendlyDateUtils;
import com.pelbevio.common.util.IconFontUtil;
import com.pelbevio.common.util.manager.AppDatabaseHelper;

import org.json.JSONObject;

/**
 * Detail of a "removed from the circle" notice (notice type 2 of CircleNoticeListActivity): the
 * circle, the admin who removed the user and when. Opening it marks the notice as read.
 */
public class KickDetailActivity extends BaseActivity {

    private SQLiteDatabase database;
    private ContentValues selectedMessage;
    private Bundle extras;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notice_detail);
        super.initActivity();
    }

    @Override
    public void initViews() {
        database = AppDatabaseHelper.getInstance().getWritableDatabase();
        // Falls back to an empty Bundle so the key checks and getInt below work when the intent
        // has no extras.
        extras = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
        if (extras.containsKey("SELECTED_NOTICE_MESSAGE")) {
            selectedMessage = (ContentValues) extras.getParcelable("SELECTED_NOTICE_MESSAGE");
        }
        // Runs before the views are filled, so the read mark and the broadcast happen even if a
        // lookup below finds nothing.
        markRead();

        findViewById(R.id.id_fa_back).setOnClickListener(this);
        ((TextView) findViewById(R.id.id_text_title)).setText(getTitle());
        // The shared layout also serves other notice types, and these three parts do not apply
        // here.
        findViewById(R.id.admin_layout).setVisibility(View.GONE);
        findViewById(R.id.status).setVisibility(View.GONE);
        findViewById(R.id.description).setVisibility(View.GONE);

        // The circle id defaults to 0 when absent; a null result leaves the name and image as the
        // layout defines them.
        int circleId = extras.getInt("SELECTED_NOTICE_MESSAGE_CIRCLE_ID", 0);
        JSONObject circleInfo = ChatDbHelper.queryCircleInfo(database, circleId);
        TextView nickNameView = (TextView) findViewById(R.id.nickName);
        ImageView headImageView = (ImageView) findViewById(R.id.circleHeadImage);
        if (circleInfo != null) {
            nickNameView.setText(circleInfo.optString("NAME"));
            String circleHeadImgUrl = circleInfo.optString("HEADIMG");
            if (!TextUtils.isEmpty(circleHeadImgUrl)) {
                Glide.with(getApplicationContext()).load(circleHeadImgUrl).crossFade().into(headImageView);
            }
        }
        ((TextView) findViewById(R.id.circleName)).setText("已将您移出圈子");

        if (selectedMessage != null) {
            Integer fromId = selectedMessage.getAsInteger("MSG_FROM");
            // The notice's sender is looked up as the admin; a missing MSG_FROM skips the lookup.
            JSONObject admin = fromId != null ? ChatDbHelper.queryMemberById(database, fromId) : null;
            if (admin != null) {
                ((TextView) findViewById(R.id.actionUserName)).setText(admin.optString("NICKNAME"));
            }
            String msgTime = selectedMessage.getAsString("MSG_TIME");
            String sendDate = msgTime != null ? FriendlyDateUtils.formatChineseDateTime(msgTime) : null;
            // An empty or null formatted date leaves the date view unchanged.
            if (!TextUtils.isEmpty(sendDate)) {
                ((TextView) findViewById(R.id.joinDate)).setText(sendDate);
            }
        }
    }

    private void markRead() {
        String messageId = selectedMessage != null ? selectedMessage.getAsString("MSG_ID") : null;
        // The broadcast goes out only when markMessageAsRead returns nonzero. It is limited to
        // this app's package and carries the message id, and list screens that listen for it
        // reload.
        if (messageId != null && ChatDbHelper.markMessageAsRead(database, messageId) != 0) {
            Intent intent = new Intent("ACTION_MARK_UNREAD_NOTICE_MESSAGE");
            intent.setPackage(getPackageName());
            intent.putExtra("SELECTED_NOTICE_MESSAGEID_KEY", messageId);
            sendBroadcast(intent);
        }
    }

    @Override
    public void initTitleBar() {
        IconFontUtil.setIconFont(this, findViewById(R.id.id_fa_back), "iconfont_pelbevio.ttf");
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.id_fa_back) {
            finish();
        }
    }
}
