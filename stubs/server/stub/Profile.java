package stub;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The backend's paths of the "me" tab: the signed-in user's profile (sex, relation, birthday, city, nickname,
 * child's name, phone, head image, third-party accounts), feedback, the about page, the family members a user
 * invited, and the upgrade package. Each change is written into the user's record, which the next reply
 * (login, getUserInfo) carries. Head images go to the object storage stand-in, which serves them.
 */
final class Profile {
    /** The bytes served as the upgrade package. */
    static final byte[] APK = apk();

    private final Backend backend;
    /** The feedback received, in order. */
    final List<JSONObject> suggestions = new ArrayList<>();
    private int headImages;

    private Profile(Backend backend) {
        this.backend = backend;
    }

    static void register(Backend backend) {
        Profile p = new Profile(backend);
        backend.onUser("/user/sex.jspx", (user, req) -> p.set(user, "sex", req.optString("sex"), "性别修改成功"));
        backend.onUser("/user/relation.jspx", (user, req) -> p.set(user, "relation", req.optString("relation"), "关系修改成功"));
        backend.onUser("/user/birthday.jspx", (user, req) -> p.birthday(user, req.optString("birthday")));
        backend.onUser("/user/city.jspx", (user, req) -> p.set(user, "city", req.optString("city"), "城市修改成功"));
        backend.onUser("/user/nickName.jspx", (user, req) -> p.nickName(user, req.optString("nickName").trim()));
        backend.onUser("/user/childName.jspx", (user, req) -> p.set(user, "childName", req.optString("childName").trim(), "宝贝昵称修改成功"));
        backend.onUser("/user/phone.jspx", (user, req) -> p.phone(user, req.optString("phone"), req.optString("smsCode")));
        backend.onUser("/user/headImg.jspx", (user, req) -> p.headImg(user, req.optString("base64")));
        backend.onUser("/user/thirdUser.jspx", (user, req) -> p.bindThird(user, req.optJSONObject("third")));
        backend.onUser("/user/removeThirdUser.jspx", (user, req) -> p.unbindThird(user, req.optString("openId")));
        backend.onUser("/user/suggest.jspx", (user, req) -> p.suggest(user, req));
        backend.onUser("/user/invitedFamilyList.jspx", (user, req) -> p.invitedFamilyList(user));
        backend.onUser("/user/getUserInfo.jspx", (user, req) -> p.userInfo(req.optInt("generalUserId", -1), user));
        backend.onUser("/user/inviteFamily.jspx", (user, req) -> p.inviteFamily(user, req));
        backend.on("/aboutUs.jspx", (req, exchange) -> aboutPage(exchange.getRequestURI().getQuery()));
        backend.on("/download/app.apk", (req, exchange) -> APK);
    }

    /** Sets one field of the user's record; an empty value is refused. The reply echoes the stored value. */
    JSONObject set(JSONObject user, String key, String value, String msg) throws JSONException {
        if (value.isEmpty()) return Backend.error("内容不能为空", -1);
        if (key.equals("sex") && !(value.equals("男") || value.equals("女") || value.equals("未知"))) {
            return Backend.error("性别不正确", -1);
        }
        user.put(key, value);
        return new JSONObject().put("status", 0).put("msg", msg).put(key, value);
    }

    JSONObject birthday(JSONObject user, String birthday) throws JSONException {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        format.setLenient(false);
        try {
            format.parse(birthday);
        } catch (ParseException e) {
            return Backend.error("生日格式不正确", -1);
        }
        return set(user, "birthday", birthday, "生日修改成功");
    }

    JSONObject nickName(JSONObject user, String nickName) throws JSONException {
        if (nickName.isEmpty()) return Backend.error("昵称不能为空", -1);
        user.put("nickName", nickName);
        return new JSONObject().put("status", 0).put("msg", "昵称修改成功").put("newNickName", nickName);
    }

    /** Binds a new phone: the code must be the one last sent to it, and no other user may have it. */
    JSONObject phone(JSONObject user, String phone, String smsCode) throws JSONException {
        if (phone.isEmpty()) return Backend.error("请输入手机号", -1);
        if (!backend.smsCodeMatches(phone, smsCode)) return Backend.error("验证码错误", -1);
        JSONObject other = backend.users.get(phone);
        if (other != null && other != user) return Backend.error("该手机号已被其他账号绑定", -1);
        backend.users.remove(user.getString("phone"));
        user.put("phone", phone);
        backend.users.put(phone, user);
        backend.smsCodes.remove(phone);
        return new JSONObject().put("status", 0).put("msg", "手机号修改成功").put("newPhone", phone);
    }

    /** Stores the Base64 image in the object storage and the URL it is served at as the user's head image. */
    JSONObject headImg(JSONObject user, String base64) throws JSONException {
        byte[] image;
        try {
            image = Base64.getMimeDecoder().decode(base64);
        } catch (IllegalArgumentException e) {
            image = new byte[0];
        }
        if (image.length == 0) return Backend.error("请选择头像图片", -1);
        String key = "head/" + user.getInt("userId") + "-" + (++headImages) + ".jpg";
        Storage.running().put(Storage.DEFAULT_BUCKET, key, image, "image/jpeg");
        String url = "http://" + Storage.ENDPOINT_HOST + ":" + Storage.PORT + "/" + Storage.DEFAULT_BUCKET + "/" + key;
        user.put("headImageUrl", url);
        return new JSONObject().put("status", 0).put("msg", "头像上传成功").put("newHeadImg", url);
    }

    JSONObject bindThird(JSONObject user, JSONObject third) throws JSONException {
        String openId = third == null ? "" : third.optString("openId");
        if (openId.isEmpty()) return Backend.error("第三方账号信息不全", -1);
        for (JSONObject u : backend.users.values()) {
            if (indexOfThird(u, openId) >= 0) return Backend.error("该第三方账号已绑定其他账号", -1);
        }
        JSONObject entry = new JSONObject().put("uniqueId", third.optString("uniqueId")).put("openId", openId)
                .put("nickName", third.optString("nickName"));
        thirdUsers(user).put(entry);
        return new JSONObject().put("status", 0).put("msg", "账号绑定成功");
    }

    JSONObject unbindThird(JSONObject user, String openId) throws JSONException {
        int i = openId.isEmpty() ? -1 : indexOfThird(user, openId);
        if (i < 0) return Backend.error("未绑定该账号", -1);
        thirdUsers(user).remove(i);
        return new JSONObject().put("status", 0).put("msg", "账号绑定解除");
    }

    static JSONArray thirdUsers(JSONObject user) throws JSONException {
        JSONArray list = user.optJSONArray("thirdUser");
        if (list == null) {
            list = new JSONArray();
            user.put("thirdUser", list);
        }
        return list;
    }

    static int indexOfThird(JSONObject user, String openId) {
        JSONArray list = user.optJSONArray("thirdUser");
        for (int i = 0; list != null && i < list.length(); i++) {
            if (openId.equals(list.optJSONObject(i).optString("openId"))) return i;
        }
        return -1;
    }

    JSONObject suggest(JSONObject user, JSONObject req) throws JSONException {
        String content = req.optString("content");
        if (content.trim().isEmpty()) return Backend.error("意见内容不可为空", -1);
        suggestions.add(new JSONObject().put("userId", user.getInt("userId")).put("phoneType", req.optString("phoneType"))
                .put("content", content));
        backend.log("feedback from " + user.getInt("userId") + ": " + content);
        return new JSONObject().put("status", 0).put("msg", "感谢您的反馈");
    }

    static String aboutPage(String query) {
        return "<!DOCTYPE html><html><head><meta charset=\"UTF-8\"><title>关于我们</title></head><body>"
                + "<h1>关于我们</h1><p>Pelbevio：家长与幼儿园的班级圈、通知、作业与育儿工具。</p>"
                + "<p>" + (query == null ? "" : query.replace("<", "&lt;")) + "</p></body></html>";
    }

    /** The family members the user invited, as the list's items. */
    JSONObject invitedFamilyList(JSONObject user) throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject u : backend.users.values()) {
            if (u.optInt("invitedBy") == user.getInt("userId")) {
                list.put(new JSONObject().put("invitedId", u.getInt("userId")).put("nickName", u.optString("nickName"))
                        .put("relation", u.optString("relation")).put("appellation", u.optString("appellation"))
                        .put("phone", u.optString("phone")).put("headImg", u.optString("headImageUrl")));
            }
        }
        return new JSONObject().put("status", 0).put("invitedFamilys", list);
    }

    /**
     * A user's public profile (generalUserId; -1 for the signed-in user), in the keys the readers use: the
     * city's name under "area" (the record keeps the city's code; names from the seed's "cityNames").
     */
    JSONObject userInfo(int id, JSONObject me) throws JSONException {
        JSONObject u = id == -1 ? me : backend.userById(id);
        if (u == null) return Backend.error("用户不存在", -1);
        JSONObject info = new JSONObject().put("id", u.getInt("userId")).put("nickName", u.optString("nickName"))
                .put("headImg", u.optString("headImageUrl")).put("childName", u.optString("childName"))
                .put("childSex", u.optString("sex")).put("birthday", u.optString("birthday"))
                .put("phone", u.optString("phone")).put("relation", u.optString("relation"))
                .put("area", backend.seed.getJSONObject("cityNames").optString(u.optString("city")));
        return new JSONObject().put("status", 0).put("user", info);
    }

    /** Makes an account for the invited phone (password 123456, as the invitation tells), invited by the user. */
    JSONObject inviteFamily(JSONObject user, JSONObject req) throws Exception {
        String phone = req.optString("phone").trim();
        for (String key : new String[]{"phone", "nickName", "relation", "appellation"}) {
            if (req.optString(key).trim().isEmpty()) return Backend.error("请填写完整的家人信息", -1);
        }
        if (backend.users.containsKey(phone)) return Backend.error("该手机号已注册", -1);
        int id = 0;
        for (JSONObject u : backend.users.values()) id = Math.max(id, u.getInt("userId"));
        JSONObject member = new JSONObject().put("userId", id + 1).put("phone", phone).put("passwd", md5("123456"))
                .put("token", UUID.randomUUID().toString()).put("role", user.optInt("role"))
                .put("nickName", req.optString("nickName")).put("childName", req.optString("childName"))
                .put("sex", req.optString("childSex")).put("relation", req.optString("relation"))
                .put("appellation", req.optString("appellation")).put("birthday", req.optString("birthday"))
                .put("city", user.optString("city")).put("headImageUrl", "").put("thirdUser", new JSONArray())
                .put("invitedBy", user.getInt("userId"));
        backend.users.put(phone, member);
        return new JSONObject().put("status", 0).put("msg", "邀请成功").put("invitedId", id + 1);
    }

    static String md5(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /** Some 64 KB standing for the package. */
    private static byte[] apk() {
        byte[] bytes = new byte[64 * 1024];
        byte[] head = "PK\u0003\u0004 stand-in package".getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(head, 0, bytes, 0, head.length);
        return bytes;
    }
}
