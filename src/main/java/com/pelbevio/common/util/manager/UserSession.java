/*
 * Keeps the logged-in user as one JSON string in the app's global preferences, and offers its
 * fields, per-user table names and logout. init must run first with the application context,
 * because every read and write goes through the preferences helper it fetches. A second, in-memory
 * JSON object is filled by loadThirdParams from a Base64 field of the stored user, and backs the
 * configuration getters. logout clears the stored user and ends the process.
 */
package com.pelbevio.common.util.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.pelbevio.common.base.MyApplication;
import com.pelbevio.common.util.Base64Codec;
import com.pelbevio.common.util.PrefsHelper;
import com.pelbevio.login.LoginActivity;

import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

public class UserSession {

    private static Context appContext;

    private static PrefsHelper prefs;

    /**
     * The context must be the MyApplication instance, because refreshPrefs casts it to that type.
     */
    public static void init(Context context) {
        appContext = context;
        refreshPrefs();
    }

    protected static void refreshPrefs() {
        if (appContext != null) {
            prefs = ((MyApplication) appContext).getGlobalCache();
        }
    }

    /**
     * Returns false when the user or the preferences are missing; otherwise it returns the result
     * of put, which stores the JSON as a string.
     */
    public static boolean saveUserInfo(JSONObject userInfo) {
        if (userInfo == null || prefs == null) return false;
        if (userInfo != null) {
            return prefs.put("userInfo", userInfo);
        }
        return false;
    }

    /**
     * Holds the decoded third-party parameters, not the user record. It stays null until
     * loadThirdParams parses them successfully.
     */
    private static JSONObject userInfo;

    /**
     * Needs a stored user, because the getUserInfo result is used without a null check. A missing
     * "thirdParam" decodes from an empty string. If parsing fails, the previous value is kept.
     */
    public static void loadThirdParams() {
        String temp = getUserInfo().optString("thirdParam");
        String json = new String(Base64Codec.decode(temp), Charset.defaultCharset());
        try {
            userInfo = new JSONObject(json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * This getter and the ones below it return null when the parameters are not loaded, the key is
     * absent or the value is empty.
     */
    public static String getWechatAppId() {
        if (userInfo != null && userInfo.has("Wechat_appId")) {
            String temp = userInfo.optString("Wechat_appId");
            if (!TextUtils.isEmpty(temp)) {
                return temp;
            }
        }
        return null;
    }

    public static String getMchId() {
        if (userInfo != null && userInfo.has("MCH_ID")) {
            String temp = userInfo.optString("MCH_ID");
            if (!TextUtils.isEmpty(temp)) {
                return temp;
            }
        }
        return null;
    }

    public static String getMchApiKey() {
        if (userInfo != null && userInfo.has("MCH_apiKey")) {
            String temp = userInfo.optString("MCH_apiKey");
            if (!TextUtils.isEmpty(temp)) {
                return temp;
            }
        }
        return null;
    }

    public static String getZhiFuBaoAppId() {
        if (userInfo != null && userInfo.has("ZhiFuBao_appId")) {
            String temp = userInfo.optString("ZhiFuBao_appId");
            if (!TextUtils.isEmpty(temp)) {
                return temp;
            }
        }
        return null;
    }

    public static String getRsaPrivateKey() {
        if (userInfo != null && userInfo.has("RSA_PRIVATE")) {
            String temp = userInfo.optString("RSA_PRIVATE");
            if (!TextUtils.isEmpty(temp)) {
                return temp;
            }
        }
        return null;
    }

    public static String getOssBucketName() {
        if (userInfo != null && userInfo.has("OSS_BUCKET_NAME")) {
            String temp = userInfo.optString("OSS_BUCKET_NAME");
            if (!TextUtils.isEmpty(temp)) {
                return temp;
            }
        }
        return null;
    }

    public static String getOssEndpoint() {
        if (userInfo != null && userInfo.has("OSS_ENDPOINT")) {
            String temp = userInfo.optString("OSS_ENDPOINT");
            if (!TextUtils.isEmpty(temp)) {
                return temp;
            }
        }
        return null;
    }

    public static String getOssAccessId() {
        if (userInfo != null && userInfo.has("OSS_ACCESS_ID")) {
            String temp = userInfo.optString("OSS_ACCESS_ID");
            if (!TextUtils.isEmpty(temp)) {
                return temp;
            }
        }
        return null;
    }

    public static String getOssAccessKey() {
        if (userInfo != null && userInfo.has("OSS_ACCESS_KEY")) {
            String temp = userInfo.optString("OSS_ACCESS_KEY");
            if (!TextUtils.isEmpty(temp)) {
                return temp;
            }
        }
        return null;
    }

    /**
     * Parses the stored text again on every call, so a saved change shows at once. Returns null
     * when nothing is stored or the text is not valid JSON. Needs init to have run.
     */
    public static JSONObject getUserInfo() {
        JSONObject userInfo = null;
        String userInfoStr = prefs.getString("userInfo");
        if (!TextUtils.isEmpty(userInfoStr)) {
            try {
                userInfo = new JSONObject(userInfoStr);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return userInfo;
    }

    //存储用户登录信息，不检查参数
    public static boolean saveUserInfoUnchecked(JSONObject userInfo) {
        // Unlike saveUserInfo, a null user is passed through. PrefsHelper.put then only removes
        // the key, so saving null clears the stored user.
        if (prefs != null) {
            return prefs.put("userInfo", userInfo);
        }
        return false;
    }

    /**
     * 获取昵称
     *
     * @return 昵称如果没登录，则返回null
     */
    public static String getNickName() {
        JSONObject userInfo = getUserInfo();
        String nickName = null;
        if (userInfo != null) {
            // A logged-in user with no nickName gives an empty string, while a logged-out one
            // gives null.
            nickName = userInfo.optString("nickName");
        }
        return nickName;
    }

    /**
     * 获取当前用户的聊天消息表名
     */
    public static String getChatMessageTable() {
        // With user id "42" this gives "chatmessage_tb_42". Without a user it gives the shared
        // legacy name. The naming matches AppDatabaseHelper's migration, so tables it renamed are
        // found here.
        StringBuffer currentUserChatMessageTable = new StringBuffer("chatmessage_tb");
        String userId = getUserId();
        if (!TextUtils.isEmpty(userId)) {
            currentUserChatMessageTable.append("_");
            currentUserChatMessageTable.append(userId);
            return currentUserChatMessageTable.toString();
        }
        return "chatmessage_tb";
    }

    public static String getMessageReceiveLogTable() {
        // Uses the same per-user suffix rule as the chat message table.
        StringBuffer currentUserChatMessageTable = new StringBuffer("messageReceiveLog_tb");
        String userId = getUserId();
        if (!TextUtils.isEmpty(userId)) {
            currentUserChatMessageTable.append("_");
            currentUserChatMessageTable.append(userId);
            return currentUserChatMessageTable.toString();
        }
        return "messageReceiveLog_tb";
    }

    public static String getReadNoticeLogTable() {
        // Uses the same per-user suffix rule as the chat message table.
        StringBuffer currentUserReadNoticeLogTable = new StringBuffer("readnoticelog_tb");
        String userId = getUserId();
        if (!TextUtils.isEmpty(userId)) {
            currentUserReadNoticeLogTable.append("_");
            currentUserReadNoticeLogTable.append(userId);
            return currentUserReadNoticeLogTable.toString();
        }
        return "readnoticelog_tb";
    }

    /**
     * 获取用户id
     *
     * @return 用户id 如果没登录则返回null
     */
    public static String getUserId() {
        String userId = null;
        JSONObject userInfo = getUserInfo();
        if (userInfo != null) {
            // optString gives an empty string when the stored user has no userId, so callers check
            // with TextUtils.isEmpty to cover both that case and null.
            userId = userInfo.optString("userId");
        }
        return userId;
    }

    /**
     * 退出登录
     *
     * @param context      上下文
     * @param killAllTasks 是否要把之前的activity全部杀掉
     */
    public static void logout(Context context, boolean killAllTasks) {
        // Removal returns false when no user is stored. The database branch is then skipped, and
        // an Activity context is sent to the login screen.
        boolean result = prefs.remove("userInfo");
        if (result && killAllTasks) {//退出登录，清空本地用户数据库信息
            // Only the shared legacy chat table is dropped; the per-user tables remain. The helper
            // is closed afterwards.
            AppDatabaseHelper.getInstance().getWritableDatabase()
                    .execSQL("DROP TABLE IF EXISTS  chatmessage_tb");
            AppDatabaseHelper.getInstance().close();
            // The exit broadcast is sent only from an Activity context. For other contexts this
            // branch does nothing before the process is killed.
            if (context instanceof Activity) {
                Intent intent = new Intent("ACTION_EXIT_APP");
                context.sendBroadcast(intent);
            }
        } else if (context instanceof Activity) {
            Intent intent = new Intent(context, LoginActivity.class);
            context.startActivity(intent);
            ((Activity) context).finish();
        }

        // Runs on every path, so no code after logout ever executes. The broadcast and activity
        // start must be sent before this line.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

}
