package stub;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The backend's paths of the circles tab: a circle's info, more circles by type (a page at a time), joining
 * directly or on an admin's approval, the member's nickname in a circle, quitting (or being kicked out), and
 * the end of a mute. Members live in each circle's "members" ({"id", "role" 1 = admin, "nickName" in the
 * circle, "status" 2 = muted until "muteEndTime"}); the chat stand-in hands the admin's MUTE, UNMUTE, KICK,
 * ALLMUTE and UNALLMUTE messages to {@link #relayed}, which changes the circle as the real server does.
 */
final class Circles {
    /** Circles in one page of /circle/moreCircle. */
    static final int PAGE_SIZE = 5;
    static final String TIME = "yyyy-MM-dd HH:mm:ss";

    private final Backend backend;

    private Circles(Backend backend) {
        this.backend = backend;
    }

    static void register(Backend backend) {
        Circles c = new Circles(backend);
        backend.onUser("/circle/circleInfo.jspx", (user, req) -> c.circleInfo(req.optInt("circleId")));
        backend.onUser("/circle/moreCircle.jspx", (user, req) -> c.moreCircle(user, req));
        backend.onUser("/circle/joinCircle.jspx", (user, req) -> c.join(user, req.optInt("circleId")));
        backend.onUser("/circle/joinCircleByApply.jspx", (user, req) -> c.joinByApply(user, req));
        backend.onUser("/circle/getNickName.jspx", (user, req) -> c.nickName(user, req.optInt("circleId")));
        backend.onUser("/circle/updateNickName.jspx", (user, req) -> c.updateNickName(user, req));
        backend.onUser("/circle/quitCircle.jspx", (user, req) -> c.quit(user, req.optInt("circleId")));
        backend.onUser("/circle/revokeMute.jspx", (user, req) -> c.revokeMute(user, req.optInt("circleId")));
    }

    JSONObject circleInfo(int circleId) throws JSONException {
        JSONObject circle = backend.circles.get(circleId);
        if (circle == null) return Backend.error("圈子不存在", -1);
        JSONObject info = new JSONObject().put("circleId", circleId).put("id", circleId).put("name", circle.optString("name"))
                .put("image", circle.optString("image")).put("description", circle.optString("description"));
        return new JSONObject().put("status", 0).put("circle", info);
    }

    /** The types, and a page of the circles the user is not in (of the type asked for, if any). */
    JSONObject moreCircle(JSONObject user, JSONObject req) throws JSONException {
        String typeId = req.optString("typeId");
        int page = Math.max(1, req.optInt("page", 1));
        JSONArray circles = new JSONArray();
        int skip = (page - 1) * PAGE_SIZE;
        for (JSONObject circle : backend.circles.values()) {
            if (member(circle, user.getInt("userId")) != null) continue;
            if (!typeId.isEmpty() && !typeId.equals(circle.optString("typeId"))) continue;
            if (skip-- > 0) continue;
            if (circles.length() == PAGE_SIZE) break;
            circles.put(new JSONObject().put("circleId", circle.getInt("circleId")).put("name", circle.optString("name"))
                    .put("description", circle.optString("description")).put("image", circle.optString("image"))
                    .put("ifCheck", circle.optBoolean("ifCheck")));
        }
        JSONArray types = backend.seed.optJSONArray("circleTypes");
        return new JSONObject().put("status", 0).put("types", types == null ? new JSONArray() : types).put("circles", circles);
    }

    /** Joins a circle that asks for no verification. */
    JSONObject join(JSONObject user, int circleId) throws JSONException {
        JSONObject circle = backend.circles.get(circleId);
        if (circle == null) return Backend.error("圈子不存在", -1);
        if (circle.optBoolean("ifCheck")) return Backend.error("加入该圈子需要管理员验证", -1);
        addMember(circle, user.getInt("userId"));
        return new JSONObject().put("status", 0).put("msg", "加入成功");
    }

    /** An admin of the circle lets the applicant (generalUserId) in. */
    JSONObject joinByApply(JSONObject user, JSONObject req) throws JSONException {
        JSONObject circle = backend.circles.get(req.optInt("circleId"));
        if (circle == null) return Backend.error("圈子不存在", -1);
        if (!isAdmin(circle, user.getInt("userId"))) return Backend.error("只有管理员可以审核", -1);
        if (backend.userById(req.optInt("generalUserId")) == null) return Backend.error("用户不存在", -1);
        addMember(circle, req.optInt("generalUserId"));
        return new JSONObject().put("status", 0).put("msg", "已同意");
    }

    JSONObject nickName(JSONObject user, int circleId) throws JSONException {
        JSONObject m = member(backend.circles.get(circleId), user.getInt("userId"));
        if (m == null) return Backend.error("您不在该圈子中", -1);
        return new JSONObject().put("status", 0).put("nickName", m.optString("nickName", user.optString("nickName")));
    }

    JSONObject updateNickName(JSONObject user, JSONObject req) throws JSONException {
        JSONObject m = member(backend.circles.get(req.optInt("circleId")), user.getInt("userId"));
        String nickName = req.optString("nickName").trim();
        if (m == null) return Backend.error("您不在该圈子中", -1);
        if (nickName.isEmpty()) return Backend.error("昵称不能为空", -1);
        m.put("nickName", nickName);
        return new JSONObject().put("status", 0).put("msg", "昵称修改成功").put("newNickName", nickName);
    }

    /** Leaves the circle; a member kicked out has left it already. */
    JSONObject quit(JSONObject user, int circleId) throws JSONException {
        JSONObject circle = backend.circles.get(circleId);
        if (circle == null) return Backend.error("圈子不存在", -1);
        removeMember(circle, user.getInt("userId"));
        return new JSONObject().put("status", 0).put("msg", "已退出圈子");
    }

    /** The member's mute has run out: the mute goes. */
    JSONObject revokeMute(JSONObject user, int circleId) throws JSONException {
        JSONObject m = member(backend.circles.get(circleId), user.getInt("userId"));
        if (m == null) return Backend.error("您不在该圈子中", -1);
        if (isMuted(m)) return Backend.error("禁言尚未结束", -1);
        m.remove("status");
        m.remove("muteEndTime");
        return new JSONObject().put("status", 0);
    }

    /** What a circle's admin did through the chat: applied to the circle. Call holding the backend. */
    static void relayed(Backend backend, int circleId, int from, JSONObject body) {
        JSONObject circle = backend.circles.get(circleId);
        if (body == null || circle == null || !isAdmin(circle, from)) return;
        String text = body.optString("BODY_STR");
        try {
            switch (body.optString("BODY_TYPE")) {
                case "MUTE": {
                    JSONObject mute = new JSONObject(text);
                    JSONObject m = member(circle, mute.optInt("target"));
                    if (m != null) m.put("status", 2).put("muteEndTime", mute.optString("cutOfTime"));
                    break;
                }
                case "UNMUTE": {
                    JSONObject m = member(circle, Integer.parseInt(text.trim()));
                    if (m != null) {
                        m.remove("status");
                        m.remove("muteEndTime");
                    }
                    break;
                }
                case "KICK":
                    removeMember(circle, Integer.parseInt(text.trim()));
                    break;
                case "ALLMUTE":
                case "UNALLMUTE":
                    circle.put("status", body.optString("BODY_TYPE").equals("ALLMUTE") ? 1 : 0);
                    break;
                default:
                    break;
            }
        } catch (JSONException | NumberFormatException e) {
            System.err.println("stub circles: not applied: " + body);
        }
    }

    /** The member's entry in the circle, or null. */
    static JSONObject member(JSONObject circle, int userId) {
        JSONArray members = circle == null ? null : circle.optJSONArray("members");
        for (int i = 0; members != null && i < members.length(); i++) {
            if (members.optJSONObject(i).optInt("id") == userId) return members.optJSONObject(i);
        }
        return null;
    }

    static boolean isAdmin(JSONObject circle, int userId) {
        JSONObject m = member(circle, userId);
        return m != null && m.optInt("role") == 1;
    }

    /** Whether the member's mute has not ended yet. */
    static boolean isMuted(JSONObject m) {
        if (m.optInt("status") != 2) return false;
        try {
            return new SimpleDateFormat(TIME).parse(m.optString("muteEndTime")).after(new Date());
        } catch (ParseException e) {
            return false;
        }
    }

    static void addMember(JSONObject circle, int userId) throws JSONException {
        if (member(circle, userId) == null) circle.getJSONArray("members").put(new JSONObject().put("id", userId).put("role", 0));
    }

    static void removeMember(JSONObject circle, int userId) {
        JSONArray members = circle.optJSONArray("members");
        for (int i = members.length() - 1; i >= 0; i--) {
            if (members.optJSONObject(i).optInt("id") == userId) members.remove(i);
        }
    }
}
