/*
 * Collects a new family member's nickname, phone, relation and salutation, submits the invite, and
 * then offers ways to tell the invitee. submitInvite sends the four fields, plus the child's name,
 * sex and birthday from UserSession, to the invite endpoint. On status 0 it posts an UpdateEvent
 * so the member list reloads, and shows a non-cancelable dialog with WeChat, QQ and SMS icons.
 * Those icons route back through onClick, either sharing through ShareSDK's OnekeyShare or opening
 * the SMS app after a SEND_SMS permission check; the share callbacks, the SMS path and a
 * permission denial all call closeInvite. ShareSDK and the SMS-sent receiver are set up in
 * initUserData and released in onDestroy, and the submit button is enabled only while all four
 * fields are non-empty.
 */
package com.pelbevio.me.familyMembers;

import okhttp3.Request;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;

import com.pelbevio.R;
import com.pelbevio.common.base.BaseActivity;
import com.pelbevio.common.base.ItemClickListener;
import com.pelbevio.common.util.HttpClient;
import com.pelbevio.common.util.IconFontUtil;
import com.pelbevio.common.util.manager.UserSession;
import com.pelbevio.common.widget.CustomExitDialog;
import com.pelbevio.common.widgets.input.keyboard.KeyboardUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 邀请成员界面
 */
public class InviteFamilyMemberActivity extends BaseActivity {

    // 显示浮动Dialog
    private CustomExitDialog exitDialog;
    private EditText nickNameEdit;
    private EditText phoneEdit;
    private EditText relationEdit;
    private EditText salutationEdit;
    private TextView submitButton;
    /**
     * The relation picker; choosing an entry fills both the relation and the salutation fields.
     */
    private FamilyMembersPicker relationAdapter;
    /**
     * Created once in initUserData and reused by every shareTo call, which overwrites its
     * platform, callback and texts each time.
     */
    private OnekeyShare shareController;

    /**
     * 短信发送结果提示
     */
    private BroadcastReceiver smsSentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context _context, Intent _intent) {
            // Only RESULT_OK shows a toast; any other result code is ignored.
            switch (getResultCode()) {
                case Activity.RESULT_OK:
                    Toast.makeText(InviteFamilyMemberActivity.this, "短信发送成功", Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come before super.onCreate and setContentView, since window features cannot be
        // requested once content is set.
        getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite_family_member);
        super.initActivity();
    }

    @Override
    public void initUserData() {
        super.initUserData();
        // ShareSDK is initialised before the OnekeyShare instance is created, and stopSDK in
        // onDestroy pairs with this call.
        ShareSDK.initSDK(this, false);
        shareController = new OnekeyShare();
        // Pairs with unregisterReceiver in onDestroy.
        registerReceiver(smsSentReceiver, new IntentFilter("SENT_SMS_ACTION"));

    }

    @Override
    public void initViews() {
        TextView titleView = (TextView) findViewById(R.id.id_text_title);
        titleView.setText(getTitle());
        findViewById(R.id.id_fa_back).setOnClickListener(this);

        submitButton = (TextView) findViewById(R.id.action);
        submitButton.setOnClickListener(this);
        // One watcher is shared by all four fields, because any change must re-check all of them
        // together.
        InputWatcher watcher = new InputWatcher();
        nickNameEdit = (EditText) findViewById(R.id.nickName);
        // Each field also routes taps through onClick. Nickname, phone and salutation get focus
        // and the keyboard there, while relation opens the picker instead.
        nickNameEdit.setOnClickListener(this);
        nickNameEdit.addTextChangedListener(watcher);
        phoneEdit = (EditText) findViewById(R.id.phoneNo);
        phoneEdit.setOnClickListener(this);
        phoneEdit.addTextChangedListener(watcher);
        relationEdit = (EditText) findViewById(R.id.relation);
        relationEdit.setOnClickListener(this);
        relationEdit.addTextChangedListener(watcher);
        salutationEdit = (EditText) findViewById(R.id.salutation);
        salutationEdit.setOnClickListener(this);
        salutationEdit.addTextChangedListener(watcher);

        relationAdapter = new FamilyMembersPicker(this, new RelationPickListener());
    }

    @Override
    public void initTitleBar() {
        IconFontUtil.setIconFont(this, findViewById(R.id.id_fa_back), "iconfont_pelbevio.ttf");
    }

    /**
     * Makes the field focusable in touch mode before asking for focus, because requestFocus does
     * not take effect in touch mode otherwise. It then opens the soft keyboard for the field.
     */
    private void focusEditText(EditText view) {
        view.setFocusableInTouchMode(true);
        view.setFocusable(true);
        view.requestFocus();
        KeyboardUtil.showSoftInput(view);
    }

    /**
     * 提交邀请
     */
    private void submitInvite() {
        // Fields are sent exactly as typed, with no trimming; the submit button state only ensures
        // that none of them is empty.
        JSONObject parames = getUserParams();
        try {
            parames.put("phone", phoneEdit.getText().toString());
            parames.put("relation", relationEdit.getText().toString());
            parames.put("appellation", salutationEdit.getText().toString());
            parames.put("nickName", nickNameEdit.getText().toString());
            // Child details come from UserSession rather than from the form, and the session's sex
            // key is sent as childSex.
            JSONObject userInfo4child = UserSession.getUserInfo();
            parames.put("childName",userInfo4child.optString("childName"));
            parames.put("childSex",userInfo4child.optString("sex"));
            parames.put("birthday",userInfo4child.optString("birthday"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpClient.send("https://api.app.example/user/inviteFamily.jspx", parames, new HttpClient.HttpCallback(this) {
            @Override
            public void onResponse(Object response) {
                handleResponse((JSONObject) response);
            }

            public void handleResponse(JSONObject response) {
                if (response != null && response.has("status")) {
                    int status = response.optInt("status");
                    // Only status 0 moves on to the dialog. Any other status, and onError, leave
                    // the form as it is.
                    if (status == 0) {
                        showInviteSuccessDialog();
                    }
                }
            }

            @Override
            public void onError(Request request, Exception e) {
            }
        });
    }

    /**
     * Posts UpdateEvent first so FamilyMembersActivity reloads its list, then builds the dialog.
     * The three icons use this activity as their click listener, so taps on them land in onClick.
     */
    private void showInviteSuccessDialog() {
        // -- 发送刷新消息
        org.greenrobot.eventbus.EventBus.getDefault().post(new UpdateEvent());


        CustomExitDialog.Builder builder = new CustomExitDialog.Builder(this);
        builder.setTitle(R.string.tellThemSoomn);
        View conView = View.inflate(this, R.layout.dialog_invite_place, null);
        conView.findViewById(R.id.id_fa_weCaht).setOnClickListener(this);
        conView.findViewById(R.id.id_fa_qq).setOnClickListener(this);
        conView.findViewById(R.id.id_fa_message).setOnClickListener(this);//邀码短信发送界面
        IconFontUtil.setIconFont(this, conView, "iconfont_pelbevio.ttf");//添加所有控件对应字体
        builder.setContentView(conView);
        // No positive button is set. With setCancelable(false) below, the dialog can be left only
        // through a share icon or the close button.
        builder.setPositiveButton(null, null);
        builder.setNegativeButton(R.string.closeAndBack,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        closeInvite();
                    }
                });
        exitDialog = builder.create();
        exitDialog.setCancelable(false);
        exitDialog.show();
    }

    /**
     * Example: nickname, phone and relation filled but salutation empty leaves the button
     * disabled. Picking a relation fills both of the last two fields at once.
     */
    private void updateSubmitState() {
        if (null != nickNameEdit) {
            final Editable nitckNameText = nickNameEdit.getText();
            final Editable phoneText = phoneEdit.getText();
            final Editable relationText = relationEdit.getText();
            final Editable salutationText = salutationEdit.getText();
            boolean enabled = !TextUtils.isEmpty(nitckNameText)
                    && !TextUtils.isEmpty(phoneText)
                    && !TextUtils.isEmpty(relationText)
                    && !TextUtils.isEmpty(salutationText);
            submitButton.setEnabled(enabled);
        }
    }

    private void toggleRelationList() {
        if (null != relationAdapter) {
            relationAdapter.show();
        }
    }

    private void closeInvite() {
        // Dismisses the success dialog if one was shown, so its window is not leaked when the
        // activity finishes.
        if (null != exitDialog) {
            exitDialog.dismiss();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            finishAfterTransition();
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ShareSDK.stopSDK(this);
        if (smsSentReceiver != null) {
            unregisterReceiver(smsSentReceiver);
        }
    }


    /**
     * setPlatform sends the share directly to the named platform; the callback below is set anew
     * on each call.
     */
    private void shareTo(final String platformName) {
        shareController.disableSSOWhenAuthorize();
        shareController.setPlatform(platformName);
        // 设置分享监听回调
        shareController.setCallback(new PlatformActionListener() {

            @Override
            public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
                // Completion, error and cancel all close the screen, so it stays open only until
                // the share UI reports back.
                closeInvite();
            }

            @Override
            public void onError(Platform platform, int i, Throwable throwable) {
                Toast.makeText(InviteFamilyMemberActivity.this,"分享失败",Toast.LENGTH_SHORT).show();
                closeInvite();
            }

            @Override
            public void onCancel(Platform platform, int i) {
                closeInvite();
            }
        });
        shareController.setTitle("您的小树苗账号信息");
        shareController.setText(buildInviteText());
        shareController.setComment("我是写评论文本的");
        shareController.setSite(getString(R.string.app_name));
        shareController.show(this);
        // For QQ the screen closes right after show, without waiting for a callback.
        if (platformName.equals("QQ")) {
            closeInvite();
        }
    }

    /**
     * Puts the typed phone number into the account line of the invite text.
     */
    private String buildInviteText(){
        String phoneStr = phoneEdit.getText().toString();
        String passwordStr = String.valueOf(123456);
        return "您的小树苗账号信息:"
                + "\n账号:" + phoneStr
                + "\n密码:" + passwordStr;
    }
    /**
     * Opens the SMS app addressed to the typed phone number, with the invite text prefilled. The
     * user sends the message from that app, and this screen closes at once.
     */
    public void sendSmsInvite() {
        String smsNumber = phoneEdit.getText().toString();
        Uri smsToUri = Uri.parse("smsto:" + smsNumber);
        Intent intent = new Intent(Intent.ACTION_SENDTO, smsToUri);
        intent.putExtra("sms_body", buildInviteText());
        startActivity(intent);
        closeInvite();
    }

    private void sendSmsWithPermissionCheck() {
        // Runtime permissions exist only from API 23; below that, SEND_SMS is granted at install
        // time, so the message can be sent directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestSendSmsPermission();
        } else {
            sendSmsInvite();
        }
    }

    private void requestSendSmsPermission() {
        String permission = Manifest.permission.SEND_SMS;
        int hasSendSMSPermission = ContextCompat.checkSelfPermission(this, permission);

        List<String> permissions = new ArrayList<String>();

        if (hasSendSMSPermission != PackageManager.PERMISSION_GRANTED) {
            permissions.add(permission);
        }
        // The list holds at most one entry, so it is non-empty exactly when SEND_SMS is not yet
        // granted. Request code 1 is matched in onRequestPermissionsResult.
        if (!permissions.isEmpty() && permissions.size() > 0) {
            ActivityCompat.requestPermissions(this,permissions.toArray(new String[permissions.size()]), 1);
        } else {
            sendSmsInvite();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Only the first result is checked, matching the single permission that is requested.
            case 1:
                // 请求被中断时 grantResults 为空
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    sendSmsInvite();
                } else {
                    // A denial shows a message and closes the screen instead of leaving the dialog
                    // open.
                    Toast.makeText(this, R.string.sendSMS_permissionDenied, Toast.LENGTH_SHORT).show();
                    closeInvite();
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Handles both the form controls and the dialog's share icons, since the dialog views also
        // use this activity as their listener.
        switch (v.getId()) {
            case R.id.id_fa_back:
                closeInvite();
                break;
            case R.id.action:
                submitInvite();
                break;
            case R.id.nickName:
                focusEditText(nickNameEdit);
                break;
            case R.id.phoneNo:
                focusEditText(phoneEdit);
                break;
            case R.id.relation:
                toggleRelationList();
                break;
            case R.id.salutation:
                focusEditText(salutationEdit);
                break;
            case R.id.id_fa_weCaht://微信分享
                shareTo("Wechat");
                break;
            case R.id.id_fa_qq://qq分享
                shareTo("QQ");
                break;
            case R.id.id_fa_message://短信邀请
                sendSmsWithPermissionCheck();
                break;
        }
    }


    /**
     * Selecting a relation sets the same text as both relation and salutation; the salutation can
     * then be edited by tapping it.
     */
    private class RelationPickListener implements ItemClickListener {
        @Override
        public void onItemClick2(View view, int position) {
            String relation = relationAdapter.getRelation(position);
            relationEdit.setText(relation);
            salutationEdit.setText(relation);
        }

        @Override
        public void onItemLongClick(View view, int position) {

        }
    }

    class InputWatcher implements TextWatcher {
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
        }

        /**
         * Each edit to any of the four fields re-evaluates whether the submit button is enabled.
         */
        public void afterTextChanged(Editable s) {
            updateSubmitState();
        }
    }

}
