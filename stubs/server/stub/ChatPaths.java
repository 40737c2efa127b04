package stub;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The backend's paths the chat screen calls, in their least form (the circles and sign issues own the full ones):
 * a location sign-in (/circle/circleSign.jspx, kept in the circle's "signs"), leaving a circle one was kicked from
 * (/circle/quitCircle.jspx) and the end of one's own mute (/circle/revokeMute.jspx, clearing the member's mute).
 * Each works on the backend's circles and answers only a member of the circle.
 */
final class ChatPaths {
    private final Backend backend;

    private ChatPaths(Backend backend) {
        this.backend = backend;
    }

    static void register(Backend backend) {
        ChatPaths p = new ChatPaths(backend);
        backend.onUser("/circle/circleSign.jspx", (user, req) -> p.sign(user, req));
        backend.onUser("/circle/quitCircle.jspx", (user, req) -> p.quit(user, req.optInt("circleId")));
        backend.onUser("/circle/revokeMute.jspx", (user, req) -> p.revokeMute(user, req.optInt("circleId")));
    }

    /** The user's entry in the circle's members, or null. */
    private JSONObject member(JSONObject circle, int userId) {
        JSONArray members = circle == null ? null : circle.optJSONArray("members");
        for (int i = 0; members != null && i < members.length(); i++) {
            if (members.optJSONObject(i).optInt("id") == userId) return members.optJSONObject(i);
        }
        return null;
    }

    private static JSONObject notMember() {
        return Backend.error("您不是该圈成员", -1);
    }

    /** Keeps the sign-in (who, where, when) in the circle; a second one on the same day is refused. */
    JSONObject sign(JSONObject user, JSONObject req) throws JSONException {
        JSONObject circle = backend.circles.get(req.optInt("circleId"));
        if (member(circle, user.getInt("userId")) == null) return notMember();
        if (req.optString("longitude").isEmpty() || req.optString("latitude").isEmpty()) return Backend.error("未获取到位置", -1);
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        JSONArray signs = circle.optJSONArray("signs");
        if (signs == null) circle.put("signs", signs = new JSONArray());
        for (int i = 0; i < signs.length(); i++) {
            JSONObject s = signs.getJSONObject(i);
            if (s.getInt("userId") == user.getInt("userId") && s.getString("time").startsWith(now.substring(0, 10))) {
                return Backend.error("今天已签到", -1);
            }
        }
        signs.put(new JSONObject().put("userId", user.getInt("userId")).put("time", now)
                .put("longitude", req.optString("longitude")).put("latitude", req.optString("latitude")));
        return new JSONObject().put("status", 0).put("msg", "签到成功");
    }

    /** Takes the user out of the circle's members. */
    JSONObject quit(JSONObject user, int circleId) throws JSONException {
        JSONObject circle = backend.circles.get(circleId);
        JSONObject me = member(circle, user.getInt("userId"));
        if (me == null) return notMember();
        JSONArray members = circle.getJSONArray("members");
        for (int i = 0; i < members.length(); i++) {
            if (members.getJSONObject(i) == me) members.remove(i);
        }
        return new JSONObject().put("status", 0);
    }

    /** Clears the user's mute in the circle (its "status" 2 and "muteEndTime"). */
    JSONObject revokeMute(JSONObject user, int circleId) throws JSONException {
        JSONObject me = member(backend.circles.get(circleId), user.getInt("userId"));
        if (me == null) return notMember();
        me.remove("muteEndTime");
        if (me.optInt("status") == 2) me.remove("status");
        return new JSONObject().put("status", 0);
    }
}
