/*
 * Shows the signed-in user's profile, lets the user replace the head image, and binds or unbinds
 * WeChat, QQ and Sina Weibo accounts. The user record userInfo4 is read from UserSession at start,
 * changed in memory after each successful server reply, and written back with
 * UserSession.saveUserInfoUnchecked. Its thirdUser value lists linked accounts. The prefix each
 * openId contains, wx-, qq- or wb-, decides which label shows a nickname and whether a tap binds
 * or unbinds. A head image change runs picker, then crop activity, then upload, and
 * onActivityResult chains these steps by request code. Every HTTP call sends the one requestParams
 * object, which starts with userId and token and gains keys as the user acts.
 */
package com.pelbevio.me;

import okhttp3.Request;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.utils.WechatClientNotExistException;

import com.bumptech.glide.Glide;
import com.pelbevio.R;
import com.pelbevio.common.base.BaseActivity;
import com.pelbevio.common.base.CropHeadImageActivity;
import com.pelbevio.common.photopicker.utils.PhotoPickerIntent;
import com.pelbevio.common.util.BitmapCompressor;
import com.pelbevio.common.util.HttpClient;
import com.pelbevio.common.util.IconFontUtil;
import com.pelbevio.common.util.manager.UserSession;
import com.pelbevio.common.widget.CustomExitDialog;
import com.pelbevio.common.widgets.LoadingDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * userInfo 用户信息
 *
 */
public class UserInfoActivity extends BaseActivity {

    /**
     * Current user record. Its thirdUser value may be JSON text, or a JSONArray after a bind or
     * unbind here. Each reader below copes with both: it reads the value as a string and parses it
     * into a new JSONArray.
     */
    private JSONObject userInfo4;

    /**
     * Filled by Glide from headImageUrl at start. Replaced with the cropped local bitmap after a
     * successful upload.
     */
    private ImageView headImageView; // 用户头像

    /**
     * Holds the bound WeChat nickname, or the unbound text after unbinding. Tapping it goes to
     * bindWechat, the same as tapping its row.
     */
    private TextView weixinNameView; // 第三方账号昵称

    private TextView qqNameView;

    private TextView weiboNameView;

    // 加载弹框
    private LoadingDialog uploadDialog;

    /**选择图库相关*/
    // 选择图片请求码
    private final int pickPhotoRequestCode = 1;
    // 裁剪图片请求码
    private final int cropRequestCode = 2;
    // http请求参数
    private final JSONObject requestParams = new JSONObject();
    // 相机权限请求码
    private final int permissionRequestCode = 2;
    private final String className = this.getClass().getSimpleName();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ShareSDK is set up here so that the ShareSDK.getPlatform calls in the bind methods find
        // it ready.
        ShareSDK.initSDK(this, false);
        // initViews and initTitleBar look up views with findViewById, so this layout must be in
        // place before they run.
        setContentView(R.layout.activity_user_info);
        super.initActivity();
    }

    /**
     * userInfo4 must be loaded before initViews runs, because initViews reads headImageUrl and
     * thirdUser from it.
     */
    @Override
    public void initUserData() {
        /**初始化用户数据*/
        userInfo4 = UserSession.getUserInfo();
        try {
            // userId and token go into the shared requestParams once. Every later bind, unbind and
            // upload request carries them.
            requestParams.putOpt("userId", userInfo4.optString("userId"));
            requestParams.putOpt("token", userInfo4.optString("token"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // One dialog is made here and reused. onActivityResult shows it when a cropped image comes
        // back, and the upload's result paths close it.
        uploadDialog = new LoadingDialog(this);

    }

    @Override
    public void initViews() {

        /**标题栏相关初始化*/
        findViewById(R.id.id_fa_back).setOnClickListener(this);
        /**上传头像*/
        findViewById(R.id.id_layout_headimg_upload).setOnClickListener(this);
        // Kept in a field so that uploadHeadImage can swap in the new bitmap later.
        headImageView = (ImageView) findViewById(R.id.id_img_headimg);
        // Glide shows the fade_user_headimg drawable until the image at headImageUrl has loaded.
        Glide.with(this).
                load(userInfo4.optString("headImageUrl"))
                .placeholder(R.drawable.fade_user_headimg).into(headImageView);       // load head image

        /**三方账号处理布局初始化---事件*/
        findViewById(R.id.weixin_layout).setOnClickListener(this);
        findViewById(R.id.qq_layout).setOnClickListener(this);
        findViewById(R.id.weibo_layout).setOnClickListener(this);
        /**添加绑定*/
        weixinNameView = (TextView) findViewById(R.id.id_edit_weixin);
        // The name labels also take taps. onClick sends a tap on a label to the same bind method
        // as a tap on its row.
        weixinNameView.setOnClickListener(this);
        qqNameView = (TextView) findViewById(R.id.id_edit_qq);
        qqNameView.setOnClickListener(this);
        weiboNameView = (TextView) findViewById(R.id.id_edit_weibo);
        weiboNameView.setOnClickListener(this);

        // optString returns an empty string when thirdUser is absent. The array then stays empty,
        // and every label keeps its layout text.
        String third = userInfo4.optString("thirdUser");
        JSONArray thirdUsers = new JSONArray();
        if (!TextUtils.isEmpty(third)) {
            try {
                // Malformed text is only logged, so thirdUsers stays the empty array made just
                // above.
                thirdUsers = new JSONArray(third);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (thirdUsers != null) {
            for (int i = 0; i < thirdUsers.length(); i++) {
                JSONObject thirdUser = thirdUsers.optJSONObject(i);
                String openId = thirdUser.optString("openId");
                String nickName = thirdUser.optString("nickName");
                // Matching uses contains, and each prefix sets only its own label. For example,
                // entries wx-abc and qq-123 fill the WeChat and QQ labels and leave the Weibo
                // label as it was.
                if (openId.contains("wb-"))
                    weiboNameView.setText(nickName);
                if (openId.contains("qq-"))
                    qqNameView.setText(nickName);
                if (openId.contains("wx-"))
                    weixinNameView.setText(nickName);
            }
        }
    }


    @Override
    public void initTitleBar() {
        /**标题栏图标相关*/
        IconFontUtil.applyTypeface(this, findViewById(R.id.id_fa_back), "iconfont_pelbevio.ttf");  // 返回
        /**三方账号处理布局初始化----标题栏图标*/
        IconFontUtil.applyTypeface(this, findViewById(R.id.weixin_layout), "iconfont_pelbevio.ttf");  // weixin
        IconFontUtil.applyTypeface(this, findViewById(R.id.qq_layout), "iconfont_pelbevio.ttf");  // qq
        IconFontUtil.applyTypeface(this, findViewById(R.id.weibo_layout), "iconfont_pelbevio.ttf");  // weibo

    }

    /**
     * Each platform's row and its name label share one handler. The handler binds when no linked
     * entry exists and asks to unbind when one does.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();

        switch (id) {
            case R.id.id_fa_back:
                onBackPressed();
                break;
            case R.id.id_layout_headimg_upload:
                /**处理上传头像*/
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    /**6.0以上*/
                    int hasReadPermission = ContextCompat.checkSelfPermission(this,
                            Manifest.permission.READ_EXTERNAL_STORAGE);
                    int hasWritePermission = ContextCompat.checkSelfPermission(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    int hasCameraPermission = ContextCompat.checkSelfPermission(this,
                            Manifest.permission.CAMERA);

                    // Collects only the permissions not yet granted. If only CAMERA is missing,
                    // the request carries that one entry.
                    List<String> permissions = new ArrayList<String>();
                    if (hasReadPermission != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                        permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                    }
                    if (hasWritePermission != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                        permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    }
                    if (hasCameraPermission != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                        permissions.add(Manifest.permission.CAMERA);
                    }

                    if (!permissions.isEmpty() && permissions.size() > 0) {
                        ActivityCompat.requestPermissions(this, permissions.toArray(new String[permissions.size()]), permissionRequestCode);
                    } else {
                        // All three permissions are already granted, so the picker opens at once.
                        // It allows one photo, shows a camera option and enables preview.
                        PhotoPickerIntent intent = new PhotoPickerIntent(this);
                        intent.setPhotoCount(1);
                        intent.setShowCamera(true);
                        intent.setPreviewEnabled(true);
                        startActivityForResult(intent, pickPhotoRequestCode);
                    }

                } else {
                    // 低于6.0
                    PhotoPickerIntent intent = new PhotoPickerIntent(this);
                    intent.setPhotoCount(1);
                    intent.setShowCamera(true);
                    intent.setPreviewEnabled(true);
                    startActivityForResult(intent, pickPhotoRequestCode);

                }
                break;
            // The WeChat row and the WeChat label lead to the same toggle. QQ and Weibo below
            // follow the same pattern.
            case R.id.weixin_layout:
            case R.id.id_edit_weixin:
                bindWechat();
                break;
            case R.id.qq_layout:
            case R.id.id_edit_qq:
                bindQq();
                break;
            case R.id.weibo_layout:
            case R.id.id_edit_weibo:
                bindWeibo();
                break;

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The base class sees the answer first. The local handling then decides whether to open
        // the picker.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        handlePermissionResult(requestCode, grantResults);
    }


    /**
     * Opens the picker only when the request code matches and the first result is granted. When
     * several permissions were requested, only the first entry decides. A denial returns without
     * any message.
     */
    private void handlePermissionResult(int requestCode, int[] grantResults) {
        if (requestCode == permissionRequestCode) {
            if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                PhotoPickerIntent intent = new PhotoPickerIntent(this);
                intent.setPhotoCount(1);
                intent.setShowCamera(true);
                intent.setPreviewEnabled(true);
                startActivityForResult(intent, pickPhotoRequestCode);
            }
        }
    }


    /**
     * 解绑提示
     */
    protected void showUnbindDialog(final JSONObject object, final String args, final Platform patform) {
        // Confirm copies the entry's openId into requestParams, then calls unbindThirdUser with
        // the platform prefix and the ShareSDK platform. Cancel only closes the dialog, so
        // requestParams is left as it was.
        CustomExitDialog.Builder builder = new CustomExitDialog.Builder(
                this);
        builder.setMessage("您是否要解除绑定?\n\n解除后将无法与朋友分享足迹和体验");
        builder.setTitle("提示");
        builder.setPositiveButton("确认",
                new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            String openId = object.optString("openId");
                            // The openId stays in the shared requestParams after this, so later
                            // requests from this screen also carry it.
                            requestParams.putOpt("openId", openId);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        unbindThirdUser(requestParams, args, patform);
                        dialog.dismiss();
                    }
                });
        builder.setNegativeButton("取消",
                new android.content.DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    /**
     * 解绑
     */
    private void unbindThirdUser(final JSONObject mParames, final String args, final Platform patform) {
        // Posts requestParams to the unbind endpoint. Only an exact match on the msg text counts
        // as success. Any other reply changes nothing in local state.
        HttpClient.send("https://api.babycare.example/user/removeThirdUser.jspx", mParames,
                new HttpClient.HttpCallback(this) {
                    @Override
                    public void onResponse(Object data) {
                        // The callback receives the raw data here, casts it to JSONObject and
                        // passes it to onSuccess.
                        this.onSuccess((JSONObject) data);
                    }

                    public void onSuccess(JSONObject t) {
                        if (t.has("msg") &&
                                (t.optString("msg").equals("账号绑定解除"))) {
                            // Also drops the ShareSDK account when that platform still holds a
                            // valid one, so local ShareSDK state matches the server.
                            if (patform.isValid()) {
                                patform.removeAccount();
                            }
                            try {
                                JSONArray array = new JSONArray();
                                // getString throws when thirdUser is missing. Control then jumps
                                // to the catch below, which skips the label reset, the save and
                                // the toast.
                                String third = userInfo4.getString("thirdUser");
                                JSONArray thirdUsers = new JSONArray();
                                if (!TextUtils.isEmpty(third)) {
                                    thirdUsers = new JSONArray(third);
                                }
                                if (thirdUsers.length() > 0) {
                                    for (int i = 0; i < thirdUsers.length(); i++) {
                                        JSONObject thirdUser = thirdUsers.optJSONObject(i);
                                        String openId = thirdUser.getString("openId");
                                        // Keeps every entry whose openId lacks the prefix. With
                                        // args qq- and entries wx-abc and qq-123, only wx-abc is
                                        // kept.
                                        if (!openId.contains(args)) {
                                            array.put(thirdUser);
                                        }
                                    }
                                }
                                if (args.contains("wb-"))
                                    weiboNameView.setText("未绑定");
                                if (args.contains("qq-"))
                                    qqNameView.setText("未绑定");
                                if (args.contains("wx-"))
                                    weixinNameView.setText("未绑定");
                                // thirdUser becomes the filtered JSONArray and the record is
                                // saved. The bind methods then find no entry for this prefix, so
                                // the next tap binds instead of offering to unbind.
                                userInfo4 = userInfo4.putOpt("thirdUser", array);
                                UserSession.saveUserInfoUnchecked(userInfo4);
                                Toast.makeText(getApplicationContext(), "账号解除成功", Toast.LENGTH_SHORT).show();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void handleError(Request request, JSONObject error) {
                        super.handleError(request, error);
                    }

                    @Override
                    public void onError(Request request, Exception e) {
                        // A transport failure is logged and shows a generic busy toast. userInfo4
                        // and the labels are left untouched.
                        e.printStackTrace();
                        Toast.makeText(getApplicationContext(), "服务器繁忙!", Toast.LENGTH_LONG)
                                .show();
                    }
                });
    }


    /**
     * 绑定第三方账号
     */
    private void bindThirdUser(final JSONObject mParames, final String args, final Platform patform) {
        // Posts requestParams, which now holds a third object, to the bind endpoint. On the exact
        // success msg it sets the label and appends the new entry to thirdUser. On an error key it
        // shows the server's error text.
        HttpClient.send("https://api.babycare.example/user/thirdUser.jspx", mParames,
                new HttpClient.HttpCallback(this) {
                    @Override
                    public void onResponse(Object data) {
                        this.onSuccess((JSONObject) data);
                    }

                    public void onSuccess(JSONObject t) {
                        if (t != null) {
                            if (t.has("msg") && t.optString("msg").equals("账号绑定成功")) {
                                Toast.makeText(getApplicationContext(), "账号绑定成功", Toast.LENGTH_SHORT)
                                        .show();
                                // in UI set nick name
                                String nickName = null;
                                try {
                                    // The nickname comes back from the third object that the
                                    // platform callback put into requestParams. If that object is
                                    // missing, nickName stays null.
                                    nickName = mParames.getJSONObject("third").optString
                                            ("nickName");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                // args is compared for equality here, unlike the contains checks
                                // elsewhere. The three callers pass exactly wx-, qq- or wb-.
                                if ("wx-".equals(args))
                                    weixinNameView.setText(nickName);
                                else if ("qq-".equals(args))
                                    qqNameView.setText(nickName);
                                else if ("wb-".equals(args))
                                    weiboNameView.setText(nickName);

                                try {

                                    JSONArray array = new JSONArray();
                                    String third = userInfo4.optString("thirdUser");
                                    JSONArray thirdUsers = new JSONArray();
                                    if (!TextUtils.isEmpty(third)) {
                                        thirdUsers = new JSONArray(third);
                                    }
                                    if (thirdUsers.length() > 0) {
                                        for (int i = 0; i < thirdUsers.length(); i++) {
                                            JSONObject thirdUser = thirdUsers.optJSONObject(i);
                                            // Existing entries are copied into a fresh array
                                            // before the new one is added, because the stored
                                            // value may be text rather than a JSONArray.
                                            array.put(thirdUser);
                                        }
                                    }
                                    // add binding third users
                                    array.put(mParames.optJSONObject("third"));
                                    userInfo4 = userInfo4.putOpt("thirdUser", array);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                                // The record is saved even when rebuilding thirdUser failed. In
                                // that case it keeps its old list, while the label already shows
                                // the new nickname.
                                UserSession.saveUserInfoUnchecked(userInfo4);
                            } else if (t.has("error")) {
                                Toast.makeText(getApplicationContext(),
                                        t.optString("error"),
                                        Toast.LENGTH_SHORT).show();
                            }

                        }
                    }

                    @Override
                    public void handleError(Request request, JSONObject error) {
                        super.handleError(request, error);
                    }

                    @Override
                    public void onError(Request request, Exception e) {
                        // Same handling as the unbind failure: logged, busy toast, no local
                        // change.
                        e.printStackTrace();
                        Toast.makeText(getApplicationContext(), "服务器繁忙!", Toast.LENGTH_LONG)
                                .show();
                    }
                });
    }


    /**
     * 绑定微博
     */
    private void bindWeibo() {
        // Works as a toggle. An existing wb- entry opens the unbind dialog and returns. Otherwise
        // ShareSDK fetches the user's profile and passes the result to the listener set below.
        final Platform weibo = ShareSDK.getPlatform(this, SinaWeibo.NAME);
        /**处理取消绑定*/
        try {
            // A missing thirdUser key throws here and falls through to binding. A missing openId
            // in any entry also throws, which ends the scan early and starts a bind.
            String third = userInfo4.getString("thirdUser");
            JSONArray thirdUsers = new JSONArray();
            if (!TextUtils.isEmpty(third)) {
                thirdUsers = new JSONArray(third);
            }
            if (thirdUsers.length() > 0) {
                for (int i = 0; i < thirdUsers.length(); i++) {
                    JSONObject obj = thirdUsers.getJSONObject(i);
                    if (obj.getString("openId").contains("wb-")) {
                        showUnbindDialog(obj, "wb-", weibo);
                        return;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }


        weibo.setPlatformActionListener(new PlatformActionListener() {
            @Override
            public void onComplete(Platform platform, int i, HashMap<String, Object> _hashMap) {
                JSONObject thirdUserInfo = null;
                try {
                    thirdUserInfo = new JSONObject();
                    // Weibo's idstr fills both uniqueId and openId, each with the wb- prefix. The
                    // nickname comes from screen_name.
                    thirdUserInfo.put("uniqueId", "wb-" + _hashMap.get("idstr").toString());
                    thirdUserInfo.put("openId", "wb-" + _hashMap.get("idstr").toString());
                    thirdUserInfo.put("nickName", _hashMap.get("screen_name").toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (thirdUserInfo != null) {
                    try {
                        // put replaces any third object left in requestParams by an earlier bind
                        // attempt.
                        requestParams.put("third", thirdUserInfo);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    bindThirdUser(requestParams, "wb-", weibo);
                }
            }

            @Override
            public void onError(Platform platform, int i, Throwable throwable) {
                // Drops the platform's stored account, then posts what=1. messageHandler turns
                // that into the no-network toast.
                platform.removeAccount();
                messageHandler.sendMessage(Message
                        .obtain(messageHandler, 1));
            }

            @Override
            public void onCancel(Platform platform, int i) {
                // Cancelling drops the stored account and shows nothing.
                platform.removeAccount();
            }
        });
        //获取用户资料
        weibo.showUser(null);
    }

    /**
     * 绑定Qq账号
     */
    private void bindQq() {
        // Same toggle as bindWeibo, matched on the qq- prefix.
        final Platform qq = ShareSDK.getPlatform(this, QQ.NAME);
        try {
            // As in bindWeibo, a missing thirdUser key or openId ends the scan and starts a bind.
            String third = userInfo4.getString("thirdUser");
            JSONArray thirdUsers = new JSONArray();
            if (!TextUtils.isEmpty(third)) {
                thirdUsers = new JSONArray(third);
            }
            if (thirdUsers.length() > 0) {
                for (int i = 0; i < thirdUsers.length(); i++) {
                    JSONObject obj = thirdUsers.getJSONObject(i);
                    if (obj.getString("openId").contains("qq-")) {
                        showUnbindDialog(obj, "qq-", qq);
                        return;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        qq.setPlatformActionListener(new PlatformActionListener() {
            @Override
            public void onComplete(Platform platform, int i, HashMap<String, Object> _hashMap) {
                // Only a profile map containing figureurl is used. Without it, onComplete returns
                // silently and no bind request is sent.
                if (_hashMap.containsKey("figureurl")) {
                    JSONObject thirdUserInfo = null;
                    try {
                        thirdUserInfo = new JSONObject();
                        // QQ ids come from the platform's stored user id, not from the profile
                        // map, so uniqueId and openId are equal.
                        thirdUserInfo.put("uniqueId", "qq-" + platform.getDb().getUserId());
                        thirdUserInfo.put("openId", "qq-" + platform.getDb().getUserId());
                        thirdUserInfo.put("nickName", _hashMap.get("nickname").toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (thirdUserInfo != null) {
                        try {
                            requestParams.put("third", thirdUserInfo);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        bindThirdUser(requestParams, "qq-", qq);

                    }

                }
            }

            @Override
            public void onError(Platform platform, int i, Throwable throwable) {
                // Same failure handling as Weibo: the account is dropped and the no-network toast
                // is posted.
                platform.removeAccount();
                messageHandler.sendMessage(Message
                        .obtain(messageHandler, 1));
            }

            @Override
            public void onCancel(Platform platform, int i) {
                platform.removeAccount();
            }
        });
        //获取用户资料
        qq.showUser(null);

    }

    /**
     * 绑定微信账号
     */
    private void bindWechat() {
        // Same toggle as bindWeibo, matched on the wx- prefix.
        final Platform wechat = ShareSDK.getPlatform(this, Wechat.NAME);
        try {
            String third = userInfo4.getString("thirdUser");
            JSONArray thirdUsers = new JSONArray();
            if (!TextUtils.isEmpty(third)) {
                thirdUsers = new JSONArray(third);
            }
            if (thirdUsers.length() > 0) {
                for (int i = 0; i < thirdUsers.length(); i++) {
                    JSONObject obj = thirdUsers.getJSONObject(i);
                    if (obj.getString("openId").contains("wx-")) {
                        showUnbindDialog(obj, "wx-", wechat);
                        return;
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        wechat.setPlatformActionListener(new PlatformActionListener() {
            @Override
            public void onComplete(Platform platform, int i, HashMap<String, Object> _hashMap) {
                JSONObject thirdUserInfo = null;
                try {
                    thirdUserInfo = new JSONObject();
                    // Here uniqueId takes unionid while openId takes openid, so the two values can
                    // differ. This screen matches on the wx- prefix of openId.
                    thirdUserInfo.put("uniqueId", "wx-" + _hashMap.get("unionid").toString());
                    thirdUserInfo.put("openId", "wx-" + _hashMap.get("openid").toString());
                    thirdUserInfo.put("nickName", _hashMap.get("nickname").toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (thirdUserInfo != null) {
                    try {
                        requestParams.put("third", thirdUserInfo);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    bindThirdUser(requestParams, "wx-", wechat);
                }
            }

            @Override
            public void onError(Platform platform, int i, Throwable throwable) {
                platform.removeAccount();
                // A missing WeChat client posts what=0, which shows the qqSinaWeboException
                // string. Any other failure posts what=1 for the no-network toast.
                if (throwable instanceof WechatClientNotExistException) {
                    // 手机端未安装微信
                    messageHandler.sendMessage(Message
                            .obtain(messageHandler, 0));
                } else {
                    messageHandler.sendMessage(Message
                            .obtain(messageHandler, 1));
                }

            }

            @Override
            public void onCancel(Platform platform, int i) {
                // Cancelling drops the stored account and shows nothing.
                platform.removeAccount();
            }
        });
        //获取用户资料
        wechat.showUser(null);


    }


    /**
     * 上传头像
     *
     * @param headImagePath 头像路径
     */
    private void uploadHeadImage(final String headImagePath) {
        try {
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            // The pixel budget is the screen area. On a 1080 by 1920 display, compress receives
            // 2,073,600.
            int maxNumOfPixels = displayMetrics.widthPixels * displayMetrics.heightPixels;
            String imageStr = BitmapCompressor.compress(headImagePath, maxNumOfPixels);

            // An empty result ends the flow: a toast is shown and the dialog opened in
            // onActivityResult is closed.
            if (TextUtils.isEmpty(imageStr)) {
                Toast.makeText(getApplicationContext(), "图片分辨率太低！", Toast.LENGTH_SHORT)
                        .show();
                uploadDialog.dismiss();
                return;
            }
            // The image string joins userId and token in the shared requestParams under the base64
            // key.
            requestParams.putOpt("base64", imageStr);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Sent even when putting base64 failed, because that catch only logs.
        HttpClient.send("https://api.babycare.example/user/headImg.jspx", requestParams, new HttpClient
                .HttpCallback(this) {
            @Override
            public void onResponse(Object data) {
                this.onSuccess((JSONObject) data);

            }

            public void onSuccess(JSONObject t) {
                if (t != null) {
                    // A msg key means success. Its text is shown, headImageUrl is set to
                    // newHeadImg, and the record is saved.
                    if (t.has("msg")) {
                        uploadDialog.dismiss();
                        Toast.makeText(getApplicationContext(), t.optString("msg"),
                                Toast.LENGTH_SHORT)
                                .show();
                        try {
                            userInfo4.putOpt("headImageUrl", t.optString("newHeadImg"));
                            UserSession.saveUserInfoUnchecked(userInfo4);
                            // The new head image is shown from the local cropped file rather than
                            // fetched from the returned URL.
                            Bitmap bitmap = BitmapFactory.decodeFile(headImagePath);
                            headImageView.setImageBitmap(bitmap);
                            uploadDialog.dismiss();
                            //更新userInfo
                            Intent intent = new Intent("UPDATE_USER");
                            sendBroadcast(intent);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else if (t.has("error")) {
                        // An error reply closes the dialog and shows the server's error text.
                        // headImageUrl stays as it was.
                        uploadDialog.dismiss();
                        Toast.makeText(getApplicationContext(), t.optString("error"),
                                Toast.LENGTH_SHORT).show();
                    }

                }
            }

            @Override
            public void handleError(Request request, JSONObject error) {
                super.handleError(request, error);
            }

            @Override
            public void onError(Request request, Exception e) {
                e.printStackTrace();
                // A transport failure also closes the dialog before showing the busy toast.
                uploadDialog.dismiss();
                Toast.makeText(getApplicationContext(), "服务器繁忙！", Toast.LENGTH_SHORT)
                        .show();
            }
        });
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results do nothing, so the flow stops at that step.
        if (resultCode == Activity.RESULT_OK) {
            // The picker result feeds cropHeadImage. The crop result then reaches the branch below
            // under cropRequestCode.
            if (requestCode == pickPhotoRequestCode && data != null) {
                List<String> photos = data.getStringArrayListExtra("SELECTED_PHOTOS");
                // The picker was set to one photo, so only the first path is used.
                cropHeadImage(photos.get(0));
            }

            if (requestCode == cropRequestCode && data != null) {
                // The dialog is shown before uploading. uploadHeadImage closes it on an empty
                // image and on its reply paths.
                uploadDialog.show();
                String imagePath = data.getStringExtra("cropped_path");
                uploadHeadImage(imagePath);
            }
        }


    }

    /**
     * Starts CropHeadImageActivity with the chosen path under headimag_path. Its result comes back
     * to onActivityResult. An empty path shows a toast and ends the flow.
     */
    private void cropHeadImage(String imagPath) {
        if (!TextUtils.isEmpty(imagPath)) {
            Intent intent = new Intent(getApplicationContext(), CropHeadImageActivity.class);
            intent.putExtra("headimag_path", imagPath);
            startActivityForResult(intent, cropRequestCode);
        } else {
            Toast.makeText(this, R.string.user_head_image_path_null, Toast.LENGTH_SHORT)
                    .show();
        }
    }


    /**
     * Built on the thread that creates the activity, so toasts posted from ShareSDK listener
     * callbacks run there. Codes 1 and 2 both show noNetwork, 4 shows dataParseException, 0 shows
     * qqSinaWeboException, and any other code is ignored.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    Toast.makeText(getApplicationContext(), R.string.noNetwork, Toast.LENGTH_SHORT)
                            .show();
                    break;
                case 2:
                    Toast.makeText(getApplicationContext(), R.string.noNetwork, Toast.LENGTH_SHORT)
                            .show();
                    break;
                case 4:
                    Toast.makeText(getApplicationContext(), R.string.dataParseException, Toast
                            .LENGTH_SHORT)
                            .show();
                    break;
                case 0:
                    Toast.makeText(getApplicationContext(), R.string.qqSinaWeboException, Toast
                            .LENGTH_SHORT).show();
                    break;
            }
        }
    };


    @Override
    protected void onDestroy() {
        // Adds nothing beyond the base class.
        super.onDestroy();
    }
}
