/*
 * End-to-end tests drive the app's chat screen to publish notices, homework, class schedules and
 * cookbooks, while another circle member on a raw socket reads what the app sends and sends frames
 * back to it. Each test logs in as the admin or parent account, opens the circle chat and uses its
 * plus panel to reach a list and a publish screen. It then checks the frame the Member receives,
 * the JSON file fetched from storage by the key in that frame, the texts on screen and the points
 * totals the backend holds. Member's reader thread acknowledges GROUP and REVOKE frames and queues
 * every frame for next(), which runs the app while it waits. Members opened during a test are
 * closed after it.
 */
package com.pelbevio;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.pelbevio.circle.ChattingAndCameraListActivity;
import com.pelbevio.circle.ClassScheduleListActivity;
import com.pelbevio.circle.ClassSchedulePublishAndSumitActivity;
import com.pelbevio.circle.CookBookListActivity;
import com.pelbevio.circle.CookBookPublishAndSumitActivity;
import com.pelbevio.circle.HomeWorkDetailActivity;
import com.pelbevio.circle.HomeWorkListActivity;
import com.pelbevio.circle.HomeWorkPublishAndSumitActivity;
import com.pelbevio.circle.NoticeDetailActivity;
import com.pelbevio.circle.NoticeListActivity;
import com.pelbevio.circle.NoticePublishAndSumitActivity;
import com.pelbevio.circle.ReadNoticeActivity;
import com.pelbevio.common.photopicker.PhotoPickerActivity;
import com.pelbevio.login.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue "Published into chat": notices, homework, class schedules, cookbooks, read receipts and points, from the launcher. */
public class PublishTest extends AppTest {
    /**
     * Login phone numbers for the two accounts; the tests pair them with user ids 10001 and 10002
     * when connecting Members and reading points.
     */
    private static final String ADMIN = "13810000001", PARENT = "13810000002";
    /**
     * Group id every frame from say() is addressed to through MSG_TO.
     */
    private static final int CIRCLE = 1001;
    /**
     * Filled by the Member constructor only after the heartbeat is sent, so closeMembers sees only
     * members that finished connecting.
     */
    private final List<Member> members = new ArrayList<>();

    @After
    public void closeMembers() throws Exception {
        // Closing the socket makes the reader thread's blocked readLine throw, which ends that
        // thread through its catch.
        for (Member m : members) m.socket.close();
    }

    /** A member of the circle on a plain socket to the chat stand-in, acknowledging what it gets. */
    private final class Member {
        final int id;
        final Socket socket;
        final Writer out;
        /**
         * Filled by the reader thread and drained by next() on the test thread; the blocking queue
         * hands frames between the two threads.
         */
        final BlockingQueue<JSONObject> received = new LinkedBlockingQueue<>();
        /**
         * Counter appended to message ids so that two say() calls in the same millisecond still
         * get distinct ids.
         */
        int seq;

        Member(int id) throws Exception {
            this.id = id;
            socket = new Socket("chat.example", 9123);
            out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            Thread reader = new Thread(() -> {
                try {
                    // A line that starts with a bracket is a JSON array of frames sent together;
                    // any other line is one frame object.
                    for (String line; (line = in.readLine()) != null; ) {
                        if (line.startsWith("[")) {
                            JSONArray batch = new JSONArray(line);
                            for (int i = 0; i < batch.length(); i++) take(batch.getJSONObject(i));
                        } else {
                            take(new JSONObject(line));
                        }
                    }
                } catch (Exception ignored) {
                    // closed
                }
            });
            // As a daemon, the thread cannot keep the JVM running after the tests end, even if a
            // socket is never closed.
            reader.setDaemon(true);
            reader.start();
            // The heartbeat carrying the user's token is the first frame on the socket, sent
            // before anything else the Member does.
            send(new JSONObject().put("MSG_TYPE", "HEART").put("MSG_ID", id + "_heart").put("MSG_FROM", id)
                    .put("MSG_TOKEN", seedUser(id).getString("token")));
            // Registered only after the heartbeat succeeds, so a failed connection throws before
            // the member is listed.
            members.add(this);
        }

        /**
         * Runs on the reader thread for each frame, in arrival order.
         */
        private void take(JSONObject m) throws Exception {
            String type = m.optString("MSG_TYPE");
            // Only GROUP and REVOKE frames get an acknowledgement, built from the frame's own
            // MSG_ID and MSG_TO plus this member's id as MSG_FROM. For a GROUP frame the reply
            // type is GROUP_RESP.
            if (type.equals("GROUP") || type.equals("REVOKE")) {
                send(new JSONObject().put("MSG_TYPE", type + "_RESP").put("MSG_ID", m.getString("MSG_ID"))
                        .put("MSG_TO", m.optInt("MSG_TO")).put("MSG_FROM", id));
            }
            // Each frame is queued whether or not it was acknowledged, heartbeat replies and
            // frames without a BODY included.
            received.add(m);
        }

        /**
         * Synchronized because acknowledgements from the reader thread and say() calls from the
         * test thread share one writer; unsynchronized writes could interleave two frames on one
         * line.
         */
        synchronized void send(JSONObject frame) throws Exception {
            // Frames are delimited by a newline, matching the line-by-line reading on the other
            // side.
            out.write(frame.toString() + "\n");
            out.flush();
        }

        /** Sends a GROUP message to the circle (the stand-in stamps its time) and returns its id. */
        String say(String bodyType, String body, String superId) throws Exception {
            // For example member 10002 gets ids 10002_<millis>_0, then 10002_<millis>_1, and so
            // on.
            String msgId = id + "_" + System.currentTimeMillis() + "_" + (seq++);
            JSONObject frame = new JSONObject().put("MSG_ID", msgId).put("MSG_FROM", id).put("MSG_TO", CIRCLE)
                    .put("MSG_TO_USER", 0).put("MSG_TYPE", "GROUP")
                    .put("BODY", new JSONObject().put("BODY_TYPE", bodyType).put("BODY_STR", body));
            // A null superId leaves the field out, but an empty string is still sent as an empty
            // SUPER_ID.
            if (superId != null) frame.put("SUPER_ID", superId);
            send(frame);
            return msgId;
        }

        /** The next message of the body type, as it came. */
        JSONObject next(String bodyType) throws Exception {
            // Waits up to ten seconds, giving the app 100 ms to run before each 100 ms poll of the
            // queue.
            long end = System.currentTimeMillis() + 10000;
            while (System.currentTimeMillis() < end) {
                host.run(100);
                JSONObject m = received.poll(100, TimeUnit.MILLISECONDS);
                // Frames without a BODY, or of another body type, are taken off the queue and
                // dropped. A later next() therefore sees only frames that came after the one
                // returned here, so the order of next() calls matters.
                if (m != null && m.has("BODY") && bodyType.equals(m.getJSONObject("BODY").optString("BODY_TYPE"))) return m;
            }
            // The message lists whatever is still queued, which is only frames not yet polled.
            throw new AssertionError("no " + bodyType + " for " + id + "; got " + received);
        }
    }

    /** Logs in and opens the circle's chat from the home grid's class-circle tile. */
    private ChattingAndCameraListActivity openChat(String phone) {
        // Both accounts log in with the same password.
        MainActivity main = logIn(phone, "123456");
        // The class-circle tile must be shown exactly once before it is tapped.
        waitShows("班级圈", 1);
        tap(main.getWindow().getDecorView(), "班级圈");
        ChattingAndCameraListActivity chat = host.waitFor(ChattingAndCameraListActivity.class, 5000);
        // Runs the app a further 1500 ms after the chat screen appears, before the test starts
        // reading or tapping it.
        host.run(1500);
        return chat;
    }

    /** Opens the chat's plus panel and taps the item. */
    private void plus(ChattingAndCameraListActivity chat, int item) {
        click(chat, R.id.editor_more);
        // Runs the app 300 ms so the opened panel is in place; the item is then found on the whole
        // activity and clicked directly.
        host.run(300);
        chat.findViewById(item).performClick();
    }

    /** Taps the clickable view that shows the text (or holds the view that does). */
    private void tap(View root, String text) {
        // Only the first shown match in depth-first order is used.
        View view = find(root, text);
        assertNotNull("no " + text + " in\n" + host.screen(), view);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        view.performClick();
        // Runs the app 300 ms so the click's effects take place before the caller continues.
        host.run(300);
    }

    private static View find(View root, String text) {
        List<View> found = new ArrayList<>();
        findAll(root, text, found);
        // Returns null when nothing matches, which tap turns into an assertion failure that prints
        // the screen.
        return found.isEmpty() ? null : found.get(0);
    }

    /** The shown text views under root that show the text, in order. */
    private static void findAll(View root, String text, List<View> found) {
        // isShown also requires every ancestor to be visible. contentEquals compares the
        // characters of the CharSequence, so styled text matches a plain string with the same
        // characters.
        if (root instanceof TextView && root.isShown() && text.contentEquals(((TextView) root).getText())) found.add(root);
        if (root instanceof ViewGroup) {
            // Visits a parent before its children and children in index order, so matches come in
            // pre-order.
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) findAll(((ViewGroup) root).getChildAt(i), text, found);
        }
    }

    private void assertShows(String text) {
        // The whole screen dump is the failure message.
        assertTrue(host.screen(), host.screen().contains(text));
    }

    /** Runs the app until its screen shows the text the number of times (what came by chat is downloaded first). */
    private void waitShows(String text, int times) {
        List<View> found = new ArrayList<>();
        // Recounts from scratch on each pass and stops once the count reaches times or eight
        // seconds pass. The loop runs at least once for any times of 1 or more.
        for (long end = System.currentTimeMillis() + 8000; found.size() < times && System.currentTimeMillis() < end; ) {
            host.run(100);
            found.clear();
            findAll(host.current().getWindow().getDecorView(), text, found);
        }
        // The final count must equal times exactly. For example, three matches when two were
        // expected fail even though the loop stopped early. With times 0 the loop never runs and
        // the check passes.
        assertEquals(host.screen(), times, found.size());
    }

    /** Runs the app until the backend holds the points total for the user (the app reports points on the ack), and returns it. */
    private int points(int id, int expected) throws Exception {
        // The update clause runs the app 100 ms only after a failed check; a match breaks out
        // before it.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; host.run(100)) {
            // The backend's user records are read under its monitor on each check.
            synchronized (backend) {
                if (seedUser(id).optInt("points") == expected) break;
            }
        }
        synchronized (backend) {
            // Returns the current total even after a timeout, so the caller's assertEquals reports
            // the actual value rather than the expected one.
            return seedUser(id).optInt("points");
        }
    }

    /** Picks the device photo in the picker the screen opened. */
    private void pickPhoto() {
        // Waits up to three seconds for the picker that the caller's click opened.
        PhotoPickerActivity picker = host.waitFor(PhotoPickerActivity.class, 3000);
        ((GridView) picker.findViewById(R.id.photopicker_grid)).performItemClick(null, 1, 1);
        // The picked cell is at grid position 1 with id 1; clicking done returns the selection to
        // the screen that opened the picker.
        click(picker, R.id.photopicker_done);
        host.run(300);
    }

    @Test
    public void adminPublishesNoticeAndSeesWhoReadIt() throws Exception {
        // One device photo is offered to the picker before the app starts.
        devicePhotos("class.jpg");
        // The parent connects before the admin publishes, so the notice frame is delivered to it.
        Member parent = new Member(10002);
        ChattingAndCameraListActivity chat = openChat(ADMIN);
        plus(chat, R.id.notice);
        NoticeListActivity list = host.waitFor(NoticeListActivity.class, 3000);
        click(list, R.id.action);
        NoticePublishAndSumitActivity publish = host.waitFor(NoticePublishAndSumitActivity.class, 3000);
        type(publish, R.id.notice_title, "春游通知");
        type(publish, R.id.notice_content, "周五去植物园，请带水壶。");
        ((ViewGroup) publish.findViewById(R.id.id_layout_images)).getChildAt(0).performClick();
        pickPhoto();
        click(publish, R.id.action);
        host.waitFor(ChattingAndCameraListActivity.class, 3000);

        JSONObject notice = parent.next("NOTICE");
        // The notice's BODY_STR is itself JSON, holding the title and a storage key; the content
        // and images live in the downloaded file.
        JSONObject body = new JSONObject(notice.getJSONObject("BODY").getString("BODY_STR"));
        assertEquals("春游通知", body.getString("title"));
        JSONObject file = new JSONObject(download(body.getString("file")));
        assertEquals("周五去植物园，请带水壶。", file.getString("content"));
        assertEquals(1, file.getJSONArray("images").length());
        assertShows("春游通知");
        assertShows("全部未读");

        // A read receipt has the notice id both as its body and as SUPER_ID, the same shape the
        // app sends in the next test.
        parent.say("WATCHNOTICE", notice.getString("MSG_ID"), notice.getString("MSG_ID"));
        waitShows("1人未读", 1);
        tap(chat.getWindow().getDecorView(), "1人未读");
        host.waitFor(ReadNoticeActivity.class, 3000);
        assertShows("未读(1)\n  已读(1)\n  牛牛爸爸\n  朵朵妈妈");
        host.rotate();
        // Checks that after rotation the recreated pages again show the same counts and members.
        assertShows("未读(1)\n  已读(1)\n  牛牛爸爸\n  朵朵妈妈"); // the pages are made again with their members
        host.current().onBackPressed();
        host.waitFor(ChattingAndCameraListActivity.class, 3000);
        plus(chat, R.id.notice);
        host.waitFor(NoticeListActivity.class, 3000);
        assertShows("春游通知");
        assertShows("1人未读");
    }

    @Test
    public void parentSeesNoticeInChatAndListAndReadingItSendsReceipt() throws Exception {
        Member admin = new Member(10001);
        ChattingAndCameraListActivity chat = openChat(PARENT);
        // Stores the notice file first so the key in the NOTICE frame already points to content.
        String key = upload("{\"content\":\"下周一体检，请空腹。\",\"images\":[]}");
        String noticeId = admin.say("NOTICE", new JSONObject().put("title", "体检通知").put("file", key).toString(), null);
        waitShows("体检通知", 1);
        plus(chat, R.id.notice);
        NoticeListActivity list = host.waitFor(NoticeListActivity.class, 3000);
        // The parent account cannot start a new notice, since the list's action view is disabled.
        assertFalse(list.findViewById(R.id.action).isEnabled());
        assertShows("体检通知");
        assertShows("未读");
        tap(host.current().getWindow().getDecorView(), "体检通知");
        host.waitFor(NoticeDetailActivity.class, 3000);
        assertShows("下周一体检，请空腹。");
        assertShows("李老师");
        // Opening the detail screen makes the app send the receipt to the circle, which the
        // admin's member reads.
        JSONObject receipt = admin.next("WATCHNOTICE");
        assertEquals(noticeId, receipt.getString("SUPER_ID"));
        assertEquals(noticeId, receipt.getJSONObject("BODY").getString("BODY_STR"));
    }

    @Test
    public void adminPublishesHomeworkSeesItByDayWithAnswersAndEarnsPoints() throws Exception {
        devicePhotos("class.jpg");
        Member parent = new Member(10002);
        // Reads the starting total so the checks below compare against a difference rather than a
        // fixed number.
        int points = seedUser(10001).optInt("points");
        ChattingAndCameraListActivity chat = openChat(ADMIN);
        plus(chat, R.id.homeWork);
        click(host.waitFor(HomeWorkListActivity.class, 3000), R.id.action);
        HomeWorkPublishAndSumitActivity publish = host.waitFor(HomeWorkPublishAndSumitActivity.class, 3000);
        type(publish, R.id.homework_content, "背诵古诗《静夜思》");
        ((ViewGroup) publish.findViewById(R.id.id_layout_images)).getChildAt(0).performClick();
        pickPhoto();
        click(publish, R.id.action);
        host.waitFor(ChattingAndCameraListActivity.class, 3000);
        JSONObject homework = parent.next("HOMEWORK");
        JSONObject file = new JSONObject(download(homework.getJSONObject("BODY").getString("BODY_STR")));
        assertEquals("背诵古诗《静夜思》", file.getString("desc"));
        assertEquals(1, file.getJSONArray("images").length());
        // Publishing homework adds 5 points; points() waits for the backend to reach that total.
        assertEquals(points + 5, points(10001, points + 5));
        // The newest history entry names the action that earned the points.
        assertEquals("发布作业", last(seedUser(10001).getJSONArray("pointsHistory")).getString("name"));

        // The answer is a HOMEWORK frame whose SUPER_ID is the homework's id, and the app then
        // shows two homework labels in the chat.
        parent.say("HOMEWORK", upload("{\"desc\":\"已背熟\",\"images\":[]}"), homework.getString("MSG_ID"));
        waitShows("宝宝作业", 2);
        plus(chat, R.id.homeWork);
        HomeWorkListActivity list = host.waitFor(HomeWorkListActivity.class, 3000);
        assertShows("\"李老师\"布置了作业");
        // The previous day's list has no homework; switching back to today brings back the entry
        // the test then opens.
        click(list, R.id.previousDay);
        host.run(300);
        assertFalse(host.screen().contains("布置了作业"));
        click(list, R.id.today);
        host.run(300);
        tap(list.getWindow().getDecorView(), "\"李老师\"布置了作业");
        host.waitFor(HomeWorkDetailActivity.class, 3000);
        host.run(300);
        assertShows("背诵古诗《静夜思》");
        assertShows("朵朵妈妈");
        assertShows("已背熟");
    }

    @Test
    public void parentAnswersHomeworkWithPhotoAndEarnsPoints() throws Exception {
        devicePhotos("class.jpg");
        Member admin = new Member(10001);
        int points = seedUser(10002).optInt("points");
        ChattingAndCameraListActivity chat = openChat(PARENT);
        // An empty superId is sent as an empty SUPER_ID, which the app still treats as new
        // homework.
        String homeworkId = admin.say("HOMEWORK", upload("{\"desc\":\"画一幅秋天\",\"images\":[]}"), "");
        waitShows("宝宝作业", 1);
        tap(chat.getWindow().getDecorView(), "宝宝作业");
        HomeWorkDetailActivity detail = host.waitFor(HomeWorkDetailActivity.class, 3000);
        assertShows("画一幅秋天");
        click(detail, R.id.action);
        HomeWorkPublishAndSumitActivity submit = host.waitFor(HomeWorkPublishAndSumitActivity.class, 3000);
        type(submit, R.id.homework_content, "朵朵画的枫叶");
        ((ViewGroup) submit.findViewById(R.id.id_layout_images)).getChildAt(0).performClick();
        pickPhoto();
        click(submit, R.id.action);
        host.waitFor(ChattingAndCameraListActivity.class, 3000);
        JSONObject answer = admin.next("HOMEWORK");
        // The app links the answer to the homework through SUPER_ID.
        assertEquals(homeworkId, answer.getString("SUPER_ID"));
        JSONObject file = new JSONObject(download(answer.getJSONObject("BODY").getString("BODY_STR")));
        assertEquals("朵朵画的枫叶", file.getString("desc"));
        assertEquals(1, file.getJSONArray("images").length());
        // Submitting an answer adds 2 points to the parent's total.
        assertEquals(points + 2, points(10002, points + 2));

        tap(chat.getWindow().getDecorView(), "宝宝作业");
        host.waitFor(HomeWorkDetailActivity.class, 3000);
        host.run(300);
        assertShows("朵朵画的枫叶");
        host.current().onBackPressed();
        host.waitFor(ChattingAndCameraListActivity.class, 3000);
        revokeLast(chat, "宝宝作业");
        // The revoke arrives as a TXT message whose body is the id of the revoked answer.
        assertEquals(answer.getString("MSG_ID"), admin.next("TXT").getJSONObject("BODY").getString("BODY_STR"));
        // Revoking takes back the 2 points, returning the total to its starting value.
        assertEquals(points, points(10002, points));
        assertEquals("撤回提交的作业", last(seedUser(10002).getJSONArray("pointsHistory")).getString("name"));
    }

    /** Long-presses the last chat message that shows the label and taps revoke in its popup. */
    private void revokeLast(ChattingAndCameraListActivity chat, String label) {
        // Several messages can show the label; the last in tree order is taken.
        List<View> found = new ArrayList<>();
        findAll(chat.getWindow().getDecorView(), label, found);
        // Throws IndexOutOfBoundsException when nothing on the chat shows the label.
        View message = found.get(found.size() - 1);
        while (!message.isLongClickable()) message = (View) message.getParent();
        message.performLongClick();
        // The revoke button is looked up in the most recent popup window Robolectric recorded.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.revoke).performClick();
    }

    @Test
    public void adminPublishesClassScheduleWhichTheDayListAndTheChatMessageShow() throws Exception {
        devicePhotos("class.jpg");
        Member parent = new Member(10002);
        int points = seedUser(10001).optInt("points");
        ChattingAndCameraListActivity chat = openChat(ADMIN);
        plus(chat, R.id.classSchedule);
        click(host.waitFor(ClassScheduleListActivity.class, 3000), R.id.action);
        ClassSchedulePublishAndSumitActivity publish = host.waitFor(ClassSchedulePublishAndSumitActivity.class, 3000);
        // The trailing space in the morning text keeps it apart from the image text inserted after
        // it.
        type(publish, R.id.morning, "音乐课 ");
        type(publish, R.id.afternoon, "户外活动");
        // Focus in the morning field decides which field receives the picked photo.
        publish.findViewById(R.id.morning).requestFocus();
        click(publish, R.id.imagePicker);
        pickPhoto();
        String morning = ((TextView) publish.findViewById(R.id.morning)).getText().toString();
        // The field then holds both the typed text and a reference that contains the photo's file
        // name.
        assertTrue(morning, morning.contains("class.jpg") && morning.contains("音乐课"));
        click(publish, R.id.action);
        host.waitFor(ChattingAndCameraListActivity.class, 3000);
        JSONObject schedule = parent.next("SCHOOLTABLE");
        JSONObject file = new JSONObject(download(schedule.getJSONObject("BODY").getString("BODY_STR")));
        // The stored morning text is exactly what the field held after the photo was inserted.
        assertEquals(morning, file.getString("上午"));
        assertEquals("户外活动", file.getString("下午"));
        assertEquals(points + 5, points(10001, points + 5));

        plus(chat, R.id.classSchedule);
        host.waitFor(ClassScheduleListActivity.class, 3000);
        assertShows("户外活动");
        host.current().onBackPressed();
        host.waitFor(ChattingAndCameraListActivity.class, 3000);
        // Tapping the chat's schedule message opens the same list screen the plus panel opens.
        tap(chat.getWindow().getDecorView(), "宝宝课表");
        ClassScheduleListActivity opened = host.waitFor(ClassScheduleListActivity.class, 3000);
        assertShows("户外活动");
        click(opened, R.id.action);
        publish = host.waitFor(ClassSchedulePublishAndSumitActivity.class, 3000);
        // Republishing from that list only changes the afternoon field; the new frame carries the
        // updated file.
        type(publish, R.id.afternoon, "手工课");
        click(publish, R.id.action);
        host.waitFor(ChattingAndCameraListActivity.class, 3000);
        // The parent's next SCHOOLTABLE frame is the second publish, since the first one was
        // already taken from its queue.
        file = new JSONObject(download(parent.next("SCHOOLTABLE").getJSONObject("BODY").getString("BODY_STR")));
        assertEquals("手工课", file.getString("下午"));
    }

    @Test
    public void adminPublishesCookbookSeesItFromTheChatAndLosesThePointsOnRevoke() throws Exception {
        devicePhotos("class.jpg");
        Member parent = new Member(10002);
        int points = seedUser(10001).optInt("points");
        ChattingAndCameraListActivity chat = openChat(ADMIN);
        plus(chat, R.id.cookBook);
        // The list screen is passed straight to click, without keeping a reference to it.
        click(host.waitFor(CookBookListActivity.class, 3000), R.id.action);
        CookBookPublishAndSumitActivity publish = host.waitFor(CookBookPublishAndSumitActivity.class, 3000);
        type(publish, R.id.breakfast, "小米粥 鸡蛋");
        type(publish, R.id.lunch, "番茄牛腩饭");
        click(publish, R.id.imagePicker); // no meal chosen for the photo: it goes nowhere
        pickPhoto();
        click(publish, R.id.action);
        host.waitFor(ChattingAndCameraListActivity.class, 3000);
        JSONObject cookbook = parent.next("COOKBOOK");
        JSONObject file = new JSONObject(download(cookbook.getJSONObject("BODY").getString("BODY_STR")));
        assertEquals("小米粥 鸡蛋", file.getString("早餐"));
        assertEquals("番茄牛腩饭", file.getString("午餐"));
        assertEquals(points + 5, points(10001, points + 5));

        tap(chat.getWindow().getDecorView(), "宝宝食谱");
        host.waitFor(CookBookListActivity.class, 3000);
        // Tapping the chat's cookbook message opens the cookbook list, which shows the published
        // lunch.
        assertShows("番茄牛腩饭");
        host.current().onBackPressed();
        host.waitFor(ChattingAndCameraListActivity.class, 3000);
        revokeLast(chat, "宝宝食谱");
        JSONObject revoke = parent.next("TXT");
        // The parent receives the revoke as a TXT message naming the revoked cookbook's id.
        assertEquals(cookbook.getString("MSG_ID"), revoke.getJSONObject("BODY").getString("BODY_STR"));
        assertEquals(points, points(10001, points));
        // The newest history entry is the deduction of the 5 points earned by publishing.
        assertEquals(-5, last(seedUser(10001).getJSONArray("pointsHistory")).getInt("points"));
    }

    @Test
    public void emptyNoticeHomeworkScheduleOrCookbookIsNotPublished() {
        // No Member is connected here, so nothing is read from the socket side; only the screen is
        // checked.
        ChattingAndCameraListActivity chat = openChat(ADMIN);
        plus(chat, R.id.notice);
        click(host.waitFor(NoticeListActivity.class, 3000), R.id.action);
        NoticePublishAndSumitActivity notice = host.waitFor(NoticePublishAndSumitActivity.class, 3000);
        // An empty notice first fails on its title; once a title is typed it fails on its content.
        // Each failure is checked by its toast.
        click(notice, R.id.action);
        assertEquals(notice.getString(R.string.noNotice_title_hint), toast());
        type(notice, R.id.notice_title, "放假通知");
        click(notice, R.id.action);
        assertEquals(notice.getString(R.string.noNotice_content_hint), toast());
        host.run(300);
        // A rejected publish keeps the publish screen in front.
        assertTrue(host.current() == notice);
        notice.onBackPressed();
        // Backs out of the list too, returning to the chat before the loop.
        host.waitFor(NoticeListActivity.class, 3000).onBackPressed();

        // The three lists run in parallel: each plus-panel item is paired with the toast its empty
        // publish must show.
        int[] items = {R.id.homeWork, R.id.classSchedule, R.id.cookBook};
        String[] hints = {"您没有编辑任何作业信息,请编辑后再发布", "您没有编辑任何课表信息,请编辑后再发布", "您没有编辑任何食谱信息,请编辑后再发布"};
        for (int i = 0; i < items.length; i++) {
            host.waitFor(ChattingAndCameraListActivity.class, 3000);
            plus(chat, items[i]);
            host.run(300);
            // The current activity is the list opened from the plus panel; its action opens the
            // publish screen.
            click(host.current(), R.id.action);
            host.run(300);
            Activity publish = host.current();
            click(publish, R.id.action);
            assertEquals(hints[i], toast());
            host.run(300);
            assertTrue(host.current() == publish);
            // Two back presses leave the publish screen and then the list, so the next pass starts
            // from the chat.
            publish.onBackPressed();
            host.run(300);
            host.current().onBackPressed();
        }
        // After one more second, the chat must show no label for any of the four kinds, so nothing
        // was sent.
        host.run(1000);
        for (String sent : new String[]{"放假通知", "宝宝作业", "宝宝课表", "宝宝食谱"}) {
            assertFalse(host.screen(), host.screen().contains(sent));
        }
    }

    private static JSONObject last(JSONArray array) throws Exception {
        // With an empty array the index is -1 and getJSONObject throws a JSONException.
        return array.getJSONObject(array.length() - 1);
    }

    /** What the storage stand-in holds under the key. */
    private static String download(String key) throws Exception {
        // The storage URL is the fixed base path followed by the key.
        try (java.util.Scanner in = new java.util.Scanner(new URL("http://oss.example:8090/pelbevio/" + key).openStream(), "UTF-8")) {
            // The \A delimiter makes the whole stream one token, so next() returns the full body.
            // An empty body has no token, and next() throws NoSuchElementException.
            return in.useDelimiter("\\A").next();
        }
    }

    /** Puts the JSON file into the storage stand-in as a member's app does, and returns its key. */
    private static String upload(String json) throws Exception {
        // Keys always sit under user 10001's chat folder, whichever member's message uses them.
        // nanoTime keeps keys from repeated uploads apart.
        String key = "chat/10001/" + System.nanoTime() + ".json";
        HttpURLConnection put = (HttpURLConnection) new URL("http://oss.example:8090/pelbevio/" + key).openConnection();
        put.setRequestMethod("PUT");
        put.setDoOutput(true);
        // The body must be written and its stream closed before the response code is read.
        try (OutputStream out = put.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        // Reading the response code completes the PUT, and the test fails unless storage answers
        // 200.
        assertEquals(200, put.getResponseCode());
        return key;
    }
}
