package stub;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the object storage (Aliyun OSS) the app's OSS SDK talks to, not the real service: a plain HTTP
 * server on 127.0.0.1:8090 that keeps objects in memory. PUT stores the body under bucket + key (200, ETag),
 * GET serves it (Content-Length, Content-Type, ETag, Last-Modified, x-oss-request-id, x-oss-hash-crc64ecma;
 * one byte range), HEAD answers the same headers without a body, DELETE removes it (204); a missing object is a
 * 404 with OSS's error XML (Code NoSuchKey).
 * <p>
 * Bucket and key, as the SDK addresses them: with Host {@code <bucket>.oss.example} the bucket is the Host's
 * first label and the key the whole path; with any other Host the first path segment is the bucket and the rest
 * the key. The SDK (2.9.21) puts the bucket in the path for an endpoint whose host it takes for an IP address,
 * and under Robolectric it takes {@code oss.example} for one (android.net.InetAddresses.isNumericAddress
 * resolves the name through the hosts file), so the app's requests come as
 * {@code http://oss.example:8090/pelbevio/<key>}, presigned public URLs too. On a device it would take
 * oss.example for a custom domain bound to one bucket and send no bucket at all: a GET or HEAD that finds
 * nothing at bucket + key therefore also tries {@link #DEFAULT_BUCKET} + the whole path. Signatures are not
 * checked.
 * <p>
 * com.sun.net.httpserver writes header names as "Etag", "X-oss-request-id", "Content-length", ...; the SDK
 * looks some up case-sensitively ("ETag", "x-oss-request-id", "x-oss-hash-crc64ecma" in a HashMap, and
 * ObjectMetadata's getters), so in the app PutObjectResult.getETag()/getRequestId() and the
 * ObjectMetadata getters (ETag, Last-Modified, Content-Length, Content-Type) come back null or 0, while status,
 * body, content length of a GET and errors (ServiceException with code and request id) come through.
 */
public final class Storage {
    /** The address the app's host name for this server resolves to through stubs/hosts. */
    static final String HOST = "oss.example";
    static final int PORT = 8090;
    /** The host name of the endpoint the app is given; {@code <bucket>.oss.example} names a bucket. */
    static final String ENDPOINT_HOST = "oss.example";
    /** The app's bucket (OSS_BUCKET_NAME), for requests that name none. */
    static final String DEFAULT_BUCKET = System.getProperty("stub.oss.bucket", "pelbevio");

    private static Storage running;

    /** "bucket/key" -> object. */
    private final Map<String, StoredObject> objects = new LinkedHashMap<>();

    static final class StoredObject {
        final byte[] data;
        final String contentType;
        final String etag;
        final long crc64;
        final Date lastModified;
        final Map<String, String> userMeta;

        StoredObject(byte[] data, String contentType, Map<String, String> userMeta) {
            this.data = data;
            this.contentType = contentType == null || contentType.isEmpty() ? "application/octet-stream" : contentType;
            this.etag = "\"" + hex(md5(data)).toUpperCase(Locale.ROOT) + "\"";
            this.crc64 = crc64(data);
            this.lastModified = new Date(System.currentTimeMillis() / 1000 * 1000);
            this.userMeta = userMeta;
        }
    }

    private Storage() {
    }

    /** Starts the storage server once per class loader and returns it; later calls return the same one. */
    public static synchronized Storage start() throws IOException {
        if (running == null) {
            Storage storage = new Storage();
            HttpServer server = HttpServer.create(new InetSocketAddress(HOST, PORT), 0);
            server.createContext("/", storage::serve);
            server.setExecutor(Stubs.daemonThreads("stub-storage"));
            server.start();
            running = storage;
        }
        return running;
    }

    /** The running storage server, or null. */
    static synchronized Storage running() {
        return running;
    }

    // ---- for the other stand-ins ----------------------------------------------------------------

    synchronized void put(String bucket, String key, byte[] data, String contentType) {
        objects.put(bucket + "/" + key, new StoredObject(data.clone(), contentType, new LinkedHashMap<>()));
    }

    // ---- HTTP ----------------------------------------------------------------------------------

    private void serve(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod().toUpperCase(Locale.ROOT);
            byte[] body = readAll(exchange.getRequestBody());
            String[] where = locate(exchange);
            String bucket = where[0], key = where[1];
            String requestId = UUID.randomUUID().toString().replace("-", "").substring(0, 24).toUpperCase(Locale.ROOT);
            Headers out = exchange.getResponseHeaders();
            out.set("x-oss-request-id", requestId);
            out.set("Server", "AliyunOSS");
            if (bucket.isEmpty() || key.isEmpty()) {
                error(exchange, method, 400, "InvalidArgument", "This stand-in serves objects only (bucket and key).", requestId, key);
                return;
            }
            switch (method) {
                case "PUT":
                    put(exchange, bucket, key, body, requestId);
                    return;
                case "GET":
                case "HEAD":
                    read(exchange, method, bucket, key, where[2], requestId);
                    return;
                case "DELETE":
                    synchronized (this) {
                        objects.remove(bucket + "/" + key);
                    }
                    exchange.sendResponseHeaders(204, -1);
                    return;
                default:
                    error(exchange, method, 405, "MethodNotAllowed", "The specified method is not allowed against this resource.", requestId, key);
            }
        } finally {
            exchange.close();
        }
    }

    /** {bucket, key, "bucket/key" to try when nothing is at bucket + key (or null)} of the request. */
    private static String[] locate(HttpExchange exchange) {
        String path = exchange.getRequestURI().getPath();
        if (path == null) path = "/";
        String host = exchange.getRequestHeaders().getFirst("Host");
        host = host == null ? "" : host.trim().toLowerCase(Locale.ROOT);
        if (host.startsWith("[")) {
            host = host.substring(0, host.indexOf(']') + 1);
        } else if (host.indexOf(':') >= 0) {
            host = host.substring(0, host.indexOf(':'));
        }
        String rest = path.startsWith("/") ? path.substring(1) : path;
        if (host.endsWith("." + ENDPOINT_HOST)) {
            return new String[]{host.substring(0, host.indexOf('.')), rest, null};
        }
        String[] pathStyle = splitFirst(rest);
        return new String[]{pathStyle[0], pathStyle[1], DEFAULT_BUCKET + "/" + rest};
    }

    private static String[] splitFirst(String rest) {
        int slash = rest.indexOf('/');
        return slash < 0 ? new String[]{rest, ""} : new String[]{rest.substring(0, slash), rest.substring(slash + 1)};
    }

    private void put(HttpExchange exchange, String bucket, String key, byte[] body, String requestId) throws IOException {
        Headers in = exchange.getRequestHeaders();
        String md5 = in.getFirst("Content-MD5");
        if (md5 != null && !md5.trim().equals(Base64.getEncoder().encodeToString(md5(body)))) {
            error(exchange, "PUT", 400, "InvalidDigest", "The Content-MD5 you specified was invalid.", requestId, key);
            return;
        }
        Map<String, String> meta = new LinkedHashMap<>();
        for (Map.Entry<String, List<String>> h : in.entrySet()) {
            if (h.getKey().toLowerCase(Locale.ROOT).startsWith("x-oss-meta-") && !h.getValue().isEmpty()) {
                meta.put(h.getKey().toLowerCase(Locale.ROOT), h.getValue().get(0));
            }
        }
        StoredObject o = new StoredObject(body, in.getFirst("Content-Type"), meta);
        synchronized (this) {
            objects.put(bucket + "/" + key, o);
        }
        Headers out = exchange.getResponseHeaders();
        out.set("ETag", o.etag);
        out.set("Content-MD5", Base64.getEncoder().encodeToString(md5(body)));
        out.set("x-oss-hash-crc64ecma", Long.toUnsignedString(o.crc64));
        exchange.sendResponseHeaders(200, -1);
    }

    private void read(HttpExchange exchange, String method, String bucket, String key, String otherKey, String requestId) throws IOException {
        StoredObject o;
        synchronized (this) {
            o = objects.get(bucket + "/" + key);
            if (o == null && otherKey != null) o = objects.get(otherKey);
        }
        if (o == null) {
            error(exchange, method, 404, "NoSuchKey", "The specified key does not exist.", requestId, key);
            return;
        }
        Headers out = exchange.getResponseHeaders();
        out.set("Content-Type", o.contentType);
        out.set("ETag", o.etag);
        out.set("Last-Modified", httpDate(o.lastModified));
        out.set("Accept-Ranges", "bytes");
        out.set("x-oss-object-type", "Normal");
        out.set("x-oss-storage-class", "Standard");
        out.set("x-oss-hash-crc64ecma", Long.toUnsignedString(o.crc64));
        for (Map.Entry<String, String> m : o.userMeta.entrySet()) out.set(m.getKey(), m.getValue());

        int from = 0, to = o.data.length - 1, status = 200;
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher r = range == null ? null : Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(range.trim());
        if (r != null && r.matches() && !(r.group(1).isEmpty() && r.group(2).isEmpty()) && o.data.length > 0) {
            if (r.group(1).isEmpty()) {
                from = Math.max(0, o.data.length - (int) Math.min(Long.parseLong(r.group(2)), o.data.length));
            } else {
                from = (int) Math.min(Long.parseLong(r.group(1)), Integer.MAX_VALUE);
                if (!r.group(2).isEmpty()) to = (int) Math.min(Long.parseLong(r.group(2)), o.data.length - 1);
            }
            if (from <= to && from < o.data.length) {
                status = 206;
                out.set("Content-Range", "bytes " + from + "-" + to + "/" + o.data.length);
            } else {
                from = 0;
                to = o.data.length - 1;
            }
        }
        int length = to - from + 1;
        if (method.equals("HEAD")) {
            out.set("Content-Length", Integer.toString(length));
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        exchange.sendResponseHeaders(status, length == 0 ? -1 : length);
        if (length > 0) {
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(o.data, from, length);
            }
        }
    }

    private static void error(HttpExchange exchange, String method, int status, String code, String message, String requestId, String key)
            throws IOException {
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error>\n  <Code>" + code + "</Code>\n  <Message>" + escape(message)
                + "</Message>\n  <RequestId>" + requestId + "</RequestId>\n  <HostId>" + ENDPOINT_HOST + "</HostId>\n"
                + (key.isEmpty() ? "" : "  <Key>" + escape(key) + "</Key>\n") + "</Error>\n";
        byte[] bytes = xml.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/xml");
        if (method.equals("HEAD")) {
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream body = exchange.getResponseBody()) {
            body.write(bytes);
        }
    }

    // ---- small helpers -------------------------------------------------------------------------

    /** As the SDK parses it (DateUtil.parseRfc822Date): "EEE, dd MMM yyyy HH:mm:ss 'GMT'", English, GMT. */
    static String httpDate(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(date);
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static byte[] md5(byte[] data) {
        try {
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder s = new StringBuilder();
        for (byte b : bytes) s.append(String.format("%02x", b & 0xff));
        return s.toString();
    }

    private static final long[] CRC_TABLE = new long[256];

    static {
        for (int n = 0; n < 256; n++) {
            long c = n;
            for (int k = 0; k < 8; k++) c = (c & 1) != 0 ? (c >>> 1) ^ 0xC96C5795D7870F42L : c >>> 1;
            CRC_TABLE[n] = c;
        }
    }

    /** CRC-64/ECMA-182 as OSS reports it (reflected, initial and final value all ones). */
    static long crc64(byte[] data) {
        long crc = ~0L;
        for (byte b : data) crc = CRC_TABLE[(int) ((crc ^ b) & 0xff)] ^ (crc >>> 8);
        return ~crc;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
