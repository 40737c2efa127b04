package stub;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The backend's points paths: what a member earns when a homework, cookbook or class schedule they published into
 * a circle's chat is delivered (add*Points, a parent's answer to a homework: submitHomeWorkPoints), and loses when
 * they revoke it (minus*Points, revokeHomeWorkPoints). The request names the chat message (msgId); it must be one
 * the chat stand-in relayed from that user, of the path's type (an answer has a SUPER_ID, a publication none), and
 * a loss needs the message revoked and earned on before. Each message earns once. The user's record keeps the
 * total ("points") and the history ("pointsHistory", newest last: name, points +n or -n, time).
 */
final class Points {
    private final Backend backend;
    /** The points each message earned, by message id. */
    private final Map<String, Integer> earned = new HashMap<>();

    private Points(Backend backend) {
        this.backend = backend;
    }

    static void register(Backend backend) {
        Points p = new Points(backend);
        p.rule("addHomeWorkPoints", "HOMEWORK", false, "发布作业", 5);
        p.rule("minusHomeWorkPoints", "HOMEWORK", false, "撤回作业", -5);
        p.rule("addCookBookPoints", "COOKBOOK", false, "发布食谱", 5);
        p.rule("minusCookBookPoints", "COOKBOOK", false, "撤回食谱", -5);
        p.rule("addSchoolTablePoints", "SCHOOLTABLE", false, "发布课表", 5);
        p.rule("minusSchoolTablePoints", "SCHOOLTABLE", false, "撤回课表", -5);
        p.rule("submitHomeWorkPoints", "HOMEWORK", true, "提交作业", 2);
        p.rule("revokeHomeWorkPoints", "HOMEWORK", true, "撤回提交的作业", -2);
    }

    private void rule(String path, String bodyType, boolean answer, String name, int points) {
        backend.onUser("/index/" + path + ".jspx", (user, req) -> change(user, req.optString("msgId"), bodyType, answer, name, points));
    }

    JSONObject change(JSONObject user, String msgId, String bodyType, boolean answer, String name, int points) throws JSONException {
        int userId = user.getInt("userId");
        JSONObject message = null;
        boolean revoked = false;
        for (int circleId : backend.circles.keySet()) {
            for (JSONObject m : ChatServer.running().history(circleId)) {
                if (m.optInt("MSG_FROM") != userId) continue;
                JSONObject body = m.optJSONObject("BODY");
                if (m.optString("MSG_TYPE").equals("GROUP") && m.optString("MSG_ID").equals(msgId)) message = m;
                if (m.optString("MSG_TYPE").equals("REVOKE") && body != null && body.optString("BODY_STR").equals(msgId)) revoked = true;
            }
        }
        JSONObject body = message == null ? null : message.optJSONObject("BODY");
        if (body == null || !body.optString("BODY_TYPE").equals(bodyType)
                || message.optString("SUPER_ID").isEmpty() == answer) {
            return Backend.error("没有这条消息", -1);
        }
        if (points > 0 ? earned.containsKey(msgId) : !earned.containsKey(msgId) || !revoked) {
            return Backend.error(points > 0 ? "这条消息已计过积分" : "这条消息没有可撤回的积分", -1);
        }
        if (points > 0) {
            earned.put(msgId, points);
        } else {
            earned.remove(msgId);
        }
        int total = user.optInt("points") + points;
        user.put("points", total);
        JSONArray history = user.optJSONArray("pointsHistory");
        if (history == null) {
            history = new JSONArray();
            user.put("pointsHistory", history);
        }
        history.put(new JSONObject().put("name", name).put("points", points)
                .put("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())));
        return new JSONObject().put("status", 0).put("msg", name + (points > 0 ? " +" : " ") + points).put("points", total);
    }
}
