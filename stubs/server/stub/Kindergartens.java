package stub;

import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The backend's paths of the kindergarten introduction. Profiles live in the seed's "kindergartens" array, each
 * {id, name, adress, phone, bigImg, summary, introsList [{id, type ("cert"|"teacher"|"student"), title,
 * description, filePath}]}; a user sees the profiles of the shops (shopsId) of the user's circles, and a user of
 * role 3 may change them. A picture the app uploaded comes as its object key and is kept as the URL the object
 * storage stand-in serves it at.
 */
final class Kindergartens {
    private final Backend backend;
    private final JSONArray kindergartens;

    private Kindergartens(Backend backend) throws JSONException {
        this.backend = backend;
        if (!backend.seed.has("kindergartens")) backend.seed.put("kindergartens", new JSONArray());
        kindergartens = backend.seed.getJSONArray("kindergartens");
    }

    static void register(Backend backend) throws JSONException {
        Kindergartens k = new Kindergartens(backend);
        backend.onUser("/index/introduction.jspx", (user, req) -> new JSONObject().put("status", 0).put("introductionInfo", k.mine(user)));
        backend.onUser("/index/updateShopInfo.jspx", (user, req) -> k.updateShopInfo(user, req));
        backend.onUser("/index/addShopAttch.jspx", (user, req) -> k.addAttach(user, req));
        backend.onUser("/index/updateShopAttch.jspx", (user, req) -> k.updateAttach(user, req));
        backend.onUser("/index/delShopAttch.jspx", (user, req) -> k.deleteAttach(user, req.optInt("id")));
    }

    /** The profiles of the shops of the user's circles. */
    JSONArray mine(JSONObject user) throws JSONException {
        Set<Integer> shops = new LinkedHashSet<>();
        JSONArray circles = backend.myCircles(user);
        for (int i = 0; i < circles.length(); i++) shops.add(circles.getJSONObject(i).optInt("shopsId"));
        JSONArray list = new JSONArray();
        for (int i = 0; i < kindergartens.length(); i++) {
            if (shops.contains(kindergartens.getJSONObject(i).getInt("id"))) list.put(kindergartens.getJSONObject(i));
        }
        return list;
    }

    /** The profile with the id when the user may change it (role 3, one of the user's), else null. */
    JSONObject editable(JSONObject user, int shopId) throws JSONException {
        if (user.optInt("role") != 3) return null;
        JSONArray list = mine(user);
        for (int i = 0; i < list.length(); i++) {
            if (list.getJSONObject(i).getInt("id") == shopId) return list.getJSONObject(i);
        }
        return null;
    }

    static String url(String keyOrUrl) {
        return keyOrUrl.isEmpty() || keyOrUrl.startsWith("http") ? keyOrUrl
                : "http://" + Storage.ENDPOINT_HOST + ":" + Storage.PORT + "/" + Storage.DEFAULT_BUCKET + "/" + keyOrUrl;
    }

    JSONObject updateShopInfo(JSONObject user, JSONObject req) throws JSONException {
        JSONObject shop = editable(user, req.optInt("shopId"));
        if (shop == null) return Backend.error("没有修改权限", -1);
        if (req.has("shopName") && req.optString("shopName").trim().isEmpty()) return Backend.error("园所名称不能为空", -1);
        if (req.has("shopName")) shop.put("name", req.optString("shopName").trim());
        for (String key : new String[]{"adress", "phone", "summary"}) {
            if (req.has(key)) shop.put(key, req.optString(key));
        }
        if (req.has("bigImg")) shop.put("bigImg", url(req.optString("bigImg")));
        return new JSONObject().put("status", 0).put("msg", "保存成功");
    }

    /** The page with the id in one of the profiles the user may change, and that profile, or null. */
    JSONObject[] attach(JSONObject user, int id) throws JSONException {
        JSONArray list = mine(user);
        for (int i = 0; i < list.length(); i++) {
            JSONArray intros = list.getJSONObject(i).getJSONArray("introsList");
            for (int j = 0; j < intros.length(); j++) {
                if (intros.getJSONObject(j).getInt("id") == id && editable(user, list.getJSONObject(i).getInt("id")) != null) {
                    return new JSONObject[]{intros.getJSONObject(j), list.getJSONObject(i)};
                }
            }
        }
        return null;
    }

    /** Takes the page's fields present in the request; the picture under "filepath" (uploaded) or "filePath". */
    static void setFields(JSONObject page, JSONObject req) throws JSONException {
        for (String key : new String[]{"title", "description"}) {
            if (req.has(key)) page.put(key, req.optString(key));
        }
        if (req.has("filepath")) page.put("filePath", url(req.optString("filepath")));
        else if (req.has("filePath")) page.put("filePath", url(req.optString("filePath")));
    }

    JSONObject addAttach(JSONObject user, JSONObject req) throws JSONException {
        JSONObject shop = editable(user, req.optInt("shopId"));
        if (shop == null) return Backend.error("没有修改权限", -1);
        String type = req.optString("type");
        if (!type.equals("cert") && !type.equals("teacher") && !type.equals("student")) return Backend.error("类型不正确", -1);
        int id = 0;
        for (int i = 0; i < kindergartens.length(); i++) {
            JSONArray intros = kindergartens.getJSONObject(i).getJSONArray("introsList");
            for (int j = 0; j < intros.length(); j++) id = Math.max(id, intros.getJSONObject(j).getInt("id"));
        }
        JSONObject page = new JSONObject().put("id", id + 1).put("type", type).put("title", "").put("description", "").put("filePath", "");
        setFields(page, req);
        shop.getJSONArray("introsList").put(page);
        return new JSONObject().put("status", 0).put("msg", "添加成功").put("id", id + 1);
    }

    JSONObject updateAttach(JSONObject user, JSONObject req) throws JSONException {
        JSONObject[] found = attach(user, req.optInt("id"));
        if (found == null) return Backend.error("没有修改权限", -1);
        setFields(found[0], req);
        return new JSONObject().put("status", 0).put("msg", "保存成功");
    }

    JSONObject deleteAttach(JSONObject user, int id) throws JSONException {
        JSONObject[] found = attach(user, id);
        if (found == null) return Backend.error("没有修改权限", -1);
        JSONArray intros = found[1].getJSONArray("introsList");
        for (int i = 0; i < intros.length(); i++) {
            if (intros.getJSONObject(i) == found[0]) intros.remove(i);
        }
        return new JSONObject().put("status", 0).put("msg", "删除成功");
    }
}
