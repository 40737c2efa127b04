package stub;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The backend's paths of the letter box. Letters live in the seed's "letters" array, each
 * {id, fromUser, toUsers [ids], title, content, attaches [urls], sendTime, superId (the letter it answers, 0 for
 * none), mailStatus (1 sent, 0 draft), readBy [ids], deletedBy [ids]}: a sent letter is in its recipients'
 * inboxes (read once a recipient opened it) and its sender's outbox until each of them deletes it; a draft is
 * its writer's alone until it is sent or deleted. Recipients are the other members of the user's circles.
 */
final class Letters {
    static final int PAGE_SIZE = 10;

    private final Backend backend;
    private final JSONArray letters;

    private Letters(Backend backend) throws JSONException {
        this.backend = backend;
        if (!backend.seed.has("letters")) backend.seed.put("letters", new JSONArray());
        letters = backend.seed.getJSONArray("letters");
    }

    static void register(Backend backend) throws JSONException {
        Letters l = new Letters(backend);
        backend.onUser("/index/mailList.jspx", (user, req) -> l.mailList(user.getInt("userId"), req.optInt("page", 1),
                req.optString("mailStatus"), req.optInt("mailBoxStatus")));
        backend.onUser("/index/mailInfo.jspx", (user, req) -> l.mailInfo(user.getInt("userId"), req.optInt("mailId"), req.optString("tag")));
        backend.onUser("/index/delMail.jspx", (user, req) -> l.delMail(user.getInt("userId"), req.optInt("mailId")));
        backend.onUser("/index/saveMail.jspx", (user, req) -> l.saveMail(user.getInt("userId"), req));
        backend.onUser("/index/getRecipients.jspx", (user, req) -> l.recipients(user));
    }

    static boolean has(JSONArray ids, int id) {
        for (int i = 0; ids != null && i < ids.length(); i++) {
            if (ids.optInt(i) == id) return true;
        }
        return false;
    }

    /** Box 0: the inbox (mailStatus "0" unread, "1" read, "" all); 1: the outbox; 2: the drafts. Newest first. */
    JSONObject mailList(int me, int page, String mailStatus, int box) throws JSONException {
        JSONArray list = new JSONArray();
        int skip = (Math.max(page, 1) - 1) * PAGE_SIZE;
        for (int i = letters.length() - 1; i >= 0 && list.length() < PAGE_SIZE; i--) {
            JSONObject l = letters.getJSONObject(i);
            boolean sent = l.getInt("mailStatus") == 1, mine = l.getInt("fromUser") == me;
            boolean shown;
            if (box == 0) {
                String read = has(l.optJSONArray("readBy"), me) ? "1" : "0";
                shown = sent && has(l.optJSONArray("toUsers"), me) && !has(l.optJSONArray("deletedBy"), me)
                        && (mailStatus.isEmpty() || mailStatus.equals(read));
            } else if (box == 1) {
                shown = sent && mine && !has(l.optJSONArray("deletedBy"), me);
            } else {
                shown = !sent && mine;
            }
            if (!shown || skip-- > 0) continue;
            JSONObject from = backend.userById(l.getInt("fromUser"));
            list.put(new JSONObject().put("id", l.getInt("id")).put("fromUser", l.getInt("fromUser"))
                    .put("nickName", from.optString("nickName")).put("headImg", from.optString("headImageUrl"))
                    .put("sendTime", l.getString("sendTime")).put("title", l.getString("title")).put("content", l.getString("content")));
        }
        return new JSONObject().put("status", 0).put("mailList", list);
    }

    /** The letter when the user wrote it or it was sent to the user, else null. */
    JSONObject letter(int me, int id) throws JSONException {
        for (int i = 0; i < letters.length(); i++) {
            JSONObject l = letters.getJSONObject(i);
            if (l.getInt("id") != id) continue;
            boolean sentToMe = l.getInt("mailStatus") == 1 && has(l.optJSONArray("toUsers"), me);
            return l.getInt("fromUser") == me || sentToMe ? l : null;
        }
        return null;
    }

    /** A letter with its recipients and pictures; opening one of the user's inbox (tag "") marks it read. */
    JSONObject mailInfo(int me, int id, String tag) throws JSONException {
        JSONObject l = letter(me, id);
        if (l == null) return Backend.error("信件不存在", -1);
        if (tag.isEmpty() && has(l.optJSONArray("toUsers"), me) && !has(l.optJSONArray("readBy"), me)) {
            l.getJSONArray("readBy").put(me);
        }
        JSONObject from = backend.userById(l.getInt("fromUser"));
        JSONObject mail = new JSONObject().put("id", id).put("title", l.getString("title")).put("nickName", from.optString("nickName"))
                .put("sendTime", l.getString("sendTime")).put("content", l.getString("content")).put("superId", l.optInt("superId"));
        JSONArray recipients = new JSONArray(), attaches = new JSONArray();
        JSONArray to = l.getJSONArray("toUsers");
        for (int i = 0; i < to.length(); i++) {
            JSONObject u = backend.userById(to.getInt(i));
            recipients.put(new JSONObject().put("toUser", to.getInt(i)).put("nickName", u == null ? "" : u.optString("nickName")));
        }
        JSONArray urls = l.getJSONArray("attaches");
        for (int i = 0; i < urls.length(); i++) attaches.put(new JSONObject().put("imgUrl", urls.getString(i)));
        return new JSONObject().put("status", 0).put("mails", mail).put("recipients", recipients).put("attaches", attaches);
    }

    /** A draft goes for good; a sent letter leaves only the user's box. */
    JSONObject delMail(int me, int id) throws JSONException {
        JSONObject l = letter(me, id);
        if (l == null) return Backend.error("信件不存在", -1);
        if (l.getInt("mailStatus") == 0) {
            for (int i = 0; i < letters.length(); i++) {
                if (letters.getJSONObject(i) == l) letters.remove(i);
            }
        } else if (!has(l.getJSONArray("deletedBy"), me)) {
            l.getJSONArray("deletedBy").put(me);
        }
        return new JSONObject().put("status", 0).put("msg", "删除成功");
    }

    /** Sends (mailStatus 1) or keeps as a draft (0) a new letter, or the draft mailNum; superId is the letter answered. */
    JSONObject saveMail(int me, JSONObject req) throws JSONException {
        int status = req.optInt("mailStatus");
        JSONArray to = new JSONArray();
        for (String id : req.optString("toUsers").split(",")) {
            if (id.trim().isEmpty()) continue;
            int userId = Integer.parseInt(id.trim());
            if (backend.userById(userId) == null) return Backend.error("收件人不存在", -1);
            to.put(userId);
        }
        if (status == 1 && to.length() == 0) return Backend.error("请选择收件人", -1);
        if (req.optString("title").trim().isEmpty() && req.optString("content").trim().isEmpty()) {
            return Backend.error("信件内容不能为空", -1);
        }
        JSONObject l = null;
        if (!req.optString("mailNum").isEmpty()) {
            l = letter(me, req.optInt("mailNum"));
            if (l == null || l.getInt("mailStatus") != 0 || l.getInt("fromUser") != me) return Backend.error("草稿不存在", -1);
        } else {
            int id = 0;
            for (int i = 0; i < letters.length(); i++) id = Math.max(id, letters.getJSONObject(i).getInt("id"));
            l = new JSONObject().put("id", id + 1).put("fromUser", me).put("readBy", new JSONArray()).put("deletedBy", new JSONArray());
            letters.put(l);
        }
        JSONArray attaches = new JSONArray();
        for (String url : req.optString("attaches").split(",")) {
            if (!url.trim().isEmpty()) attaches.put(url.trim());
        }
        l.put("toUsers", to).put("title", req.optString("title")).put("content", req.optString("content"))
                .put("attaches", attaches).put("superId", req.optInt("superId")).put("mailStatus", status)
                .put("sendTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        return new JSONObject().put("status", 0).put("msg", status == 1 ? "发送成功" : "已保存到草稿箱").put("mailId", l.getInt("id"));
    }

    /** The other members of the user's circles, each once. */
    JSONObject recipients(JSONObject user) throws JSONException {
        Map<Integer, JSONObject> found = new LinkedHashMap<>();
        JSONArray circles = backend.myCircles(user);
        for (int i = 0; i < circles.length(); i++) {
            JSONArray members = backend.circles.get(circles.getJSONObject(i).getInt("circleId")).getJSONArray("members");
            for (int j = 0; j < members.length(); j++) {
                int id = members.getJSONObject(j).getInt("id");
                JSONObject u = backend.userById(id);
                if (id != user.getInt("userId") && u != null && !found.containsKey(id)) {
                    found.put(id, new JSONObject().put("id", id).put("nickName", u.optString("nickName"))
                            .put("headImg", u.optString("headImageUrl")));
                }
            }
        }
        return new JSONObject().put("status", 0).put("leader", new JSONArray(found.values()));
    }
}
