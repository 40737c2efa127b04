package stub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The backend's paths of the home tab's reading: articles (detail, related articles, read counts, each user's
 * favorites and one vote per user), the encyclopedia and story lists by age period and category, the foods by
 * category and keyword, and the blood-type article. Articles, ages, categories and foods come from seed.json
 * ("articleStore", "articleAges", "articleClassify", "foodTypes", "foods", "bloodArticle"); favorites, votes
 * and read counts are kept in memory.
 */
final class Articles {
    /** Rows in one page of a list. */
    static final int PAGE = 5;

    private final Backend backend;
    private final Map<Integer, JSONObject> articles = new LinkedHashMap<>();
    private final Map<Integer, JSONObject> foods = new LinkedHashMap<>();
    /** Each user's favorite article ids, in the order favorited. */
    final Map<Integer, Set<Integer>> favorites = new HashMap<>();
    /** Each article's votes: user id to up (true) or down (false). */
    final Map<Integer, Map<Integer, Boolean>> votes = new HashMap<>();

    private Articles(Backend backend) throws JSONException {
        this.backend = backend;
        JSONArray a = backend.seed.getJSONArray("articleStore");
        for (int i = 0; i < a.length(); i++) articles.put(a.getJSONObject(i).getInt("articleId"), a.getJSONObject(i));
        JSONArray f = backend.seed.getJSONArray("foods");
        for (int i = 0; i < f.length(); i++) foods.put(f.getJSONObject(i).getInt("id"), f.getJSONObject(i));
    }

    static void register(Backend backend) throws JSONException {
        Articles p = new Articles(backend);
        backend.onUser("/article/show.jspx", (user, req) -> p.show(user, req.optInt("articleId")));
        backend.onUser("/article/favorite.jspx", (user, req) -> p.favorite(user, req.optInt("articleId")));
        backend.onUser("/article/upDown.jspx", (user, req) -> p.vote(user, req.optInt("articleId"), req.optBoolean("ifUp")));
        backend.onUser("/article/articleByPeriod.jspx", (user, req) -> p.byPeriod(req, false));
        backend.onUser("/article/videoByPeriod.jspx", (user, req) -> p.byPeriod(req, true));
        backend.onUser("/article/classify.jspx", (user, req) -> p.classify(req));
        backend.onUser("/article/articleByFavorite.jspx", (user, req) -> p.byFavorite(user, req.optInt("page", 1)));
        backend.onUser("/article/foodType.jspx", (user, req) -> new JSONObject().put("status", 0)
                .put("articles", backend.seed.getJSONArray("foodTypes")));
        backend.onUser("/article/foodList.jspx", (user, req) -> p.foodList(req.optInt("typeId"), null, req));
        backend.onUser("/article/foodQuery.jspx", (user, req) -> p.foodList(0, req.optString("keyword").trim(), req));
        backend.onUser("/article/foodDetail.jspx", (user, req) -> p.foodDetail(req.optInt("foodId")));
        backend.on("/user/blood.jspx", (req, exchange) -> new JSONObject().put("status", 0)
                .put("content", new JSONObject().put("result", backend.seed.getString("bloodArticle"))));
    }

    /** An article as a list row: "images" is a string holding a JSON array of {url}. */
    static JSONObject row(JSONObject article) throws JSONException {
        JSONArray images = new JSONArray();
        JSONArray urls = article.getJSONArray("images");
        for (int i = 0; i < urls.length(); i++) images.put(new JSONObject().put("url", urls.getString(i)));
        return new JSONObject().put("articleId", article.getInt("articleId")).put("title", article.getString("title"))
                .put("type", article.getInt("type")).put("date", article.getString("date"))
                .put("readTimes", article.getInt("readTimes")).put("images", images.toString());
    }

    static String url(String kind, int id) {
        return "https://app.example/share/" + kind + ".jspx?id=" + id;
    }

    /** The article with the user's favorite mark, the votes and up to three related articles of its category; counts a read. */
    JSONObject show(JSONObject user, int articleId) throws JSONException {
        JSONObject article = articles.get(articleId);
        if (article == null) return Backend.error("文章不存在", -1);
        article.put("readTimes", article.getInt("readTimes") + 1);
        JSONArray related = new JSONArray();
        for (JSONObject other : articles.values()) {
            if (other != article && other.getString("classify").equals(article.getString("classify")) && related.length() < 3) {
                related.put(row(other).put("img", other.getJSONArray("images").getString(0)).put("atTime", other.getString("date"))
                        .put("count", other.getInt("readTimes")));
            }
        }
        return counts(articleId).put("status", 0).put("title", article.getString("title"))
                .put("content", article.getString("content")).put("url", url("article", articleId))
                .put("ifFavorite", favoritesOf(user).contains(articleId) ? 1 : 0).put("relativeArticles", related);
    }

    Set<Integer> favoritesOf(JSONObject user) throws JSONException {
        return favorites.computeIfAbsent(user.getInt("userId"), k -> new LinkedHashSet<>());
    }

    /** Favorites the article for the user, or takes it out of the favorites if it is in them. */
    JSONObject favorite(JSONObject user, int articleId) throws JSONException {
        if (!articles.containsKey(articleId)) return Backend.error("文章不存在", -1);
        Set<Integer> mine = favoritesOf(user);
        boolean now = mine.remove(articleId) ? false : mine.add(articleId);
        return new JSONObject().put("status", 0).put("ifFavorite", now ? 1 : 0).put("msg", now ? "收藏成功" : "已取消收藏");
    }

    JSONObject counts(int articleId) throws JSONException {
        int up = 0, down = 0;
        for (boolean v : votes.getOrDefault(articleId, new HashMap<>()).values()) {
            if (v) up++; else down++;
        }
        return new JSONObject().put("up", up).put("down", down);
    }

    /** One vote per user and article. */
    JSONObject vote(JSONObject user, int articleId, boolean up) throws JSONException {
        if (!articles.containsKey(articleId)) return Backend.error("文章不存在", -1);
        Map<Integer, Boolean> mine = votes.computeIfAbsent(articleId, k -> new HashMap<>());
        if (mine.containsKey(user.getInt("userId"))) return Backend.error("您已经投过票了", -1);
        mine.put(user.getInt("userId"), up);
        return counts(articleId).put("status", 0).put("msg", up ? "已赞" : "已踩");
    }

    /** Whether the article falls in the request's period and category (each filter only when given). */
    static boolean matches(JSONObject article, JSONObject req) throws JSONException {
        String begin = req.optString("beginPeriod"), end = req.optString("endPeriod"), classify = req.optString("classify");
        return (begin.isEmpty() || article.getInt("beginPeriod") >= Integer.parseInt(begin))
                && (end.isEmpty() || article.getInt("endPeriod") <= Integer.parseInt(end))
                && (classify.isEmpty() || article.getString("classify").equals(classify));
    }

    static JSONArray page(List<JSONObject> rows, int page) {
        JSONArray out = new JSONArray();
        for (int i = (Math.max(page, 1) - 1) * PAGE; i < rows.size() && i < Math.max(page, 1) * PAGE; i++) out.put(rows.get(i));
        return out;
    }

    /** The encyclopedia (videos false) or the stories (videos true), filtered and paged. */
    JSONObject byPeriod(JSONObject req, boolean videos) throws JSONException {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject article : articles.values()) {
            if ((article.getInt("type") == 1) == videos && matches(article, req)) rows.add(row(article));
        }
        return new JSONObject().put("status", 0).put("articles", page(rows, req.optInt("page", 1)));
    }

    /** The age periods, and the categories that have articles in the chosen period (the first one if none is chosen). */
    JSONObject classify(JSONObject req) throws JSONException {
        JSONArray ages = backend.seed.getJSONArray("articleAges");
        String begin = req.optString("beginPeriod", ages.getJSONObject(0).getString("beginPeriod"));
        String end = req.optString("endPeriod", ages.getJSONObject(0).getString("endPeriod"));
        JSONObject period = new JSONObject().put("beginPeriod", begin).put("endPeriod", end);
        JSONArray all = backend.seed.getJSONArray("articleClassify"), result = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            for (JSONObject article : articles.values()) {
                period.put("classify", all.getJSONObject(i).getString("code"));
                if (matches(article, period)) {
                    result.put(all.getJSONObject(i));
                    break;
                }
            }
        }
        return new JSONObject().put("status", 0).put("ages", ages).put("result", result)
                .put("beginPeriod", begin).put("endPeriod", end);
    }

    /** The user's favorites, the latest first, paged. */
    JSONObject byFavorite(JSONObject user, int page) throws JSONException {
        List<JSONObject> rows = new ArrayList<>();
        for (int id : favoritesOf(user)) rows.add(0, row(articles.get(id)));
        return new JSONObject().put("status", 0).put("articles", page(rows, page));
    }

    /**
     * A category's foods (keyword null) or the foods whose name holds the keyword (none for an empty one), with
     * their count; paged when the request has a page.
     */
    JSONObject foodList(int typeId, String keyword, JSONObject req) throws JSONException {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject food : foods.values()) {
            if (keyword == null ? food.getInt("typeId") == typeId : !keyword.isEmpty() && food.getString("name").contains(keyword)) {
                rows.add(food);
            }
        }
        JSONArray list = req.has("page") ? page(rows, req.optInt("page")) : new JSONArray(rows);
        return new JSONObject().put("status", 0).put("count", rows.size()).put("foods", list);
    }

    JSONObject foodDetail(int foodId) throws JSONException {
        JSONObject food = foods.get(foodId);
        if (food == null) return Backend.error("食物不存在", -1);
        return new JSONObject().put("status", 0).put("foods", new JSONArray().put(food)).put("url", url("food", foodId));
    }
}
