package stub;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The backend's paths of the points screens, read off the user's record: "points" (the total) and
 * "pointsHistory" (newest last, each {name, points, time}), which the paths that award points write. The rules
 * are the seed's "pointsRules", each {name, description, points, maxPoint, TYPE (label), type (2: daily, counted;
 * 3: once), url (the path that awards it)}; a history entry counts for the rule of the same name.
 */
final class Scores {
    static final int PAGE_SIZE = 10;

    private final Backend backend;

    private Scores(Backend backend) {
        this.backend = backend;
    }

    static void register(Backend backend) {
        Scores s = new Scores(backend);
        backend.onUser("/index/myPoints.jspx", (user, req) -> s.myPoints(user));
        backend.onUser("/index/pointsDetail.jspx", (user, req) -> s.pointsDetail(user, req.optInt("page", 1)));
        backend.onUser("/index/pointsRule.jspx", (user, req) -> s.pointsRule());
    }

    /**
     * The total and the tasks: a daily task with num (times done today) and number (the times a day that
     * earn points, maxPoint / points), a one-time task with rid (the 1-based place in the history of the entry
     * that did it, 0 while not done).
     */
    JSONObject myPoints(JSONObject user) throws JSONException {
        JSONArray history = user.optJSONArray("pointsHistory");
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        JSONArray everyday = new JSONArray(), once = new JSONArray();
        JSONArray rules = backend.seed.getJSONArray("pointsRules");
        for (int i = 0; i < rules.length(); i++) {
            JSONObject rule = rules.getJSONObject(i);
            JSONObject task = new JSONObject().put("name", rule.getString("name")).put("description", rule.getString("description"))
                    .put("type", rule.getInt("type")).put("url", rule.getString("url"));
            int num = 0, rid = 0;
            for (int j = 0; history != null && j < history.length(); j++) {
                JSONObject h = history.getJSONObject(j);
                if (!h.optString("name").equals(rule.getString("name"))) continue;
                if (h.optString("time").startsWith(today)) num++;
                if (rid == 0) rid = j + 1;
            }
            if (rule.getInt("type") == 3) {
                once.put(task.put("rid", rid));
            } else {
                everyday.put(task.put("num", num).put("number", rule.getInt("maxPoint") / rule.getInt("points")));
            }
        }
        JSONObject myPoints = new JSONObject().put("sumPoints", user.optInt("points")).put("everydayPoints", everyday)
                .put("disposablePoints", once);
        return new JSONObject().put("status", 0).put("myPoints", myPoints);
    }

    /** The history, newest first, ten a page. */
    JSONObject pointsDetail(JSONObject user, int page) throws JSONException {
        JSONArray history = user.optJSONArray("pointsHistory");
        JSONArray details = new JSONArray();
        int from = (history == null ? 0 : history.length()) - 1 - (Math.max(page, 1) - 1) * PAGE_SIZE;
        for (int i = from; i >= 0 && details.length() < PAGE_SIZE; i--) {
            JSONObject h = history.getJSONObject(i);
            details.put(new JSONObject().put("name", h.optString("name")).put("addtime", h.optString("time"))
                    .put("points", h.optInt("points")));
        }
        return new JSONObject().put("status", 0).put("details", details);
    }

    JSONObject pointsRule() throws JSONException {
        JSONArray rules = backend.seed.getJSONArray("pointsRules");
        JSONArray list = new JSONArray();
        for (int i = 0; i < rules.length(); i++) {
            JSONObject rule = rules.getJSONObject(i);
            list.put(new JSONObject().put("name", rule.getString("name")).put("description", rule.getString("description"))
                    .put("points", rule.getInt("points")).put("maxPoint", rule.getInt("maxPoint")).put("TYPE", rule.getString("TYPE")));
        }
        return new JSONObject().put("status", 0).put("rules", list);
    }
}
