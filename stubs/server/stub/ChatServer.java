package stub;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.textline.TextLineCodecFactory;
import org.apache.mina.transport.socket.nio.NioProcessor;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the app's chat server, not its code: a TCP server on 127.0.0.1:9123 (Apache MINA) that speaks
 * the JSON-lines protocol of the app's ChatMsgPushManager: one JSON value per line, UTF-8, "\n" after each
 * line (the codec of the client: TextLineCodecFactory(UTF-8), lines up to 2 MB).
 * <ul>
 * <li>{"MSG_TYPE":"HEART","MSG_ID","MSG_FROM":userId,"MSG_TOKEN",...} binds the connection to the user when
 * the token is that user's current token at the backend stand-in, and is answered with
 * {"MSG_TYPE":"HEART_RESP","MSG_ID":same,"MSG_TO":0,"STATUS":0} (the client's keep-alive filter takes it);
 * then whatever was queued for the user while offline follows as one JSON array line.</li>
 * <li>A chat frame {"MSG_ID","SUPER_ID","MSG_FROM","MSG_TO_USER","MSG_TO":circleId,"MSG_TIME",
 * "MSG_TYPE":"GROUP"|"REVOKE","BODY":{"BODY_TYPE","BODY_STR"}} is acknowledged to its sender with
 * {"MSG_TYPE":"GROUP_RESP"|"REVOKE_RESP","MSG_ID":same,"MSG_TO":circleId,"STATUS":0} (STATUS 1 when the
 * sender is not a member of the circle, and then nothing is relayed) and relayed, with "STATUS":0 added, to
 * every other member of the circle (the members of the backend's circles; the user named by a KICK or WELCOME
 * body too): written at once to members who are connected, queued for the others. A frame from a connection
 * that sent no heartbeat (a school's device, such as the e-key card reader whose EKEYSIGNIN names the member
 * in MSG_FROM) reaches that member as well.</li>
 * <li>A "SINGLE" frame goes to the user in MSG_TO_USER alone (acknowledged with SINGLE_RESP); a "JOIN" frame
 * (a request to join the circle in MSG_TO, its text in the body) goes to the circle's admins (JOIN_RESP, STATUS 1
 * when the circle has none).</li>
 * <li>What an admin does through GROUP frames (MUTE, UNMUTE, KICK, ALLMUTE, UNALLMUTE) is applied to the
 * backend's circle as well (see Circles.relayed).</li>
 * <li>The per-message acknowledgements the app sends back ({"MSG_TYPE":"GROUP_RESP",...} or an array of them
 * for an offline batch) are taken and not answered; a message not yet acknowledged when its connection
 * closes is queued again.</li>
 * <li>{@link #loseFrames} makes it a bad network for a while: the chat frames that come in get lost;
 * {@link #cutOff} breaks a user's connections.</li>
 * </ul>
 */
public final class ChatServer {
    /** The address the app's host name for this server resolves to through stubs/hosts. */
    static final String HOST = "chat.example";
    static final int PORT = 9123;
    /** As the client: one message is one line of at most 2 MB. */
    static final int MAX_LINE = 2 * 1024 * 1024;
    /** An offline batch is cut in lines of about this many characters, below the client's line limit. */
    private static final int BATCH_CHARS = 512 * 1024;
    private static final String USER = "stub.chat.userId";
    private static final String UNACKED = "stub.chat.unacked";

    private static ChatServer running;

    private final NioSocketAcceptor acceptor;
    /** The open connections of each user. */
    private final Map<Integer, Set<IoSession>> online = new HashMap<>();
    /** Messages waiting for a user who is not connected, oldest first. */
    private final Map<Integer, Deque<JSONObject>> queued = new HashMap<>();
    /** What each circle's members said and revoked, oldest first (the backend's paths read what was published). */
    private final Map<Integer, List<JSONObject>> history = new HashMap<>();
    /** While set, chat frames get lost on the way in: neither acknowledged nor relayed (a bad network, for tests). */
    private boolean losing;

    private ChatServer(NioSocketAcceptor acceptor) {
        this.acceptor = acceptor;
    }

    /** Starts the chat server once per class loader and returns it; later calls return the same one. */
    public static synchronized ChatServer start() throws IOException {
        if (running == null) {
            ExecutorService threads = Stubs.daemonThreads("stub-chat");
            NioSocketAcceptor acceptor = new NioSocketAcceptor(threads, new NioProcessor(threads));
            TextLineCodecFactory codec = new TextLineCodecFactory(StandardCharsets.UTF_8);
            codec.setDecoderMaxLineLength(MAX_LINE);
            codec.setEncoderMaxLineLength(MAX_LINE);
            acceptor.getFilterChain().addLast("codec", new ProtocolCodecFilter(codec));
            acceptor.setReuseAddress(true);
            ChatServer server = new ChatServer(acceptor);
            acceptor.setHandler(server.new Handler());
            acceptor.bind(new InetSocketAddress(HOST, PORT));
            running = server;
        }
        return running;
    }

    /** The running chat server, or null. */
    static synchronized ChatServer running() {
        return running;
    }

    // ---- what others may ask or push -----------------------------------------------------------

    public synchronized boolean isOnline(int userId) {
        Set<IoSession> sessions = online.get(userId);
        return sessions != null && !sessions.isEmpty();
    }

    /** The GROUP and REVOKE messages relayed in the circle, oldest first, as the receivers got them. */
    synchronized List<JSONObject> history(int circleId) {
        return new ArrayList<>(history.getOrDefault(circleId, Collections.emptyList()));
    }

    /** While on, the chat frames that come in get lost: the senders get no acknowledgement and nobody hears them. */
    public synchronized void loseFrames(boolean on) {
        losing = on;
    }

    /** The network between the user and this server breaks: the user's connections close. */
    public void cutOff(int userId) {
        List<IoSession> sessions;
        synchronized (this) {
            sessions = new ArrayList<>(online.getOrDefault(userId, Collections.emptySet()));
        }
        for (IoSession s : sessions) s.closeNow();
    }

    /** How many connections are open. */
    public int connections() {
        return acceptor.getManagedSessionCount();
    }

    // ---- the protocol --------------------------------------------------------------------------

    private final class Handler extends IoHandlerAdapter {
        @Override
        public void messageReceived(IoSession session, Object message) {
            String line = String.valueOf(message).trim();
            try {
                if (line.startsWith("[")) {
                    JSONArray array = new JSONArray(line);
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject item = array.optJSONObject(i);
                        if (item != null) acknowledged(session, item);
                    }
                } else if (line.startsWith("{")) {
                    JSONObject frame = new JSONObject(line);
                    handle(session, frame);
                }
            } catch (JSONException e) {
                System.err.println("stub chat: not JSON: " + line);
            }
        }

        @Override
        public void sessionClosed(IoSession session) {
            closed(session);
        }

        @Override
        public void exceptionCaught(IoSession session, Throwable cause) {
            if (!(cause instanceof IOException)) {
                System.err.println("stub chat: " + cause);
            }
            session.closeNow();
        }
    }

    private void handle(IoSession session, JSONObject frame) throws JSONException {
        String type = frame.optString("MSG_TYPE");
        if (type.equals("HEART")) {
            heart(session, frame);
        } else if (type.endsWith("_RESP")) {
            acknowledged(session, frame);
        } else if (type.equals("GROUP") || type.equals("REVOKE")) {
            synchronized (this) {
                if (losing) return;
            }
            groupMessage(session, frame, type);
        } else if (type.equals("SINGLE")) {
            singleMessage(session, frame);
        } else if (type.equals("JOIN")) {
            joinMessage(session, frame);
        } else {
            System.err.println("stub chat: message type not handled: " + frame);
        }
    }

    private void heart(IoSession session, JSONObject frame) throws JSONException {
        int userId = frame.optInt("MSG_FROM");
        boolean known = tokenMatches(userId, frame.optString("MSG_TOKEN"));
        JSONObject reply = new JSONObject().put("MSG_TYPE", "HEART_RESP").put("MSG_ID", frame.optString("MSG_ID"))
                .put("MSG_TO", 0).put("STATUS", known ? 0 : 1);
        synchronized (this) {
            // The answer goes first: the client's keep-alive filter takes it, the batch goes to its handler.
            session.write(reply.toString());
            if (!known) {
                System.err.println("stub chat: heartbeat of an unknown user or token: " + frame);
                return;
            }
            Integer bound = (Integer) session.getAttribute(USER);
            if (bound != null && bound != userId) {
                unbind(session, bound);
            }
            session.setAttribute(USER, userId);
            online.computeIfAbsent(userId, k -> new LinkedHashSet<>()).add(session);
            flushQueue(userId, session);
        }
    }

    private void groupMessage(IoSession session, JSONObject frame, String type) throws JSONException {
        int circleId = frame.optInt("MSG_TO");
        int sender = sender(session, frame);
        Set<Integer> members = members(circleId);
        boolean allowed = members == null || members.contains(sender);
        Set<Integer> to = new LinkedHashSet<>();
        if (members != null && allowed) {
            to.addAll(members);
            JSONObject body = frame.optJSONObject("BODY");
            String bodyType = body == null ? "" : body.optString("BODY_TYPE");
            if (type.equals("GROUP") && (bodyType.equals("KICK") || bodyType.equals("WELCOME"))) {
                // The user kicked out or let in hears it too, whether the backend has changed the circle yet or not.
                try {
                    to.add(Integer.parseInt(body.optString("BODY_STR").trim()));
                } catch (NumberFormatException ignored) {
                    // not a user id: only the members hear it
                }
            }
            if (session.getAttribute(USER) != null) to.remove(sender);
        }
        JSONObject ack = new JSONObject().put("MSG_TYPE", type + "_RESP").put("MSG_ID", frame.optString("MSG_ID"))
                .put("MSG_TO", circleId).put("STATUS", allowed ? 0 : 1);
        JSONObject out = outgoing(frame);
        out.put("MSG_FROM", sender);
        Backend backend = Backend.running();
        if (members != null && allowed && type.equals("GROUP")) {
            synchronized (backend) {
                Circles.relayed(backend, circleId, sender, frame.optJSONObject("BODY"));
            }
        }
        synchronized (this) {
            session.write(ack.toString());
            if (members != null && allowed) history.computeIfAbsent(circleId, k -> new ArrayList<>()).add(out);
            for (int member : to) {
                if (type.equals("REVOKE")) {
                    dropQueued(member, out.optJSONObject("BODY").optString("BODY_STR"));
                }
                deliver(member, out);
            }
        }
    }

    private void singleMessage(IoSession session, JSONObject frame) throws JSONException {
        int to = frame.optInt("MSG_TO_USER");
        JSONObject out = outgoing(frame);
        out.put("MSG_FROM", sender(session, frame));
        JSONObject ack = new JSONObject().put("MSG_TYPE", "SINGLE_RESP").put("MSG_ID", frame.optString("MSG_ID"))
                .put("MSG_TO", frame.optInt("MSG_TO")).put("STATUS", to > 0 ? 0 : 1);
        synchronized (this) {
            session.write(ack.toString());
            if (to > 0) deliver(to, out);
        }
    }

    private void joinMessage(IoSession session, JSONObject frame) throws JSONException {
        Set<Integer> admins = members(frame.optInt("MSG_TO"), true);
        JSONObject out = outgoing(frame);
        out.put("MSG_FROM", sender(session, frame));
        JSONObject ack = new JSONObject().put("MSG_TYPE", "JOIN_RESP").put("MSG_ID", frame.optString("MSG_ID"))
                .put("MSG_TO", frame.optInt("MSG_TO")).put("STATUS", admins != null && admins.isEmpty() ? 1 : 0);
        synchronized (this) {
            session.write(ack.toString());
            for (int admin : admins == null ? Collections.<Integer>emptySet() : admins) deliver(admin, out);
        }
    }

    /** The user the connection belongs to; before any heartbeat, whoever the frame says. */
    private static int sender(IoSession session, JSONObject frame) {
        Integer bound = (Integer) session.getAttribute(USER);
        return bound != null ? bound : frame.optInt("MSG_FROM");
    }

    /** An acknowledgement from a client: the message is delivered for good. */
    private synchronized void acknowledged(IoSession session, JSONObject ack) {
        Map<String, JSONObject> unacked = unacked(session);
        unacked.remove(ack.optString("MSG_ID"));
    }

    private synchronized void closed(IoSession session) {
        Integer userId = (Integer) session.getAttribute(USER);
        if (userId != null) {
            unbind(session, userId);
        }
    }

    /** Takes a connection from its user; what it did not acknowledge goes back to the user (queue or other connection). */
    private void unbind(IoSession session, int userId) {
        Set<IoSession> sessions = online.get(userId);
        if (sessions != null) {
            sessions.remove(session);
            if (sessions.isEmpty()) online.remove(userId);
        }
        session.removeAttribute(USER);
        Map<String, JSONObject> unacked = unacked(session);
        List<JSONObject> again = new ArrayList<>(unacked.values());
        unacked.clear();
        if (again.isEmpty()) return;
        if (isOnline(userId)) {
            for (JSONObject m : again) deliver(userId, m);
        } else {
            Deque<JSONObject> queue = queued.computeIfAbsent(userId, k -> new ArrayDeque<>());
            Collections.reverse(again);
            for (JSONObject m : again) queue.addFirst(m);
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, JSONObject> unacked(IoSession session) {
        Map<String, JSONObject> map = (Map<String, JSONObject>) session.getAttribute(UNACKED);
        if (map == null) {
            map = new LinkedHashMap<>();
            session.setAttribute(UNACKED, map);
        }
        return map;
    }

    /** Writes the message to each open connection of the user, or queues it. Call holding this. */
    private void deliver(int userId, JSONObject message) {
        Set<IoSession> sessions = online.get(userId);
        boolean written = false;
        if (sessions != null) {
            for (IoSession s : sessions) {
                if (s.isConnected() && !s.isClosing()) {
                    unacked(s).put(message.optString("MSG_ID"), message);
                    s.write(message.toString());
                    written = true;
                }
            }
        }
        if (!written) {
            queued.computeIfAbsent(userId, k -> new ArrayDeque<>()).addLast(message);
        }
    }

    /** Sends the user's queue to the connection as JSON array lines. Call holding this. */
    private void flushQueue(int userId, IoSession session) {
        Deque<JSONObject> queue = queued.remove(userId);
        if (queue == null || queue.isEmpty()) return;
        JSONArray batch = new JSONArray();
        int chars = 0;
        for (JSONObject m : queue) {
            String text = m.toString();
            if (batch.length() > 0 && chars + text.length() > BATCH_CHARS) {
                session.write(batch.toString());
                batch = new JSONArray();
                chars = 0;
            }
            unacked(session).put(m.optString("MSG_ID"), m);
            batch.put(m);
            chars += text.length() + 1;
        }
        session.write(batch.toString());
    }

    /** A revoked message that has not reached an offline member yet never will. Call holding this. */
    private void dropQueued(int userId, String messageId) {
        Deque<JSONObject> queue = queued.get(userId);
        if (queue == null) return;
        for (Iterator<JSONObject> it = queue.iterator(); it.hasNext(); ) {
            if (it.next().optString("MSG_ID").equals(messageId)) it.remove();
        }
    }

    /** The message as it goes out to the receivers: a copy with STATUS 0, a time and a body. */
    private static JSONObject outgoing(JSONObject frame) {
        JSONObject out = copy(frame);
        try {
            out.remove("MSG_TOKEN");
            if (!out.has("STATUS")) out.put("STATUS", 0);
            if (!out.has("MSG_TO_USER")) out.put("MSG_TO_USER", 0);
            if (out.optString("MSG_TIME").isEmpty()) {
                out.put("MSG_TIME", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()));
            }
            if (out.optJSONObject("BODY") == null) {
                // The client fails on a pushed message without a BODY object.
                out.put("BODY", new JSONObject().put("BODY_TYPE", "TXT").put("BODY_STR", ""));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return out;
    }

    private static JSONObject copy(JSONObject o) {
        try {
            return new JSONObject(o.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- what the backend stand-in knows -------------------------------------------------------

    /** Whether the token is the user's current one; true when no backend runs (nothing to check against). */
    private static boolean tokenMatches(int userId, String token) {
        Backend backend = Backend.running();
        if (backend == null) return userId != 0;
        synchronized (backend) {
            JSONObject user = backend.userById(userId);
            return user != null && user.optString("token").equals(token);
        }
    }

    /** The user ids of a circle's members: empty for a circle the backend does not have, null when no backend runs. */
    private static Set<Integer> members(int circleId) {
        return members(circleId, false);
    }

    /** The circle's members, or its admins (role 1) alone. */
    private static Set<Integer> members(int circleId, boolean admins) {
        Backend backend = Backend.running();
        if (backend == null) return null;
        Set<Integer> ids = new LinkedHashSet<>();
        synchronized (backend) {
            JSONObject circle = backend.circles.get(circleId);
            JSONArray members = circle == null ? null : circle.optJSONArray("members");
            for (int i = 0; members != null && i < members.length(); i++) {
                JSONObject m = members.optJSONObject(i);
                if (m != null && (!admins || m.optInt("role") == 1)) ids.add(m.optInt("id"));
            }
        }
        return ids;
    }
}
