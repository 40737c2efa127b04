package stub;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The backend stand-in's account paths: register, SMS login, passwords, third-party login and binding.
 * A user record may carry "devices" (the IMEIs it knows: a login from another one answers -6 until an SMS
 * code confirms it) and may lack "passwd" (never set: a login answers -7); "thirdUser" lists the bound
 * third-party accounts {uniqueId, openId, nickName}.
 */
final class Accounts {
    private Accounts() {
    }

    static void register(Backend backend) {
        backend.on("/user/reg.jspx", (req, exchange) -> register(backend, req));
        backend.on("/user/validate.jspx", (req, exchange) -> validate(backend, req));
        backend.on("/user/updatePasswd.jspx", (req, exchange) -> setPassword(backend, req, true));
        backend.on("/user/passwdInit.jspx", (req, exchange) -> setPassword(backend, req, false));
        backend.on("/user/thirdLogin.jspx", (req, exchange) -> thirdLogin(backend, req));
        backend.on("/user/thirdBindPhone.jspx", (req, exchange) -> thirdBindPhone(backend, req));
    }

    /** A login of a user whose password was never set: set it first (LoginActivity opens PasswordInitLoginActivity). */
    static JSONObject passwordNotSet() {
        return Backend.error("首次登录，请设置密码", -7);
    }

    /** A login from a device the user does not know: -6 with the phone, for an SMS code; null if the device is known. */
    static JSONObject unknownDevice(JSONObject user, JSONObject req) throws JSONException {
        JSONArray devices = user.optJSONArray("devices");
        if (devices == null) return null; // a record from before devices were kept
        String imei = req.optString("IMEI");
        for (int i = 0; i < devices.length(); i++) {
            if (devices.getString(i).equals(imei)) return null;
        }
        return Backend.error("新设备登录，请用短信验证码验证", -6).put("phone", user.getString("phone"));
    }

    private static JSONObject wrongCode() {
        return Backend.error("验证码错误", -1);
    }

    /** Checks the code sent to the phone and uses it up; null if it matches, else the error. */
    private static JSONObject checkCode(Backend backend, String phone, String code) {
        if (!backend.smsCodeMatches(phone, code)) return wrongCode();
        backend.smsCodes.remove(phone);
        return null;
    }

    private static void addDevice(JSONObject user, String imei) throws JSONException {
        if (imei.isEmpty() || unknownDevice(user, new JSONObject().put("IMEI", imei)) == null) return;
        user.getJSONArray("devices").put(imei);
    }

    /** Binds the third-party account to the user unless already bound. */
    private static void bindThird(JSONObject user, JSONObject third) throws JSONException {
        if (third == null || thirdOwner(user, third.optString("uniqueId"))) return;
        if (!user.has("thirdUser")) user.put("thirdUser", new JSONArray());
        user.getJSONArray("thirdUser").put(new JSONObject().put("uniqueId", third.optString("uniqueId"))
                .put("openId", third.optString("openId")).put("nickName", third.optString("nickName")));
    }

    private static boolean thirdOwner(JSONObject user, String uniqueId) {
        JSONArray thirds = user.optJSONArray("thirdUser");
        for (int i = 0; thirds != null && i < thirds.length(); i++) {
            JSONObject t = thirds.optJSONObject(i);
            if (t != null && !uniqueId.isEmpty() && uniqueId.equals(t.optString("uniqueId"))) return true;
        }
        return false;
    }

    /** /user/reg.jspx: a new account for an unregistered phone with the code sent to it (and a third-party account, if given). */
    static JSONObject register(Backend backend, JSONObject req) throws JSONException {
        String phone = req.optString("phone");
        if (phone.isEmpty() || req.optString("passwd").isEmpty()) return Backend.error("请输入手机号和密码", -1);
        if (backend.users.containsKey(phone)) return Backend.error("该手机号已注册", -1);
        JSONObject refused = checkCode(backend, phone, req.optString("smsCode"));
        if (refused != null) return refused;
        int userId = 1000;
        for (JSONObject u : backend.users.values()) userId = Math.max(userId, u.optInt("userId"));
        JSONObject third = req.optJSONObject("third");
        JSONObject user = new JSONObject().put("userId", userId + 1).put("phone", phone)
                .put("passwd", req.getString("passwd")).put("role", 1)
                .put("nickName", req.optString("nickName")).put("childName", req.optString("childName"))
                .put("sex", req.optString("sex")).put("relation", req.optString("relation"))
                .put("birthday", req.optString("birthday")).put("city", "")
                .put("headImageUrl", third == null ? "" : third.optString("headImg"))
                .put("thirdUser", new JSONArray()).put("devices", new JSONArray());
        addDevice(user, req.optString("IMEI"));
        bindThird(user, third);
        backend.users.put(phone, user);
        backend.log("registered " + phone + " as user " + user.getInt("userId"));
        return backend.loggedIn(user);
    }

    /** /user/validate.jspx: log in with the code sent to the phone; the device (and a third-party account, if given) become known. */
    static JSONObject validate(Backend backend, JSONObject req) throws JSONException {
        String phone = req.optString("phone");
        JSONObject user = backend.users.get(phone);
        if (user == null) return Backend.error("该手机号未注册", -1);
        JSONObject refused = checkCode(backend, phone, req.optString("smsCode"));
        if (refused != null) return refused;
        addDevice(user, req.optString("IMEI"));
        bindThird(user, req.optJSONObject("third"));
        return backend.loggedIn(user);
    }

    /**
     * Sets the password with the code sent to the phone: /user/updatePasswd.jspx (first login, answers the
     * logged-in record) and /user/passwdInit.jspx (forgotten or changed password, answers a message).
     */
    static JSONObject setPassword(Backend backend, JSONObject req, boolean logIn) throws JSONException {
        String phone = req.optString("phone");
        JSONObject user = backend.users.get(phone);
        if (user == null) return Backend.error("该手机号未注册", -1);
        if (req.optString("newPasswd").isEmpty()) return Backend.error("请输入新密码", -1);
        JSONObject refused = checkCode(backend, phone, req.optString("smsCode"));
        if (refused != null) return refused;
        user.put("passwd", req.getString("newPasswd"));
        return logIn ? backend.loggedIn(user) : new JSONObject().put("status", 0).put("msg", "密码设置成功");
    }

    /** /user/thirdLogin.jspx: the user the third-party account is bound to, or -4 (bind a phone first). */
    static JSONObject thirdLogin(Backend backend, JSONObject req) throws JSONException {
        String uniqueId = req.optString("uniqueId");
        for (JSONObject user : backend.users.values()) {
            if (thirdOwner(user, uniqueId)) {
                JSONObject unknown = unknownDevice(user, req);
                return unknown != null ? unknown : backend.loggedIn(user);
            }
        }
        return Backend.error("该账号未绑定手机号", -4);
    }

    /** /user/thirdBindPhone.jspx: binds the third-party account to an existing phone and password, then logs in. */
    static JSONObject thirdBindPhone(Backend backend, JSONObject req) throws JSONException {
        JSONObject user = backend.users.get(req.optString("phone"));
        if (user == null || !user.has("passwd") || !user.getString("passwd").equals(req.optString("passwd"))) {
            return Backend.error("手机号或密码错误", -1);
        }
        JSONObject third = req.optJSONObject("third");
        if (third == null) return Backend.error("缺少第三方账号", -1);
        JSONObject unknown = unknownDevice(user, req);
        if (unknown != null) return unknown;
        bindThird(user, third);
        return backend.loggedIn(user).put("msg", "绑定成功");
    }
}
