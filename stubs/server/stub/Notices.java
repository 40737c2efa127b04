package stub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The backend's paths of the group notices and of the crash reports. /index/noticeList.jspx lists the NOTICE
 * messages published in a circle as the chat stand-in relayed them (less those revoked), newest first, ten a page,
 * each with the members who sent its read receipt (a WATCHNOTICE message naming it) and those who have not.
 * /user/errMsg.jspx takes a crash report of the app and writes it to the backend's log.
 */
final class Notices {
    static final int PAGE_SIZE = 10;

    private final Backend backend;

    private Notices(Backend backend) {
        this.backend = backend;
    }

    static void register(Backend backend) {
        Notices n = new Notices(backend);
        backend.onUser("/index/noticeList.jspx", (user, req) -> n.noticeList(user, req.optInt("circleId"), req.optInt("page", 1)));
        backend.on("/user/errMsg.jspx", (req, exchange) -> n.errMsg(req));
    }

    JSONObject noticeList(JSONObject user, int circleId, int page) throws JSONException {
        JSONObject circle = backend.circles.get(circleId);
        Set<Integer> members = new LinkedHashSet<>();
        JSONArray list = circle == null ? new JSONArray() : circle.getJSONArray("members");
        for (int i = 0; i < list.length(); i++) members.add(list.getJSONObject(i).getInt("id"));
        if (!members.contains(user.getInt("userId"))) return Backend.error("您不是该圈子的成员", -1);

        ChatServer chat = ChatServer.running();
        List<JSONObject> history = chat == null ? new ArrayList<>() : chat.history(circleId);
        Set<String> revoked = new HashSet<>();
        Map<String, Set<Integer>> readers = new HashMap<>();
        List<JSONObject> notices = new ArrayList<>();
        for (JSONObject m : history) {
            JSONObject body = m.optJSONObject("BODY");
            String bodyType = body == null ? "" : body.optString("BODY_TYPE");
            if (m.optString("MSG_TYPE").equals("REVOKE")) {
                revoked.add(body == null ? "" : body.optString("BODY_STR"));
            } else if (bodyType.equals("WATCHNOTICE")) {
                String noticeId = m.optString("SUPER_ID", body.optString("BODY_STR"));
                readers.computeIfAbsent(noticeId, k -> new HashSet<>()).add(m.optInt("MSG_FROM"));
            } else if (bodyType.equals("NOTICE")) {
                notices.add(0, m);
            }
        }
        JSONArray page1 = new JSONArray();
        int skip = (Math.max(page, 1) - 1) * PAGE_SIZE;
        for (JSONObject m : notices) {
            String id = m.optString("MSG_ID");
            if (revoked.contains(id) || skip-- > 0) continue;
            if (page1.length() == PAGE_SIZE) break;
            Set<Integer> read = readers.getOrDefault(id, new HashSet<>());
            JSONArray readList = new JSONArray(), unreadList = new JSONArray();
            for (int member : members) {
                if (member == m.optInt("MSG_FROM")) continue;
                (read.contains(member) ? readList : unreadList).put(new JSONObject().put("userId", member));
            }
            page1.put(new JSONObject().put("msgId", id).put("msgFrom", m.optInt("MSG_FROM")).put("msgTo", circleId)
                    .put("msgTime", m.optString("MSG_TIME")).put("body", m.getJSONObject("BODY").toString())
                    .put("readList", readList).put("unreadList", unreadList));
        }
        return new JSONObject().put("status", 0).put("noticeList", page1);
    }

    /** Keeps the report in the log, under the user it names when that user's token matches. */
    JSONObject errMsg(JSONObject req) throws JSONException {
        String report = req.optString("errMsg");
        if (report.trim().isEmpty()) return Backend.error("错误信息为空", -1);
        JSONObject user = backend.authed(req);
        backend.log("crash report from " + (user == null ? "unknown user" : user.getInt("userId")) + " ("
                + req.optString("phoneType") + "):\n" + report);
        return new JSONObject().put("status", 0);
    }
}
