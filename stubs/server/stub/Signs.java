/*
 * Keeps every sign-in as a JSON record in one in-memory list that the path handlers append to and
 * scan. Each of the three sign-in paths first checks the caller's or member's role in the circle's
 * member list, then refuses a second record for the same user, circle and day before adding one.
 * The month lists and totals select records whose signTime starts with that month's "yyyy-MM", and
 * a total counts distinct signed days against the weekdays of the month. register must run before
 * cardSign, which reaches the list through the static instance and locks the backend while it
 * numbers and stores the photo.
 */
package stub;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The backend's attendance paths and what was published in the circles. A sign-in is a record
 * {userId, circleId (0 for a teacher's own), signTime "yyyy-MM-dd HH:mm:ss", way (0 phone, 1 card machine),
 * address, cardImg}: a parent signs in once a day in a circle (circleSign), a circle's admin (member role 1)
 * signs a child in for a day up to today (circleAgentSign), a teacher signs in once a day (teacherSign), a card
 * machine signs in with a photo (cardSign, called directly, as the machine is no part of the app). The lists,
 * calendars and month totals (working days Monday to Friday) are counted from these records.
 * /circle/getCircleMsg answers from what the chat stand-in relayed in the user's circles.
 */
public final class Signs {
    private static Signs running;

    private final Backend backend;
    private final List<JSONObject> records = new ArrayList<>();
    private int cardPhotos;

    private Signs(Backend backend) {
        this.backend = backend;
    }

    static void register(Backend backend) {
        Signs s = new Signs(backend);
        running = s;
        backend.onUser("/circle/circleSign.jspx", (user, req) -> s.circleSign(user, req));
        backend.onUser("/circle/getCircleSign.jspx", (user, req) -> s.mySigns(user, req.optString("month")));
        backend.onUser("/circle/circleListByRole.jspx", (user, req) -> s.adminCircles(user));
        backend.onUser("/circle/getCircleSignInList.jspx", (user, req) -> s.signInList(user, req));
        backend.onUser("/circle/circleAgentSign.jspx", (user, req) -> s.agentSign(user, req));
        backend.onUser("/circle/getCircleSignStatistics.jspx", (user, req) -> s.circleStatistics(user, req));
        backend.onUser("/circle/getTeacherSignStatistics.jspx", (user, req) -> s.teacherStatistics(user, req));
        backend.onUser("/circle/getMonthSignRecord.jspx", (user, req) -> s.monthRecord(user, req));
        backend.onUser("/circle/getTeacherMonthSignRecord.jspx", (user, req) -> s.teacherMonthRecord(req));
        backend.onUser("/circle/teacherSign.jspx", (user, req) -> s.teacherSign(user, req));
        backend.onUser("/circle/getCircleMsg.jspx", (user, req) -> s.circleMessages(user, req));
    }

    /** The card machine of a circle: signs the member in now, with the photo it took (kept in the object storage). */
    public static void cardSign(int userId, int circleId, byte[] photo) throws JSONException {
        Signs s = running;
        synchronized (s.backend) {
            String key = "sign/card-" + userId + "-" + (++s.cardPhotos) + ".jpg";
            Storage.running().put(Storage.DEFAULT_BUCKET, key, photo, "image/jpeg");
            String url = "http://" + Storage.ENDPOINT_HOST + ":" + Storage.PORT + "/" + Storage.DEFAULT_BUCKET + "/" + key;
            s.add(userId, circleId, now(), 1, "", url);
        }
    }

    // ---- sign-ins ------------------------------------------------------------------------------

    JSONObject circleSign(JSONObject user, JSONObject req) throws JSONException {
        int circleId = req.optInt("circleId");
        int userId = user.getInt("userId");
        if (role(circleId, userId) < 0) return Backend.error("您不在该圈子中", -1);
        String time = now();
        if (signOn(userId, circleId, time.substring(0, 10)) != null) return Backend.error("今天已签到", -1);
        add(userId, circleId, time, 0, address(req), "");
        return new JSONObject().put("status", 0).put("msg", "签到成功").put("signTime", time);
    }

    JSONObject agentSign(JSONObject user, JSONObject req) throws JSONException {
        int circleId = req.optInt("circleId");
        if (role(circleId, user.getInt("userId")) != 1) return Backend.error("您不是该圈子的管理员", -1);
        int memberId = req.optInt("signInId");
        if (role(circleId, memberId) != 0) return Backend.error("该成员不在圈子中", -1);
        String day = day(req.optString("rq"));
        if (day == null) return Backend.error("请选择日期", -1);
        String time = now();
        if (day.compareTo(time.substring(0, 10)) > 0) return Backend.error("不能为以后的日期签到", -1);
        if (signOn(memberId, circleId, day) != null) return Backend.error("该成员当天已签到", -1);
        add(memberId, circleId, day + time.substring(10), 0, address(req), "");
        return new JSONObject().put("status", 0).put("msg", "代签成功");
    }

    JSONObject teacherSign(JSONObject user, JSONObject req) throws JSONException {
        int userId = user.getInt("userId");
        String time = now();
        if (signOn(userId, 0, time.substring(0, 10)) != null) return Backend.error("今天已签到", -1);
        add(userId, 0, time, 0, address(req), "");
        return new JSONObject().put("status", 0).put("msg", "签到成功").put("signTime", time);
    }

    private void add(int userId, int circleId, String time, int way, String address, String cardImg) throws JSONException {
        records.add(new JSONObject().put("userId", userId).put("circleId", circleId).put("signTime", time)
                .put("way", way).put("address", address).put("cardImg", cardImg));
    }

    // ---- lists and totals ----------------------------------------------------------------------

    /** The user's own sign-ins in the circles in the month ("yyyyMM"), oldest first. */
    JSONObject mySigns(JSONObject user, String month) throws JSONException {
        JSONArray signs = new JSONArray();
        for (JSONObject r : inMonth(month)) {
            if (r.getInt("userId") == user.getInt("userId") && r.getInt("circleId") != 0) signs.put(new JSONObject(r.toString()));
        }
        return new JSONObject().put("status", 0).put("signs", signs);
    }

    /** The circles the user is the admin of. */
    JSONObject adminCircles(JSONObject user) throws JSONException {
        JSONArray mine = backend.myCircles(user), admin = new JSONArray();
        for (int i = 0; i < mine.length(); i++) {
            if (mine.getJSONObject(i).optInt("role") == 1) admin.put(mine.getJSONObject(i));
        }
        return new JSONObject().put("status", 0).put("myCircle", admin);
    }

    /** The children (members of role 0) of the admin's circle with their sign-in of the day, if any. */
    JSONObject signInList(JSONObject user, JSONObject req) throws JSONException {
        int circleId = req.optInt("circleId");
        if (role(circleId, user.getInt("userId")) != 1) return Backend.error("您不是该圈子的管理员", -1);
        String day = day(req.optString("rq"));
        if (day == null) return Backend.error("请选择日期", -1);
        JSONArray list = new JSONArray();
        for (JSONObject member : children(circleId)) {
            JSONObject sign = signOn(member.getInt("userId"), circleId, day);
            list.put(new JSONObject().put("id", member.getInt("userId")).put("childName", member.optString("childName"))
                    .put("signTime", sign == null ? "" : sign.getString("signTime")));
        }
        return new JSONObject().put("status", 0).put("signInList", list);
    }

    JSONObject circleStatistics(JSONObject user, JSONObject req) throws JSONException {
        int circleId = req.optInt("circleId");
        if (role(circleId, user.getInt("userId")) < 0) return Backend.error("您不在该圈子中", -1);
        return statistics(children(circleId), circleId, req.optString("month"));
    }

    /** The totals of the teachers (admins) of the circles the user is in. */
    JSONObject teacherStatistics(JSONObject user, JSONObject req) throws JSONException {
        List<JSONObject> teachers = new ArrayList<>();
        Set<Integer> seen = new HashSet<>();
        JSONArray mine = backend.myCircles(user);
        for (int i = 0; i < mine.length(); i++) {
            JSONArray members = backend.circles.get(mine.getJSONObject(i).getInt("circleId")).getJSONArray("members");
            for (int j = 0; j < members.length(); j++) {
                int id = members.getJSONObject(j).getInt("id");
                if (members.getJSONObject(j).optInt("role") == 1 && id != user.getInt("userId") && seen.add(id)) {
                    teachers.add(backend.userById(id));
                }
            }
        }
        return statistics(teachers, 0, req.optString("month"));
    }

    private JSONObject statistics(List<JSONObject> users, int circleId, String month) throws JSONException {
        if (start(month) == null) return Backend.error("月份格式不正确", -1);
        int total = workingDays(month);
        JSONArray rows = new JSONArray();
        for (JSONObject u : users) {
            Set<String> days = new HashSet<>();
            for (JSONObject r : inMonth(month)) {
                if (r.getInt("userId") == u.getInt("userId") && r.getInt("circleId") == circleId) {
                    days.add(r.getString("signTime").substring(0, 10));
                }
            }
            JSONObject row = new JSONObject().put("userId", u.getInt("userId")).put("total", total)
                    .put("realnum", days.size()).put("residue", Math.max(0, total - days.size()));
            if (circleId == 0) {
                row.put("nickName", u.optString("nickName"));
            } else {
                row.put("childName", u.optString("childName"));
            }
            rows.put(row);
        }
        return new JSONObject().put("status", 0).put("signStatistics", rows);
    }

    /** A circle's sign-ins in the month, of the child named when a name is given. */
    JSONObject monthRecord(JSONObject user, JSONObject req) throws JSONException {
        int circleId = req.optInt("circleId");
        if (role(circleId, user.getInt("userId")) < 0) return Backend.error("您不在该圈子中", -1);
        String childName = req.optString("childName");
        JSONArray list = new JSONArray();
        for (JSONObject r : inMonth(req.optString("month"))) {
            JSONObject u = backend.userById(r.getInt("userId"));
            if (r.getInt("circleId") == circleId && (childName.isEmpty() || childName.equals(u.optString("childName")))) {
                list.put(new JSONObject(r.toString()));
            }
        }
        return new JSONObject().put("status", 0).put("signRecord", list);
    }

    JSONObject teacherMonthRecord(JSONObject req) throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject r : inMonth(req.optString("month"))) {
            if (r.getInt("circleId") == 0 && r.getInt("userId") == req.optInt("signUserId")) list.put(new JSONObject(r.toString()));
        }
        return new JSONObject().put("status", 0).put("signRecord", list);
    }

    // ---- what was published --------------------------------------------------------------------

    /**
     * The messages of the body type relayed in the user's circles between the two days, newest first, less
     * those revoked.
     */
    JSONObject circleMessages(JSONObject user, JSONObject req) throws JSONException {
        String type = req.optString("type"), from = day(req.optString("startTime")), to = day(req.optString("endTime"));
        if (from == null || to == null) return Backend.error("日期格式不正确", -1);
        List<JSONObject> found = new ArrayList<>();
        JSONArray mine = backend.myCircles(user);
        for (int i = 0; i < mine.length(); i++) {
            List<JSONObject> history = ChatServer.running().history(mine.getJSONObject(i).getInt("circleId"));
            Set<String> revoked = new HashSet<>();
            for (JSONObject m : history) {
                if (m.optString("MSG_TYPE").equals("REVOKE")) revoked.add(m.getJSONObject("BODY").optString("BODY_STR"));
            }
            for (JSONObject m : history) {
                JSONObject body = m.getJSONObject("BODY");
                String day = m.optString("MSG_TIME").length() < 10 ? "" : m.optString("MSG_TIME").substring(0, 10);
                if (m.optString("MSG_TYPE").equals("GROUP") && body.optString("BODY_TYPE").equals(type)
                        && !revoked.contains(m.optString("MSG_ID")) && day.compareTo(from) >= 0 && day.compareTo(to) <= 0) {
                    found.add(new JSONObject().put("msgId", m.optString("MSG_ID")).put("superId", m.optString("SUPER_ID"))
                            .put("msgFrom", m.optInt("MSG_FROM")).put("msgTo", m.optInt("MSG_TO"))
                            .put("msgTime", m.optString("MSG_TIME")).put("msgType", "GROUP").put("bodyType", type)
                            .put("body", bodyText(type, body.optString("BODY_STR"))));
                }
            }
        }
        found.sort((a, b) -> b.optString("msgTime").compareTo(a.optString("msgTime")));
        return new JSONObject().put("status", 0).put("records", new JSONArray(found));
    }

    /** The body as the backend keeps it: JSON text, its slashes not escaped (the app cuts the key out of it). */
    private static String bodyText(String type, String str) {
        return "{\"BODY_TYPE\":\"" + type + "\",\"BODY_STR\":\"" + str.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}";
    }

    // ---- helpers -------------------------------------------------------------------------------

    /** The user's role in the circle (1 admin, 0 parent, ...), or -1 when not a member. */
    private int role(int circleId, int userId) throws JSONException {
        JSONObject circle = backend.circles.get(circleId);
        JSONArray members = circle == null ? new JSONArray() : circle.getJSONArray("members");
        for (int i = 0; i < members.length(); i++) {
            if (members.getJSONObject(i).getInt("id") == userId) return members.getJSONObject(i).optInt("role");
        }
        return -1;
    }

    private List<JSONObject> children(int circleId) throws JSONException {
        List<JSONObject> children = new ArrayList<>();
        JSONArray members = backend.circles.get(circleId).getJSONArray("members");
        for (int i = 0; i < members.length(); i++) {
            JSONObject user = backend.userById(members.getJSONObject(i).getInt("id"));
            if (members.getJSONObject(i).optInt("role") == 0 && user != null) children.add(user);
        }
        return children;
    }

    private JSONObject signOn(int userId, int circleId, String day) throws JSONException {
        for (JSONObject r : records) {
            if (r.getInt("userId") == userId && r.getInt("circleId") == circleId && r.getString("signTime").startsWith(day)) return r;
        }
        return null;
    }

    /** The records of the month ("yyyy-MM" or "yyyyMM"), oldest first. */
    private List<JSONObject> inMonth(String month) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        Calendar start = start(month);
        if (start == null) return list;
        String prefix = new SimpleDateFormat("yyyy-MM").format(start.getTime());
        for (JSONObject r : records) {
            if (r.getString("signTime").startsWith(prefix)) list.add(r);
        }
        list.sort((a, b) -> a.optString("signTime").compareTo(b.optString("signTime")));
        return list;
    }

    private static Calendar start(String month) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMM");
        format.setLenient(false);
        try {
            Calendar c = Calendar.getInstance();
            c.setTime(format.parse(month.replace("-", "")));
            return c;
        } catch (ParseException e) {
            return null;
        }
    }

    private static int workingDays(String month) {
        Calendar c = start(month);
        int days = 0;
        for (int m = c.get(Calendar.MONTH); c.get(Calendar.MONTH) == m; c.add(Calendar.DATE, 1)) {
            int weekDay = c.get(Calendar.DAY_OF_WEEK);
            if (weekDay != Calendar.SATURDAY && weekDay != Calendar.SUNDAY) days++;
        }
        return days;
    }

    /** The day "yyyy-MM-dd", or null when the text is none. */
    private static String day(String text) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        format.setLenient(false);
        try {
            return format.format(format.parse(text));
        } catch (ParseException e) {
            return null;
        }
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private static String address(JSONObject req) {
        return "经度 " + req.optString("longitude") + "，纬度 " + req.optString("latitude");
    }
}
