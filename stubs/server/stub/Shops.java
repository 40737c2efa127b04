package stub;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The backend's paths of the cameras and the shops: a circle's camera tab (the prices, or its cameras once
 * the circle has a camera service), the orders for a service, the cameras of the user's circles and of the
 * circles the user manages, a camera's settings; the shops by type, city, area, keyword and order, the areas
 * of a city, the circles of a shop (joining one is the circles area's path). Cameras, prices, shop types,
 * shops and areas come from the seed's "cameras", "cameraPrices", "shopTypes", "shops" and "areas"; a circle's
 * shop is its "shopsId".
 * No payment is made here: an order stays unpaid, and the payment host's unified order answers that it is
 * not paid. A camera service is given only by {@link #giveCameraService}, a test's own call.
 */
public final class Shops {
    /** Shops a page of the shop list. */
    static final int PAGE_SIZE = 5;
    private static Shops running;

    private final Backend backend;
    /** Each circle's camera service: the last day it runs. */
    private final Map<Integer, LocalDate> services = new HashMap<>();

    private Shops(Backend backend) {
        this.backend = backend;
    }

    static void register(Backend backend) {
        Shops s = new Shops(backend);
        running = s;
        backend.onUser("/circle/cameraList.jspx", (user, req) -> s.cameraList(user, req.optInt("circleId")));
        backend.onUser("/circle/cameraBuy.jspx", (user, req) -> s.cameraBuy(user, req));
        backend.onUser("/circle/circleCameraList.jspx", (user, req) -> s.camerasByCircle(user, false));
        backend.onUser("/circle/cameraListByRole.jspx", (user, req) -> s.camerasByCircle(user, true));
        backend.onUser("/circle/updateCameraInfo.jspx", (user, req) -> s.updateCamera(user, req));
        backend.onUser("/circle/area.jspx", (user, req) -> s.areas(req.optString("city")));
        backend.onUser("/circle/shops.jspx", (user, req) -> s.shops(req));
        backend.onUser("/circle/getShopsCircle.jspx", (user, req) -> s.shopCircles(user, req.optInt("shopsId")));
        backend.on("/pay/unifiedorder", (req, exchange) -> "<xml><return_code>FAIL</return_code>"
                + "<return_msg>NOTPAID</return_msg></xml>");
    }

    /** Gives the circle a camera service for the months from today: a test's own call, as a paid order would. */
    public static synchronized void giveCameraService(int circleId, int months) {
        running.services.put(circleId, LocalDate.now().plusMonths(months));
    }

    public static synchronized boolean hasCameraService(int circleId) {
        return running.hasService(circleId);
    }

    private boolean hasService(int circleId) {
        LocalDate until = services.get(circleId);
        return until != null && !until.isBefore(LocalDate.now());
    }

    /** The user's role in the circle, or -1 if the user is not a member. */
    private int role(JSONObject user, JSONObject circle) {
        JSONArray members = circle.optJSONArray("members");
        for (int i = 0; members != null && i < members.length(); i++) {
            if (members.optJSONObject(i).optInt("id") == user.optInt("userId")) return members.optJSONObject(i).optInt("role");
        }
        return -1;
    }

    private List<JSONObject> seedList(String key) {
        List<JSONObject> list = new ArrayList<>();
        JSONArray array = backend.seed.optJSONArray(key);
        for (int i = 0; array != null && i < array.length(); i++) list.add(array.optJSONObject(i));
        return list;
    }

    /** The circle's cameras; only those switched on unless all are asked for. */
    private JSONArray cameras(int circleId, boolean all) throws JSONException {
        JSONArray cameras = new JSONArray();
        for (JSONObject camera : seedList("cameras")) {
            if (camera.optInt("circleId") == circleId && (all || camera.optInt("status") != 0)) {
                cameras.put(new JSONObject(camera.toString()));
            }
        }
        return cameras;
    }

    /** The circle's cameras if it has a camera service, else the prices of one. */
    JSONObject cameraList(JSONObject user, int circleId) throws JSONException {
        JSONObject circle = backend.circles.get(circleId);
        if (circle == null || role(user, circle) < 0) return Backend.error("您不在该圈子中", -1);
        if (hasService(circleId)) {
            return new JSONObject().put("status", 0).put("type", "cameraList").put("result", cameras(circleId, false));
        }
        return new JSONObject().put("status", 0).put("type", "priceList").put("result", backend.seed.optJSONArray("cameraPrices"));
    }

    /** Takes an order for the price, written to the log; it stays unpaid, as no payment reaches this machine. */
    JSONObject cameraBuy(JSONObject user, JSONObject req) throws JSONException {
        JSONObject circle = backend.circles.get(req.optInt("circleId"));
        if (circle == null || role(user, circle) < 0) return Backend.error("您不在该圈子中", -1);
        JSONObject price = null;
        for (JSONObject p : seedList("cameraPrices")) {
            if (p.optString("id").equals(req.optString("priceId"))) price = p;
        }
        if (price == null) return Backend.error("请选择价格", -1);
        if (req.optString("orderCode").isEmpty()) return Backend.error("订单号不能为空", -1);
        backend.log("camera order " + req.optString("orderCode") + " for circle " + circle.optInt("circleId") + ": "
                + price.optString("money") + "元 " + req.optString("payType") + ", unpaid");
        return new JSONObject().put("status", 0).put("msg", "订单已生成").put("orderCode", req.optString("orderCode"));
    }

    /** Each circle's name with its cameras: the user's circles that have a camera service, or all circles the user manages. */
    JSONObject camerasByCircle(JSONObject user, boolean managed) throws JSONException {
        JSONObject result = new JSONObject();
        for (JSONObject circle : backend.circles.values()) {
            int role = role(user, circle);
            int id = circle.optInt("circleId");
            if (managed ? role == 1 : role >= 0 && hasService(id)) {
                JSONArray cameras = cameras(id, managed);
                if (cameras.length() > 0) result.put(circle.optString("name"), cameras);
            }
        }
        return new JSONObject().put("status", 0).put("result", result);
    }

    /** Changes the camera's settings that the request carries; only a manager of its circle may. */
    JSONObject updateCamera(JSONObject user, JSONObject req) throws JSONException {
        JSONObject camera = null;
        for (JSONObject c : seedList("cameras")) {
            if (c.optInt("id") == req.optInt("cameraId", -1)) camera = c;
        }
        if (camera == null) return Backend.error("摄像头不存在", -1);
        JSONObject circle = backend.circles.get(camera.optInt("circleId"));
        if (circle == null || role(user, circle) != 1) return Backend.error("您不是该圈子的管理员", -1);
        if (req.has("name") && req.optString("name").trim().isEmpty()) return Backend.error("摄像头名称不能为空", -1);
        for (String key : new String[]{"name", "amBeginTime", "amEndTime", "pmBeginTime", "pmEndTime", "workDate"}) {
            if (req.has(key)) camera.put(key, req.optString(key));
        }
        if (req.has("cameraStatus")) camera.put("status", req.optInt("cameraStatus"));
        return new JSONObject().put("status", 0).put("msg", "摄像头设置已保存");
    }

    /** The areas of the city, each with the number of its shops. */
    JSONObject areas(String city) throws JSONException {
        JSONArray areas = new JSONArray();
        JSONObject byCity = backend.seed.optJSONObject("areas");
        JSONArray list = byCity == null ? null : byCity.optJSONArray(city);
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject area = list.optJSONObject(i);
            int count = 0;
            for (JSONObject shop : seedList("shops")) {
                if (shop.optString("areaCode").equals(area.optString("code"))) count++;
            }
            areas.put(new JSONObject(area.toString()).put("count", count));
        }
        return new JSONObject().put("status", 0).put("result", areas);
    }

    /** The shops of the type in the city (and area, and with the keyword in the name), in the order asked, a page. */
    JSONObject shops(JSONObject req) throws JSONException {
        double lon = Double.parseDouble(req.optString("longitude", "0")), lat = Double.parseDouble(req.optString("latitude", "0"));
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject shop : seedList("shops")) {
            if (shop.optString("typeId").equals(req.optString("typeId")) && shop.optString("city").equals(req.optString("city"))
                    && (req.optString("area").isEmpty() || shop.optString("areaCode").equals(req.optString("area")))
                    && shop.optString("name").contains(req.optString("keyWord"))) {
                JSONObject s = new JSONObject(shop.toString());
                s.put("km", km(lat, lon, shop.optDouble("latitude"), shop.optDouble("longitude")));
                s.put("distance", String.format("%.1fkm", s.getDouble("km")));
                found.add(s);
            }
        }
        String order = req.optString("order");
        if (order.equals("grade desc")) found.sort(Comparator.comparingInt((JSONObject s) -> -s.optInt("grade")));
        else if (order.equals("distance")) found.sort(Comparator.comparingDouble((JSONObject s) -> s.optDouble("km")));
        JSONArray page = new JSONArray();
        int from = (Math.max(req.optInt("page", 1), 1) - 1) * PAGE_SIZE;
        for (int i = from; i < found.size() && i < from + PAGE_SIZE; i++) {
            found.get(i).remove("km");
            page.put(found.get(i));
        }
        return new JSONObject().put("status", 0).put("shops", page);
    }

    /** Great-circle distance in kilometres. */
    static double km(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371 * 2 * Math.asin(Math.sqrt(a));
    }

    /** The circles of the shop that the user is not in yet. */
    JSONObject shopCircles(JSONObject user, int shopsId) throws JSONException {
        JSONArray circles = new JSONArray();
        for (JSONObject circle : backend.circles.values()) {
            if (circle.optInt("shopsId") == shopsId && role(user, circle) < 0) {
                circles.put(new JSONObject().put("circleId", circle.optInt("circleId")).put("name", circle.optString("name"))
                        .put("description", circle.optString("description")).put("image", circle.optString("image"))
                        .put("ifCheck", circle.optBoolean("ifCheck")));
            }
        }
        return new JSONObject().put("status", 0).put("circles", circles);
    }
}
