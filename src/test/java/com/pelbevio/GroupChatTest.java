package com.pelbevio;

import android.Manifest;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelbevio.circle.ChatMessageAdapter;
import com.pelbevio.circle.ChattingAndCameraListActivity;
import com.pelbevio.circle.CircleFragment;
import com.pelbevio.common.util.manager.AppDatabaseHelper;
import com.pelbevio.common.util.manager.UserSession;
import com.pelbevio.login.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stub.ChatServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue "Group chat": each job between the app's user and a second member of the circle, through the real screens and the stand-ins. */
public class GroupChatTest extends AppTest {
    private static final String ME = "13809000001"; // 圆圆妈妈, 9001
    private static final int CIRCLE = 901;
    private final List<Member> members = new ArrayList<>();

    @After
    public void closeMembers() throws Exception {
        for (Member m : members) m.socket.close();
    }

    /** A second member: a plain socket client of the chat stand-in, signed in by a heartbeat with its seeded token. */
    private final class Member {
        final int id;
        final Socket socket;
        final Writer out;
        final BlockingQueue<JSONObject> received = new LinkedBlockingQueue<>();
        private int seq;

        Member(int id) throws Exception {
            this.id = id;
            socket = new Socket("chat.example", 9123);
            out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            Thread reader = new Thread(() -> {
                try {
                    for (String line; (line = in.readLine()) != null; ) {
                        JSONArray frames = line.startsWith("[") ? new JSONArray(line) : new JSONArray().put(new JSONObject(line));
                        for (int i = 0; i < frames.length(); i++) {
                            JSONObject frame = frames.getJSONObject(i);
                            received.add(frame);
                            String type = frame.optString("MSG_TYPE");
                            if (type.equals("GROUP") || type.equals("REVOKE")) {
                                write(new JSONObject().put("MSG_ID", frame.getString("MSG_ID")).put("MSG_TO", frame.optInt("MSG_TO"))
                                        .put("MSG_FROM", id).put("MSG_TYPE", type + "_RESP"));
                            }
                        }
                    }
                } catch (Exception closed) {
                    // the test is over
                }
            });
            reader.setDaemon(true);
            reader.start();
            write(new JSONObject().put("MSG_ID", id + "_hb").put("MSG_TYPE", "HEART").put("MSG_FROM", id)
                    .put("MSG_TOKEN", "seed-token-" + id).put("MSG_TIME", "2026-01-01 00:00:00.000"));
            next("HEART_RESP", null);
            members.add(this);
        }

        synchronized void write(JSONObject frame) throws Exception {
            out.write(frame.toString() + "\n");
            out.flush();
        }

        /** Says something in the circle; returns the message id. */
        String say(String type, String bodyType, String body) throws Exception {
            String msgId = id + "_test_" + (++seq);
            write(new JSONObject().put("MSG_ID", msgId).put("MSG_FROM", id).put("MSG_TO_USER", 0).put("MSG_TO", CIRCLE)
                    .put("MSG_TIME", now()).put("MSG_TYPE", type)
                    .put("BODY", new JSONObject().put("BODY_TYPE", bodyType).put("BODY_STR", body)));
            next(type + "_RESP", msgId);
            return msgId;
        }

        /** The next frame of the type (and id, if given) this member received, waiting while the app runs. */
        JSONObject next(String type, String msgId) throws Exception {
            long end = System.currentTimeMillis() + 8000;
            while (System.currentTimeMillis() < end) {
                JSONObject frame = received.poll(50, TimeUnit.MILLISECONDS);
                if (frame != null && frame.optString("MSG_TYPE").equals(type) && (msgId == null || msgId.equals(frame.optString("MSG_ID")))) {
                    return frame;
                }
                if (host != null && Thread.currentThread() == Looper.getMainLooper().getThread()) host.run(20);
            }
            throw new AssertionError("member " + id + " got no " + type + " " + msgId);
        }

        /** The next GROUP frame of the body type. */
        JSONObject heard(String bodyType) throws Exception {
            long end = System.currentTimeMillis() + 8000;
            while (System.currentTimeMillis() < end) {
                JSONObject frame = next("GROUP", null);
                if (frame.getJSONObject("BODY").optString("BODY_TYPE").equals(bodyType)) return frame;
            }
            throw new AssertionError("member " + id + " heard no " + bodyType);
        }
    }

    private static String now() {
        return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new java.util.Date());
    }

    /** Logs in, opens the circles tab and the circle's chat screen. */
    private ChattingAndCameraListActivity openCircle(String phone, String name) {
        MainActivity main = logIn(phone, "123456");
        host.run(1500);
        tab(main, 1);
        host.run(500);
        RecyclerView list = null;
        for (android.support.v4.app.Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof CircleFragment) list = (RecyclerView) f.getView();
        }
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(name)) {
                list.getChildAt(i).performClick();
                ChattingAndCameraListActivity chat = host.waitFor(ChattingAndCameraListActivity.class, 3000);
                host.run(1000);
                return chat;
            }
        }
        throw new AssertionError("no circle " + name + " in " + host.screen());
    }

    private static String texts(View view) {
        StringBuilder s = new StringBuilder();
        if (view instanceof TextView) s.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) s.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return s.toString();
    }

    private static RecyclerView messageList(ChattingAndCameraListActivity chat) {
        return (RecyclerView) chat.getSupportFragmentManager().findFragmentById(R.id.id_fragment_groupchat).getView()
                .findViewById(R.id.xrecyclerView);
    }

    private static List<ContentValues> shown(ChattingAndCameraListActivity chat) {
        return ((ChatMessageAdapter) messageList(chat).getAdapter()).getMessages();
    }

    /** The row of the message as the list shows it. */
    private static View row(ChattingAndCameraListActivity chat, String msgId) {
        RecyclerView list = messageList(chat);
        List<ContentValues> messages = shown(chat);
        for (int i = 0; i < messages.size(); i++) {
            if (msgId.equals(messages.get(i).getAsString("MSG_ID"))) {
                list.scrollToPosition(i);
                list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
                list.layout(0, 0, 480, 800);
                RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
                assertNotNull("row " + msgId + " not laid out", holder);
                return holder.itemView;
            }
        }
        throw new AssertionError("no row " + msgId + " in " + messages);
    }

    /** The stored row of the message in the chat table, or null. */
    private static ContentValues stored(String msgId) {
        try (Cursor c = AppDatabaseHelper.getInstance().getReadableDatabase().rawQuery(
                "select * from " + UserSession.getChatMessageTable() + " where MSG_ID = ?", new String[]{msgId})) {
            if (!c.moveToFirst()) return null;
            ContentValues row = new ContentValues();
            android.database.DatabaseUtils.cursorRowToContentValues(c, row);
            return row;
        }
    }

    /** My own last message row in the list. */
    private static ContentValues lastShown(ChattingAndCameraListActivity chat) {
        List<ContentValues> messages = shown(chat);
        return messages.get(messages.size() - 1);
    }

    /** Lets the app's clock (its timers and delayed posts) run ahead. */
    private void elapse(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.run(300);
    }

    @Test
    public void openingACircleShowsItsMembersAndStoredHistory() throws Exception {
        Member teacher = new Member(9002);
        MainActivity main = logIn(ME, "123456");
        host.run(1500);
        String said = teacher.say("GROUP", "TXT", "明天带水杯");
        host.run(1000);
        assertEquals("明天带水杯", stored(said).getAsString("MSG_CONTENT")); // stored while away

        tab(main, 1);
        host.run(500);
        ChattingAndCameraListActivity chat = openCircleFromTab(main, "向日葵幼儿园小二班");
        assertEquals(3, chat.getMemberList().length()); // /circle/member.jspx
        View row = row(chat, said);
        assertEquals("明天带水杯", ((TextView) row.findViewById(R.id.id_text_message)).getText().toString());
        assertEquals("李老师", ((TextView) row.findViewById(R.id.id_text_nickname)).getText().toString());
    }

    private ChattingAndCameraListActivity openCircleFromTab(MainActivity main, String name) {
        RecyclerView list = null;
        for (android.support.v4.app.Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof CircleFragment) list = (RecyclerView) f.getView();
        }
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(name)) {
                list.getChildAt(i).performClick();
                ChattingAndCameraListActivity chat = host.waitFor(ChattingAndCameraListActivity.class, 3000);
                host.run(1000);
                return chat;
            }
        }
        throw new AssertionError("no circle " + name + " in " + host.screen());
    }

    @Test
    public void textWithEmojiFromEveryPageIsSentAckedAndResentAfterATimeout() throws Exception {
        Member teacher = new Member(9002);
        ChattingAndCameraListActivity chat = openCircle(ME, "向日葵幼儿园小二班");
        click(chat, R.id.editor_expression);
        host.run(300);
        ViewPager pager = (ViewPager) chat.findViewById(R.id.pager);
        assertEquals(5, pager.getAdapter().getCount());
        StringBuilder expected = new StringBuilder("早上好");
        type(chat, R.id.editor_content, "早上好");
        ((android.widget.EditText) chat.findViewById(R.id.editor_content)).setSelection(3);
        String[] names = chat.getResources().getStringArray(R.array.expression_name);
        for (int page = 0; page < pager.getAdapter().getCount(); page++) {
            pager.setCurrentItem(page, false);
            host.run(200);
            currentGrid(pager).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.expression).performClick();
            expected.append(names[page * 20]);
        }
        assertEquals(expected.toString(), ((TextView) chat.findViewById(R.id.editor_content)).getText().toString());
        click(chat, R.id.editor_send);
        host.run(300);
        ContentValues mine = lastShown(chat);
        JSONObject heard = teacher.heard("TXT");
        assertEquals(expected.toString(), heard.getJSONObject("BODY").getString("BODY_STR"));
        assertEquals(mine.getAsString("MSG_ID"), heard.getString("MSG_ID"));
        host.run(500);
        assertEquals(0, (int) stored(mine.getAsString("MSG_ID")).getAsInteger("STATUS")); // acknowledged

        ChatServer.start().loseFrames(true); // the next frames get lost on the way: no acknowledgement comes
        try {
            type(chat, R.id.editor_content, "收到");
            click(chat, R.id.editor_send);
            host.run(300);
        } finally {
            ChatServer.start().loseFrames(false);
        }
        String lost = lastShown(chat).getAsString("MSG_ID");
        elapse(5000);
        elapse(5000);
        assertEquals(1, (int) stored(lost).getAsInteger("STATUS")); // failed
        View status = row(chat, lost).findViewById(R.id.spinner);
        assertEquals(View.VISIBLE, status.getVisibility());
        status.performClick(); // resend
        assertEquals("收到", teacher.heard("TXT").getJSONObject("BODY").getString("BODY_STR"));
        host.run(500);
        assertEquals(0, (int) stored(lost).getAsInteger("STATUS"));
    }

    private static RecyclerView currentGrid(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            if (child instanceof RecyclerView && child.getLeft() - pager.getScrollX() == 0) return (RecyclerView) child;
        }
        throw new AssertionError("no page shown");
    }
}
