package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the app's backend, not its code: an HTTPS server (and a plain HTTP one) on this machine
 * that answers the *.jspx paths the app calls, whatever the host name, keeping users, circles and the
 * rest in memory and computing each reply from the request. Its first data comes from stubs/data/seed.json.
 * Replies carry Content-Type application/json and a body length; a failure is {"error": text, "status": n}.
 */
public final class Backend {
    /** Folder of the stand-ins (keys, data), from the setting stub.dir. */
    public static final File DIR = new File(System.getProperty("stub.dir", "stubs"));
    private static Backend running;

    final Map<String, JSONObject> users = new LinkedHashMap<>();
    final Map<Integer, JSONObject> circles = new LinkedHashMap<>();
    public final JSONObject seed;

    /** The SMS gateway stand-in: the last code "sent" to each phone. */
    final Map<String, String> smsCodes = new HashMap<>();
    /** What the backend logged, such as each SMS code it "sent". */
    public final List<String> log = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();

    private Backend(JSONObject seed) throws JSONException {
        this.seed = seed;
        JSONArray u = seed.getJSONArray("users");
        for (int i = 0; i < u.length(); i++) {
            JSONObject user = u.getJSONObject(i);
            users.put(user.getString("phone"), user);
        }
        JSONArray c = seed.getJSONArray("circles");
        for (int i = 0; i < c.length(); i++) {
            circles.put(c.getJSONObject(i).getInt("circleId"), c.getJSONObject(i));
        }
        startChainPaths();
        Accounts.register(this);
        Profile.register(this);
        Circles.register(this);
        Articles.register(this);
        Signs.register(this);
        Notices.register(this);
        Letters.register(this);
        Kindergartens.register(this);
        Scores.register(this);
        Posts.register(this);
        Points.register(this);
        Shops.register(this);
    }

    /** Starts the servers once per process (HTTPS on 443, HTTP on 80) and returns the backend. */
    public static synchronized Backend start() throws Exception {
        if (running == null) {
            String text = new String(Files.readAllBytes(new File(DIR, "data/seed.json").toPath()), StandardCharsets.UTF_8);
            Backend backend = new Backend(new JSONObject(text));
            // The address the app's host names resolve to through stubs/hosts.
            InetAddress address = InetAddress.getByName("api.example");
            HttpsServer https = HttpsServer.create(new InetSocketAddress(address, 443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(serverTls()));
            HttpServer http = HttpServer.create(new InetSocketAddress(address, 80), 0);
            for (HttpServer server : new HttpServer[]{https, http}) {
                server.createContext("/", backend::serve);
                server.setExecutor(Stubs.daemonThreads("stub-backend"));
                server.start();
            }
            running = backend;
        }
        return running;
    }

    /** The running backend, or null before start() (the chat stand-in reads users and circles from it). */
    static synchronized Backend running() {
        return running;
    }

    static SSLContext serverTls() throws Exception {
        char[] password = "KEYSTORE_PASSWORD".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(DIR, "keys/server.p12"))) {
            ks.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = readAll(exchange.getRequestBody());
        byte[] reply;
        String type = "application/json;charset=UTF-8";
        try {
            Object answer;
            synchronized (this) {
                answer = answer(path, exchange, body);
            }
            if (answer instanceof byte[]) {
                reply = (byte[]) answer;
                type = "application/octet-stream";
            } else if (answer instanceof String) {
                reply = ((String) answer).getBytes(StandardCharsets.UTF_8);
                type = "text/html;charset=UTF-8";
            } else if (answer == null) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            } else {
                reply = answer.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            reply = error(String.valueOf(e), -1).toString().getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    /** A path's reply from the request's JSON body; a JSONObject, a String (an HTML page), bytes, or null (404). */
    interface Path {
        Object answer(JSONObject req, HttpExchange exchange) throws Exception;
    }

    /** A path that needs the signed-in user: its userId and token must match, else the session has expired. */
    interface UserPath {
        Object answer(JSONObject user, JSONObject req) throws Exception;
    }

    private final Map<String, Path> paths = new HashMap<>();

    void on(String path, Path answer) {
        paths.put(path, answer);
    }

    void onUser(String path, UserPath answer) {
        on(path, (req, exchange) -> {
            JSONObject user = authed(req);
            return user == null ? expired() : answer.answer(user, req);
        });
    }

    private void startChainPaths() {
        on("/user/login.jspx", (req, exchange) -> login(req));
        on("/user/smsSend.jspx", (req, exchange) -> sendSms(req.optString("phone")));
        on("/user/version.jspx", (req, exchange) -> version(exchange.getRequestHeaders().getFirst("User-Agent")));
        onUser("/index/module.jspx", (user, req) -> modules(user));
        onUser("/circle/circleList.jspx", (user, req) -> circleList(user));
        onUser("/circle/member.jspx", (user, req) -> members(req.optInt("circleId")));
    }

    /** Answers a path as to a request with this body, as another user of the app would ask it. */
    public synchronized Object post(String path, JSONObject req) throws Exception {
        return paths.get(path).answer(req, null);
    }

    private Object answer(String path, HttpExchange exchange, byte[] body) throws Exception {
        String text = new String(body, StandardCharsets.UTF_8).trim();
        JSONObject req = text.startsWith("{") ? new JSONObject(text) : new JSONObject();
        Path answer = paths.get(path);
        return answer != null ? answer.answer(req, exchange) : error("no such path: " + path, -1);
    }

    // ---- replies -------------------------------------------------------------------------------

    static JSONObject error(String message, int status) {
        try {
            return new JSONObject().put("error", message).put("status", status);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    static JSONObject expired() {
        return error("登录已过期，请重新登录", -2);
    }

    /** The user whose userId and token the request carries, or null. */
    JSONObject authed(JSONObject req) {
        for (JSONObject user : users.values()) {
            if (user.optInt("userId") == req.optInt("userId", -1) && user.optString("token").equals(req.optString("token"))) {
                return user;
            }
        }
        return null;
    }

    /** The user record as the app stores it after a login: the user less the password, with the third-party parameters. */
    JSONObject userRecord(JSONObject user) throws JSONException {
        JSONObject record = new JSONObject(user.toString());
        record.remove("passwd");
        record.put("status", 0);
        String third = seed.getJSONObject("thirdParam").toString();
        record.put("thirdParam", Base64.getEncoder().encodeToString(third.getBytes(StandardCharsets.UTF_8)));
        return record;
    }

    JSONObject login(JSONObject req) throws JSONException {
        JSONObject user = users.get(req.optString("phone"));
        if (user != null && !user.has("passwd")) return Accounts.passwordNotSet();
        if (user == null || !user.optString("passwd").equals(req.optString("passwd"))) {
            return error("手机号或密码错误", -1);
        }
        JSONObject unknownDevice = Accounts.unknownDevice(user, req);
        if (unknownDevice != null) return unknownDevice;
        return loggedIn(user);
    }

    /** The record a login answers: a new token for the user, then the user as the app stores it. */
    JSONObject loggedIn(JSONObject user) throws JSONException {
        user.put("token", UUID.randomUUID().toString());
        return userRecord(user);
    }

    /** Makes a random code for the phone, keeps it and "sends" it by writing phone and code to the log. */
    JSONObject sendSms(String phone) throws JSONException {
        if (phone.isEmpty()) return error("请输入手机号", -1);
        String code = String.format("%06d", random.nextInt(1000000));
        smsCodes.put(phone, code);
        log("SMS to " + phone + ": " + code);
        return new JSONObject().put("status", 0).put("msg", "验证码已发送");
    }

    /** Whether the code is the one last sent to the phone. */
    boolean smsCodeMatches(String phone, String code) {
        return !code.isEmpty() && code.equals(smsCodes.get(phone));
    }

    void log(String line) {
        System.out.println("[backend] " + line);
        log.add(line);
    }

    JSONObject version(String userAgent) throws JSONException {
        JSONObject latest = seed.getJSONObject("version");
        Matcher m = Pattern.compile("_andorid_([0-9.]+)_").matcher(userAgent == null ? "" : userAgent);
        if (m.find() && compareVersions(m.group(1), latest.getString("versionName")) < 0) {
            return new JSONObject().put("version", latest);
        }
        return new JSONObject();
    }

    static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? Integer.parseInt(x[i]) : 0, q = i < y.length ? Integer.parseInt(y[i]) : 0;
            if (p != q) return Integer.compare(p, q);
        }
        return 0;
    }

    JSONObject modules(JSONObject user) throws JSONException {
        return new JSONObject().put("status", 0).put("role", user.optInt("role"))
                .put("module", seed.getJSONArray("modules")).put("articles", seed.optJSONArray("articles"));
    }

    /** The circles the user is a member of, with the user's role in each. */
    JSONArray myCircles(JSONObject user) throws JSONException {
        JSONArray mine = new JSONArray();
        for (JSONObject circle : circles.values()) {
            JSONArray members = circle.getJSONArray("members");
            for (int i = 0; i < members.length(); i++) {
                if (members.getJSONObject(i).getInt("id") == user.getInt("userId")) {
                    JSONObject c = new JSONObject(circle.toString());
                    c.remove("members");
                    c.put("id", c.getInt("circleId")).put("role", members.getJSONObject(i).optInt("role"))
                            .put("count", members.length());
                    mine.put(c);
                }
            }
        }
        return mine;
    }

    JSONObject circleList(JSONObject user) throws JSONException {
        return new JSONObject().put("status", 0).put("myCircle", myCircles(user)).put("shopTypes", seed.optJSONArray("shopTypes"));
    }

    JSONObject members(int circleId) throws JSONException {
        JSONObject circle = circles.get(circleId);
        if (circle == null) return error("圈子不存在", -1);
        JSONArray members = new JSONArray();
        JSONArray ids = circle.getJSONArray("members");
        for (int i = 0; i < ids.length(); i++) {
            JSONObject m = ids.getJSONObject(i);
            JSONObject user = userById(m.getInt("id"));
            boolean muted = Circles.isMuted(m);
            members.put(new JSONObject().put("id", m.getInt("id")).put("role", m.optInt("role"))
                    .put("nickName", m.optString("nickName", user == null ? "" : user.optString("nickName")))
                    .put("headImg", user == null ? "" : user.optString("headImageUrl"))
                    .put("status", muted ? 2 : 0).put("muteEndTime", muted ? m.optString("muteEndTime") : ""));
        }
        return new JSONObject().put("status", 0).put("members", members);
    }

    JSONObject userById(int id) {
        for (JSONObject user : users.values()) {
            if (user.optInt("userId") == id) return user;
        }
        return null;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
