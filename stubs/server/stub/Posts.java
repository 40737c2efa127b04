package stub;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The backend's paths of the posts ("dynamics") of the campus activities (moduleType 1) and the growth record
 * (moduleType 2): the feed, a member's posts, one post, publishing, deleting, likes and comments. The posts are
 * kept in the seed's "posts" array (newest last), each as the feed shows it plus "moduleType" and "range"; each
 * change is made there, and the next reply is computed from it. Who sees a post: its author always; others when
 * its range is "public", or "default" and they share a circle with the author ("private": the author alone).
 */
final class Posts {
    /** Posts in one page of the feed. */
    static final int PAGE = 10;

    private final Backend backend;

    private Posts(Backend backend) {
        this.backend = backend;
    }

    static void register(Backend backend) {
        Posts p = new Posts(backend);
        backend.onUser("/index/dynamicList.jspx", (user, req) -> p.list(user, req, 0));
        backend.onUser("/index/myDynamic.jspx", (user, req) -> p.list(user, req, req.optInt("fromUser")));
        backend.onUser("/index/getDynamicInfo.jspx", (user, req) -> p.info(user, req.optInt("dynamicId")));
        backend.onUser("/index/saveDynamic.jspx", (user, req) -> p.save(user, req));
        backend.onUser("/index/delDynamic.jspx", (user, req) -> p.delete(user, req.optInt("dynamicId")));
        backend.onUser("/index/dynamicUpDown.jspx", (user, req) -> p.like(user, req.optInt("dynamicId")));
        backend.onUser("/index/dynamicComment.jspx", (user, req) -> p.comment(user, req));
    }

    JSONArray posts() throws JSONException {
        JSONArray posts = backend.seed.optJSONArray("posts");
        if (posts == null) {
            posts = new JSONArray();
            backend.seed.put("posts", posts);
        }
        return posts;
    }

    JSONObject post(int id) throws JSONException {
        JSONArray posts = posts();
        for (int i = 0; i < posts.length(); i++) {
            if (posts.getJSONObject(i).getInt("id") == id) return posts.getJSONObject(i);
        }
        return null;
    }

    /** Whether the user may see the post. */
    boolean visible(JSONObject user, JSONObject post) throws JSONException {
        int me = user.getInt("userId"), author = post.getInt("fromUser");
        String range = post.optString("range", "default");
        if (me == author || range.equals("public")) return true;
        if (range.equals("private")) return false;
        for (JSONObject circle : backend.circles.values()) {
            JSONArray members = circle.getJSONArray("members");
            boolean mine = false, theirs = false;
            for (int i = 0; i < members.length(); i++) {
                int id = members.getJSONObject(i).getInt("id");
                mine |= id == me;
                theirs |= id == author;
            }
            if (mine && theirs) return true;
        }
        return false;
    }

    /** The post as the app reads it: its keys with the author's current name and head image. */
    JSONObject shown(JSONObject post) throws JSONException {
        JSONObject out = new JSONObject(post.toString());
        JSONObject author = backend.userById(post.getInt("fromUser"));
        out.put("nickName", author == null ? "" : author.optString("nickName"));
        out.put("headImg", author == null ? "" : author.optString("headImageUrl"));
        return out;
    }

    /** One page (from 1) of the posts of the module type the user may see, newest first; of one author when fromUser is given. */
    JSONObject list(JSONObject user, JSONObject req, int fromUser) throws JSONException {
        int moduleType = req.optInt("moduleType"), page = Math.max(1, req.optInt("page", 1));
        JSONArray posts = posts(), out = new JSONArray();
        int skip = (page - 1) * PAGE;
        for (int i = posts.length() - 1; i >= 0 && out.length() < PAGE; i--) {
            JSONObject post = posts.getJSONObject(i);
            if (post.optInt("moduleType") != moduleType || !visible(user, post)) continue;
            if (fromUser != 0 && post.getInt("fromUser") != fromUser) continue;
            if (skip-- > 0) continue;
            out.put(shown(post));
        }
        return new JSONObject().put("status", 0).put("dynamicList", out);
    }

    JSONObject info(JSONObject user, int id) throws JSONException {
        JSONObject post = post(id);
        if (post == null || !visible(user, post)) return Backend.error("动态不存在", -1);
        return new JSONObject().put("status", 0).put("myDynamicInfo", shown(post));
    }

    JSONObject save(JSONObject user, JSONObject req) throws JSONException {
        String content = req.optString("content");
        String attaches = req.optString("attaches");
        if (content.trim().isEmpty() && attaches.isEmpty()) return Backend.error("请输入内容或选择图片", -1);
        JSONArray attachs = new JSONArray();
        for (String url : attaches.split(",")) {
            if (!url.isEmpty()) attachs.put(new JSONObject().put("attachUrl", url));
        }
        JSONArray posts = posts();
        int id = 1;
        for (int i = 0; i < posts.length(); i++) id = Math.max(id, posts.getJSONObject(i).getInt("id") + 1);
        JSONObject post = new JSONObject().put("id", id).put("moduleType", req.optInt("moduleType"))
                .put("fromUser", user.getInt("userId")).put("content", content).put("attachs", attachs)
                .put("publishAddress", req.optString("address")).put("range", req.optString("range", "default"))
                .put("publishTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()))
                .put("upDowns", new JSONArray()).put("comments", new JSONArray());
        posts.put(post);
        return new JSONObject().put("status", 0).put("msg", "发布成功").put("id", id);
    }

    /** Only the author deletes a post. */
    JSONObject delete(JSONObject user, int id) throws JSONException {
        JSONObject post = post(id);
        if (post == null) return Backend.error("动态不存在", -1);
        if (post.getInt("fromUser") != user.getInt("userId")) return Backend.error("只能删除自己的动态", -1);
        JSONArray posts = posts();
        for (int i = 0; i < posts.length(); i++) {
            if (posts.getJSONObject(i) == post) posts.remove(i);
        }
        return new JSONObject().put("status", 0).put("msg", "删除成功");
    }

    /** Likes the post, or takes the user's like back. */
    JSONObject like(JSONObject user, int id) throws JSONException {
        JSONObject post = post(id);
        if (post == null || !visible(user, post)) return Backend.error("动态不存在", -1);
        JSONArray likes = post.getJSONArray("upDowns");
        for (int i = 0; i < likes.length(); i++) {
            if (likes.getJSONObject(i).getInt("id") == user.getInt("userId")) {
                likes.remove(i);
                return new JSONObject().put("status", 0).put("liked", false);
            }
        }
        likes.put(new JSONObject().put("id", user.getInt("userId")).put("nickName", user.optString("nickName")));
        return new JSONObject().put("status", 0).put("liked", true);
    }

    /** A comment on the post (superId 0) or a reply to its comment superId. */
    JSONObject comment(JSONObject user, JSONObject req) throws JSONException {
        JSONObject post = post(req.optInt("dynamicId"));
        if (post == null || !visible(user, post)) return Backend.error("动态不存在", -1);
        String content = req.optString("commentContent");
        if (content.trim().isEmpty()) return Backend.error("评论内容不能为空", -1);
        JSONArray comments = post.getJSONArray("comments");
        int superId = req.optInt("superId"), id = 1;
        JSONObject replied = null;
        for (JSONObject p : iterate(posts())) {
            for (JSONObject c : iterate(p.getJSONArray("comments"))) {
                id = Math.max(id, c.getInt("commentId") + 1);
                if (p == post && c.getInt("commentId") == superId) replied = c;
            }
        }
        if (superId != 0 && replied == null) return Backend.error("评论不存在", -1);
        JSONObject comment = new JSONObject().put("commentId", id).put("curruserId", user.getInt("userId"))
                .put("curruserName", user.optString("nickName")).put("commentContent", content)
                .put("superuserId", replied == null ? 0 : replied.getInt("curruserId"));
        if (replied != null) comment.put("superuserName", replied.getString("curruserName"));
        comments.put(comment);
        return new JSONObject().put("status", 0).put("commentId", id);
    }

    private static JSONObject[] iterate(JSONArray array) throws JSONException {
        JSONObject[] out = new JSONObject[array.length()];
        for (int i = 0; i < out.length; i++) out[i] = array.getJSONObject(i);
        return out;
    }
}
