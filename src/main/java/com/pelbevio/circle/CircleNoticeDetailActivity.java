/*
 * Shows one circle notice, either a request to join a circle (type 0) or the refusal of such a
 * request (type 1), and lets the user agree to, ignore or refuse a join request. At start it reads
 * the message ContentValues and extras from the intent, marks the message read in the local chat
 * database, then fills the views from locally stored member and circle records. Each decision ends
 * in a STATUS code for the message, which updateStatusView shows and announces through broadcasts
 * limited to this app. Agreeing goes to the server first, while refusing sends a typed reason as a
 * broadcast using CircleFragment's action and keys. A receiver lets other components push a status
 * change into this screen.
 */
package com.pelbevio.circle;

import okhttp3.Request;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.pelbevio.R;
import com.pelbevio.common.base.BaseActivity;
import com.pelbevio.common.util.ChatDbHelper;
import com.pelbevio.common.util.FriendlyDateUtils;
import com.pelbevio.common.util.HttpClient;
import com.pelbevio.common.util.IconFontUtil;
import com.pelbevio.common.util.manager.AppDatabaseHelper;
import com.pelbevio.common.util.manager.UserSession;
import com.pelbevio.common.widget.CustomExitDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class CircleNoticeDetailActivity extends BaseActivity {

    private String tag = getClass().getSimpleName();
    private TextView userInfoView;
    private TextView actionUserNameView;
    private TextView nickNameView;
    private TextView circleNameView;
    private TextView msgContentView;
    private TextView joinDateView;
    private TextView statusView;

    private ImageView headImageView;

    /**
     * Used both to mark the message read and to write STATUS updates. It is assigned before
     * loadMessage runs.
     */
    private SQLiteDatabase database;

    /**
     * The notice row passed in the intent. Message id, sender id, time, content and status all
     * come from here.
     */
    private ContentValues selectedMessage;

    private Bundle extras;

    /**
     * Stays 0, the join-request case, when the intent has no type extra.
     */
    private int noticeType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notice_detail);
        super.initActivity();
    }

    @Override
    public void initViews() {

        registerReceiver(noticeReceiver,new IntentFilter("ACTION_RECEIVED_MESSAGE_TO_UPDATE"));

        AppDatabaseHelper mDbOpenHelper = AppDatabaseHelper.getInstance();
        // database and extras must be set before loadMessage, because loadMessage marks the
        // message read through database and reads the notice type from extras.
        database = mDbOpenHelper.getReadableDatabase();
        Intent intent = getIntent();
        extras = intent.getExtras();
        loadMessage(extras);

        findViewById(R.id.id_fa_back).setOnClickListener(this);
        TextView title  = (TextView)findViewById(R.id.id_text_title);

        headImageView = (ImageView)findViewById(R.id.circleHeadImage);
        headImageView.setOnClickListener(this);
        nickNameView = (TextView)findViewById(R.id.nickName);
        userInfoView = (TextView)findViewById(R.id.userInfo);
        circleNameView = (TextView)findViewById(R.id.circleName);
        joinDateView = (TextView)findViewById(R.id.joinDate);
        msgContentView = (TextView)findViewById(R.id.msgContent);
        actionUserNameView = (TextView)findViewById(R.id.actionUserName);
        statusView = (TextView)findViewById(R.id.status);


        findViewById(R.id.agree).setOnClickListener(this);
        findViewById(R.id.igore).setOnClickListener(this);
        findViewById(R.id.refuse).setOnClickListener(this);

        JSONObject messageUserInfo = ChatDbHelper.queryMemberById(database,getFromUserId());
        String messageUserNickName = messageUserInfo != null ? messageUserInfo.optString("NICKNAME") : null;
        JSONObject circleInfo = ChatDbHelper.queryCircleInfo(database,getCircleId());

        // Type 0 shows the applicant's avatar and nickname and hides the admin layout. Type 1
        // shows the circle as the sender and the refusing user's nickname. Any other type skips
        // both branches.
        if (noticeType == 0) {
            //申请入圈
            if (messageUserInfo != null) {
                String messageUserHeadImgUrl = messageUserInfo.optString("HEADIMG");
                if (!TextUtils.isEmpty(messageUserHeadImgUrl)){
                    Glide.with(getApplicationContext()).load(messageUserHeadImgUrl).crossFade().into(headImageView);
                }
                nickNameView.setText(messageUserNickName);
            }
            String circleName = getCircleName();
            if (!TextUtils.isEmpty(circleName)){
                circleNameView.setText(circleName);
            }
            findViewById(R.id.admin_layout).setVisibility(View.GONE);
        } else if(noticeType == 1){
            //拒绝入圈
            title.setText(R.string.join_refuse_title);
            String circleName = circleInfo.optString("NAME");
            nickNameView.setText(circleName);

            String circleHeadImgUrl = circleInfo.optString("HEADIMG");
            Glide.with(getApplicationContext()).load(circleHeadImgUrl).crossFade().into(headImageView);

            findViewById(R.id.description).setVisibility(View.GONE);
            circleNameView.setText(R.string.join_refuse_hint);
            actionUserNameView.setText(messageUserNickName);
        }

        // Runs only after the views are found, because updateStatusView writes to statusView. A
        // nonzero stored status also broadcasts that status again.
        if(selectedMessage != null && selectedMessage.containsKey("STATUS")){
            Integer status = selectedMessage.getAsInteger("STATUS");
            if (status != null) {
                updateStatusView(status);
            }
        }

        if(selectedMessage != null && selectedMessage.containsKey("MSG_TIME")){
            String msgTime = selectedMessage.getAsString("MSG_TIME");
            String msgSendDate = FriendlyDateUtils.formatChineseDateTime(msgTime);
            if (!TextUtils.isEmpty(msgSendDate)){
                joinDateView.setText(msgSendDate);
            }
        }

        if(selectedMessage != null && selectedMessage.containsKey("MSG_CONTENT")){
            String msgContent = selectedMessage.getAsString("MSG_CONTENT");
            if (!TextUtils.isEmpty(msgContent)){
                msgContentView.setText(msgContent);
            }
        }
    }

    private void loadMessage(Bundle bundle){
        if (bundle.containsKey("SELECTED_NOTICE_MESSAGE")){
            selectedMessage = (ContentValues)bundle.getParcelable("SELECTED_NOTICE_MESSAGE");
        }
        readNoticeType();
        // A nonzero count means the row was changed by marking it read. Only then does the
        // unread-marking broadcast go out with the message id.
        int count = ChatDbHelper.markMessageAsRead(database,getMessageId());
        if (count != 0 ){
            Intent intent = new Intent("ACTION_MARK_UNREAD_NOTICE_MESSAGE");
            intent.putExtra("SELECTED_NOTICE_MESSAGEID_KEY",getMessageId());
            sendAppBroadcast(intent);
        }
    }

    private void readNoticeType(){
        if (extras.containsKey("SELECTED_NOTICE_MESSAGE_TYPE")){
            this.noticeType = extras.getInt("SELECTED_NOTICE_MESSAGE_TYPE");
        }
    }

    private String getMessageId(){
        return selectedMessage != null ? selectedMessage.getAsString("MSG_ID") : null;
    }

    private int getCircleId(){
        return extras.containsKey("SELECTED_NOTICE_MESSAGE_CIRCLE_ID") ?
                extras.getInt("SELECTED_NOTICE_MESSAGE_CIRCLE_ID") : 0;
    }

    private int getFromUserId(){
        // Returns 0 when there is no selected message. The refuse and agree paths check for 0
        // before acting.
        return  selectedMessage != null? selectedMessage.getAsInteger("MSG_FROM") : 0;
    }


    private String getCircleName(){
        return extras.containsKey("SELECTED_NOTICE_MESSAGE_CIRCLE_NAME") ?
                extras.getString("SELECTED_NOTICE_MESSAGE_CIRCLE_NAME")  : null;
    }

    @Override
    public void initTitleBar() {
        IconFontUtil.setIconFont(this,findViewById(R.id.id_fa_back),"iconfont_pelbevio.ttf");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home) {
            this.onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Status codes map as 0 = no decision (status text hidden), 3 = refused, 4 = ignored, 5 =
     * agreed. For 3, 4 and 5 the action buttons are hidden. For example, status 4 shows the
     * ignored text, hides the ignore button and action layout, and broadcasts 4 with the message
     * id. Other values leave the views unchanged but are still broadcast.
     */
    private void updateStatusView(int status){
        if(status == 0){
            statusView.setVisibility(View.GONE);
        }else if(status == 3){
            showStatusViews();
            statusView.setText(R.string.status_refuse);
        }else if(status == 4){
            showStatusViews();
            statusView.setText(R.string.status_igore);
        }else if(status == 5){
            showStatusViews();
            statusView.setText(R.string.status_agree);
        }

        if(status != 0){
            Intent intent = new Intent("ACTION_MARK_NOTICE_MESSAGE_STATUS");
            intent.putExtra("SELECTED_NOTICE_MESSAGEID_KEY",getMessageId());
            intent.putExtra("NOTICE_MESSAGE_ACTION_STATUS_KEY",status);
            sendAppBroadcast(intent);
        }
    }

    private void sendAppBroadcast(Intent intent) {
        // Setting the package limits delivery to receivers in this app.
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    private void showStatusViews(){
        statusView.setVisibility(View.VISIBLE);
        findViewById(R.id.igore).setVisibility(View.GONE);
        findViewById(R.id.action_layout).setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.id_fa_back:
                onBackPressed();
                break;
            case R.id.circleHeadImage:
                // Only join requests open the sender's profile. For a refusal the image is the
                // circle's.
                if (this.noticeType == 0) {
                    Intent intent = new Intent(getApplicationContext(), UserInfoActivity.class);
                    intent.putExtra("MEMBER_ID", getFromUserId());
                    startActivity(intent);
                }
                break;
            case R.id.igore:
                onIgnoreClicked();
                break;
            case R.id.refuse:
                onRefuseClicked();
                break;
            case R.id.agree:
                int circleId =  getCircleId();
                // A circleId of 0 means the extra was missing, so no request is sent.
                if(circleId != 0){
                    try {
                        // circleId goes into the shared user params. applyJoinCircle then adds
                        // generalUserId to the same object before sending.
                        getUserParams().put("circleId",circleId);
                        applyJoinCircle();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
        }
    }

    private void onIgnoreClicked(){
        updateMessageStatus(4);
    }

    /**
     * Works only when no transaction is already open on the database. The update commits only if
     * at least one row with this MSG_ID changed. Every branch ends the transaction it began. The
     * view update and the list-refresh broadcast happen only on success.
     */
    private void updateMessageStatus(int status){
        if(database != null) {
            ContentValues content = new ContentValues();
            content.put("STATUS", status);
            if (!database.inTransaction()) {
                database.beginTransaction();
                if(selectedMessage != null && selectedMessage.containsKey("MSG_ID")){
                    String selectedMessageId = selectedMessage.getAsString("MSG_ID");
                    if (!TextUtils.isEmpty(selectedMessageId)){
                        int num = database.update(UserSession.getChatMessageTable(),
                                content, "MSG_ID =? ", new String[]{selectedMessageId});
                        if (num != -1 && num > 0) {
                            database.setTransactionSuccessful();
                            // The status view is updated before endTransaction. The
                            // ACTION_REFRESH_LIST broadcast goes out after the commit.
                            updateStatusView(status);
                            database.endTransaction();
                            sendAppBroadcast(new Intent("ACTION_REFRESH_LIST"));
                        } else {
                            database.endTransaction();
                        }
                    }else{
                        database.endTransaction();
                    }
                }else{
                    database.endTransaction();
                }
            }
        }
    }

    private void onRefuseClicked(){
        showRefuseDialog();
    }

    protected void showRefuseDialog() {

        CustomExitDialog.Builder builder = new CustomExitDialog.Builder(this);
        builder.setTitle("您的理由");
        View view = View.inflate(this,R.layout.edit_item,null);
        final TextView messageEdit = (TextView)view.findViewById(R.id.message_edit_id);
        messageEdit.setHint(R.string.refuse_message_hint);
        builder.setContentView(view);
        builder.setPositiveButton("确定",new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                CharSequence message = messageEdit.getText();
                String messageId = getMessageId();
                int fromId = getFromUserId();
                int circleId = getCircleId();
                // dismiss is called only when the trimmed reason is non-empty and the message id,
                // sender id and circle id are all present.
                if(message.toString().trim().length()>0 && messageId != null && fromId != 0 && circleId != 0 ){
                    // The refusal reason, message id, target user and circle are handed off by
                    // broadcast. This screen's STATUS is not changed here; that can arrive later
                    // through noticeReceiver.
                    Intent intent = new Intent(CircleFragment.actionSendRefuseJoinCircleMessage);
                    intent.putExtra(CircleFragment.messageIdKey,messageId);
                    intent.putExtra(CircleFragment.toIdKey,fromId);
                    intent.putExtra(CircleFragment.circleIdKey,circleId);
                    intent.putExtra(CircleFragment.contextKey,message.toString());
                    sendAppBroadcast(intent);
                    dialog.dismiss();
                }
            }
        });

        builder.setNegativeButton("取消",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    private void applyJoinCircle(){
        try {
            getUserParams().put("generalUserId",getFromUserId());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpClient.send("https://app.example/circle/joinCircleByApply.jspx",getUserParams(),new HttpClient.HttpCallback(this){
            @Override
            public void onResponse(Object result) {
                handleResponse((JSONObject) result);
            }

            public void handleResponse(JSONObject jsonObject){
                int status = jsonObject.optInt("status");
                // optInt returns 0 for a missing key, so has("status") is checked too. A missing
                // status is not taken as success.
                if (jsonObject.has("status") && status ==0){
                    Intent intent = new Intent(CircleFragment.actionSendAgreeJoinCircleMessage);
                    intent.putExtra(CircleFragment.toIdKey,getFromUserId());
                    intent.putExtra(CircleFragment.circleIdKey,getCircleId());
                    sendAppBroadcast(intent);
                    markJoinAgreed();
                }
            }

            @Override
            public void onError(Request request, Exception e) {

            }
        });
    }

    private void markJoinAgreed(){
        // The sender and circle ids are passed as strings. The status view and list refresh change
        // only when the helper reports a modification.
        boolean isModify = ChatDbHelper.markJoinRequestHandled(database, String.valueOf(getFromUserId()),String.valueOf(getCircleId()));
        if(isModify){
            // 5 is the agreed status, so the buttons are hidden and the agreed text is shown.
            updateStatusView(5);
            // 刷新消息列表
            sendAppBroadcast(new Intent("ACTION_REFRESH_LIST"));
        }
    }

    private BroadcastReceiver noticeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("ACTION_RECEIVED_MESSAGE_TO_UPDATE")) {
                // -1 is the default used when the extra is absent, and such broadcasts are
                // ignored. Any other value is written to the message's STATUS through
                // updateMessageStatus.
                int messageStatus = intent.getIntExtra("UPDATE_MESSAGE_STATUS",-1);
                if(messageStatus != -1){
                    updateMessageStatus(messageStatus);
                }
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in initViews. The field is set during construction, so the
        // receiver is unregistered whenever this runs.
        if (noticeReceiver != null) {
            unregisterReceiver(noticeReceiver);
        }
    }
}
