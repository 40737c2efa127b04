/*
 * End-to-end tests of the attendance and children's-day features: each test logs a seeded user in
 * and drives the real screens through the home grid's tiles, checking what those screens show.
 * Before logging in, some tests put data in place themselves. They upload a file and announce it
 * in the circle's group chat over a raw socket, call backend paths directly with a seeded user's
 * token, or use the Signs helper. The helpers share the inherited host, backend and seed data.
 * Chat always sends its heartbeat before any other frame, and tile must only be called while the
 * main screen is current.
 */
package com.pelbevio;

import android.app.Activity;
import android.Manifest;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.pelbevio.circle.ChattingAndCameraListActivity;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.pelbevio.circle.CircleSettingActivity;
import com.pelbevio.circle.HomeWorkDetailActivity;
import com.pelbevio.common.photopicker.fragment.ImagePagerFragment;
import com.pelbevio.common.widget.RingView;
import com.pelbevio.index.ChildrenClassScheduleActivity;
import com.pelbevio.index.ChildrenCookbookActivity;
import com.pelbevio.index.ChildrenHomeworkActivity;
import com.pelbevio.index.SignActivity;
import com.pelbevio.index.SignManagerActivity;
import com.pelbevio.index.sigin.CircleSignManageActivity;
import com.pelbevio.index.sigin.CircleSignTotalActivity;
import com.pelbevio.index.sigin.CircleSignTotalDetailActivity;
import com.pelbevio.index.sigin.SigninRecordActivity;
import com.pelbevio.index.sigin.TeacherAttendanceActivity;
import com.pelbevio.login.MainActivity;
import com.pelbevio.me.aboutme.MySettingActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import stub.Signs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue "Children's day and attendance": each job from the launcher, logged in, through the real screens and the stand-ins. */
public class AttendanceTest extends AppTest {
    /**
     * Circle and teacher ids as the backend and chat know them; the teacher's id also gives its
     * login through logIn.
     */
    private static final int CIRCLE = 1401;
    private static final int TEACHER = 14001;

    /**
     * The login's number ends with the id minus 14000, so 14002 ends in "2". The ids used here
     * (14001 to 14007) all give a one-digit ending, and every account shares the password.
     */
    private MainActivity logIn(int id) {
        return logIn("1381400000" + (id - 14000), "123456");
    }

    /** Logs out in the me tab's settings, then the app starts afresh (a new process) and the user logs in. */
    private MainActivity switchUser(int id) throws Exception {
        // Tab 2 is the me tab; the short run lets its fragment lay out before its settings row is
        // looked up and tapped.
        MainActivity main = host.waitFor(MainActivity.class, 3000);
        tab(main, 2);
        host.run(300);
        main.findViewById(R.id.setting_layout).performClick();
        click(host.waitFor(MySettingActivity.class, 3000), R.id.id_btn_logout);
        startStandIns();
        return logIn(id);
    }

    /**
     * Calendar.add rolls over month and year ends, so shift -1 on the first of a month gives the
     * last day of the month before; the format yyyy-MM-dd is what the backend paths and publish
     * times take.
     */
    private static String day(int shift) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, shift);
        return new SimpleDateFormat("yyyy-MM-dd").format(c.getTime());
    }

    /** Taps the home grid's tile with the name, scrolling the grid until it shows. */
    private void tile(MainActivity main, String name) {
        // Lets the home grid finish binding before its adapter count is read.
        host.run(300);
        RecyclerView grid = (RecyclerView) main.findViewById(R.id.xrecyclerView);
        // Only laid-out rows can be found, so the grid is searched, then scrolled three positions
        // further, then searched again until the adapter's end.
        for (int position = 0; position < grid.getAdapter().getItemCount(); position += 3) {
            View title = button(grid, name);
            if (title != null) {
                View item = title;
                while (item.getParent() != grid) item = (View) item.getParent();
                item.performClick();
                return;
            }
            grid.scrollToPosition(position);
            host.run(50);
        }
        // Reached when no searched stretch of the grid showed the name.
        throw new AssertionError("no tile " + name);
    }

    /** The sign row of the child in a sign-in list: its label (代签, 补签, 已签). */
    private TextView signLabel(Activity screen, String childName) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.xrecyclerView);
        // Scrolling to the last row lays the list out before the name is searched.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        host.run(100);
        // The name is searched in the whole window, so it must be unique on screen; the label is
        // its sibling id_total under the same parent.
        View name = button(screen.getWindow().getDecorView(), childName);
        assertNotNull(childName, name);
        return (TextView) ((ViewGroup) name.getParent()).findViewById(R.id.id_total);
    }

    /** Taps the calendar's day, as shown. */
    private static void clickDay(View root, CalendarDay date) throws Exception {
        // DayView is matched by simple class name and read by reflection. The isShown check keeps
        // days of hidden month pages from being clicked as well, since the same date can be bound
        // on more than one page.
        if (root.getClass().getSimpleName().equals("DayView") && root.isShown()) {
            Method getDate = root.getClass().getMethod("getDate");
            getDate.setAccessible(true);
            // CalendarDay equality compares the date, so any DayView bound to that date and shown
            // is clicked.
            if (date.equals(getDate.invoke(root))) root.performClick();
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) clickDay(((ViewGroup) root).getChildAt(i), date);
        }
    }

    private void waitForScreenText(String text) {
        // Wall clock, not host time: each host.run(100) advances the app, and the loop gives up
        // after about six real seconds with the screen dump in the message.
        long end = System.currentTimeMillis() + 6000;
        while (!host.screen().contains(text)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("no \"" + text + "\" on\n" + host.screen());
            host.run(100);
        }
    }

    /** A connection to the chat stand-in as the user (JSON lines), after the heartbeat with the user's token. */
    private final class Chat implements AutoCloseable {
        final Socket socket;
        final BufferedReader in;
        final Writer out;

        Chat(int userId) throws Exception {
            // The 3 s read timeout makes until fail with a SocketTimeoutException rather than hang
            // when the expected line never comes.
            socket = new Socket("chat.example", 9123);
            socket.setSoTimeout(3000);
            in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
            // The heartbeat carries the seeded user's token and must be the first frame; the
            // constructor blocks until its HEART_RESP, so a Chat is ready to send when it returns.
            send(new JSONObject().put("MSG_TYPE", "HEART").put("MSG_ID", "heart-" + userId).put("MSG_FROM", userId)
                    .put("MSG_TOKEN", seedUser(userId).getString("token")));
            until("HEART_RESP");
        }

        void send(Object frame) throws Exception {
            // Frames are newline-delimited JSON; the flush pushes each frame out at once, because
            // the writer may hold it otherwise.
            out.write(frame + "\n");
            out.flush();
        }

        /** Reads up to the line that has the text; lines before it (what was queued for the user) are acknowledged. */
        String until(String text) throws Exception {
            for (String line; (line = in.readLine()) != null; ) {
                if (line.contains(text)) return line;
                // Lines starting with "[" are echoed back unchanged as their acknowledgement; any
                // other line without the text is skipped.
                if (line.startsWith("[")) send(line);
            }
            // readLine returns null once the server closes the socket.
            throw new AssertionError("closed before " + text);
        }

        @Override
        public void close() throws Exception {
            socket.close();
        }
    }

    /** The teacher publishes a file into the circle at the time: the file to the storage, the message to the chat. */
    private void publish(String type, String key, JSONObject file, String time) throws Exception {
        // The file goes up first, and its PUT must answer 200 before the chat message that names
        // its key is sent.
        HttpURLConnection put = (HttpURLConnection) new URL("http://oss.example:8090/pelbevio/" + key).openConnection();
        put.setRequestMethod("PUT");
        put.setDoOutput(true);
        try (OutputStream out = put.getOutputStream()) {
            out.write(file.toString().getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, put.getResponseCode());
        try (Chat chat = new Chat(TEACHER)) {
            // MSG_ID joins the teacher id and the key, so each published key gets its own message
            // id; MSG_TIME sets the date and time the item is published with.
            chat.send(new JSONObject().put("MSG_ID", TEACHER + "_" + key).put("SUPER_ID", "").put("MSG_FROM", TEACHER)
                    .put("MSG_TO_USER", 0).put("MSG_TO", CIRCLE).put("MSG_TIME", time).put("MSG_TYPE", "GROUP")
                    .put("BODY", new JSONObject().put("BODY_TYPE", type).put("BODY_STR", key)));
            // Only a GROUP_RESP whose STATUS is 0 passes; any other status fails the publish.
            assertTrue(chat.until("GROUP_RESP").contains("\"STATUS\":0"));
        }
    }

    /** What was queued for the user goes to (and is acknowledged by) another phone of the user. */
    private void takeQueue(int userId) throws Exception {
        try (Chat chat = new Chat(userId)) {
            // A 1 s timeout ends the drain quickly once nothing more arrives.
            chat.socket.setSoTimeout(1000);
            try {
                // No line ever contains this text, so until acknowledges every queued frame and
                // the timeout is the normal end; a closed socket fails with an AssertionError
                // instead.
                chat.until("no such line");
            } catch (SocketTimeoutException done) {
                // nothing more queued
            }
        }
    }

    /** A path of the backend stand-in asked as the user would ask it. */
    private JSONObject post(int userId, String path, JSONObject req) throws Exception {
        // The given JSONObject is changed in place: userId and token are added before it is sent.
        req.put("userId", userId).put("token", seedUser(userId).getString("token"));
        return (JSONObject) backend.post(path, req);
    }

    @Test
    public void childsScheduleCookbookAndHomeworkOfADayAreWhatWasPublished() throws Exception {
        // The nanoTime stamp gives each run its own storage keys and message ids.
        String stamp = String.valueOf(System.nanoTime());
        publish("SCHOOLTABLE", "file/schedule-" + stamp + ".json", new JSONObject().put("上午", "唱歌").put("下午", "画画"), day(0) + " 08:00:00.000");
        publish("SCHOOLTABLE", "file/schedule-y" + stamp + ".json", new JSONObject().put("上午", "讲故事").put("下午", "做操"), day(-1) + " 08:00:00.000");
        publish("COOKBOOK", "file/cookbook-" + stamp + ".json", new JSONObject().put("早餐", "小米粥").put("午餐", "米饭"), day(0) + " 08:10:00.000");
        // Two schedules and two cookbooks are published for today, so the screens must show both
        // entries of a day, not only the latest.
        publish("SCHOOLTABLE", "file/schedule-e" + stamp + ".json", new JSONObject().put("上午", "跳舞"), day(0) + " 07:30:00.000"); // a day's second
        publish("COOKBOOK", "file/cookbook-e" + stamp + ".json", new JSONObject().put("早餐", "鸡蛋羹"), day(0) + " 07:40:00.000");
        publish("HOMEWORK", "file/homework-" + stamp + ".json", new JSONObject().put("desc", "画一棵树").put("images", new JSONArray()), day(0) + " 09:00:00.000");
        // The child's parent account 14002 takes its queue on another connection before the app
        // logs in.
        takeQueue(14002);

        MainActivity main = logIn(14002);
        tile(main, "课程表");
        Activity schedule = host.waitFor(ChildrenClassScheduleActivity.class, 3000);
        waitForScreenText("唱歌");
        waitForScreenText("跳舞");
        // Yesterday shows its own schedule; two steps forward reach tomorrow, which has none, and
        // the today button returns.
        click(schedule, R.id.previousDay);
        waitForScreenText("讲故事");
        click(schedule, R.id.nextDay);
        click(schedule, R.id.nextDay);
        waitForScreenText("暂无记录");
        assertFalse(host.screen().contains("唱歌"));
        click(schedule, R.id.today);
        waitForScreenText("画画");
        schedule.onBackPressed();
        host.run(300);

        tile(host.waitFor(MainActivity.class, 3000), "食谱");
        host.waitFor(ChildrenCookbookActivity.class, 3000);
        waitForScreenText("小米粥");
        waitForScreenText("鸡蛋羹");
        host.current().onBackPressed();
        host.run(300);

        tile(host.waitFor(MainActivity.class, 3000), "作业");
        Activity homework = host.waitFor(ChildrenHomeworkActivity.class, 3000);
        // The homework list shows only a summary line; the description is checked on the detail
        // screen.
        waitForScreenText("布置了作业");
        homework.findViewById(R.id.homeWork_layout).performClick();
        host.waitFor(HomeWorkDetailActivity.class, 3000);
        waitForScreenText("画一棵树");
    }

    @Test
    public void parentsCalendarMarksSignedDaysAndRecordsShowTheRate() throws Exception {
        // The first eight characters of yyyy-MM-dd keep "yyyy-MM-", so this is the first of the
        // current month.
        String first = day(0).substring(0, 8) + "01";
        // On the 15th the count is 2: the teacher's make-up sign-in for the 1st plus the parent's
        // sign-in today. On the 1st both fall on the same day, so no make-up is posted and the
        // count is 1.
        int signed = first.equals(day(0)) ? 1 : 2;
        // The teacher signed the child in on the first of the month (a make-up sign-in).
        if (signed == 2) post(TEACHER, "/circle/circleAgentSign.jspx", new JSONObject().put("circleId", CIRCLE).put("rq", first)
                .put("signInId", "14002").put("longitude", "116.4").put("latitude", "39.9"));
        // Location and Wi-Fi permissions are granted up front so the circle's location sign-in
        // does not stop at a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.ACCESS_WIFI_STATE);
        tile(logIn(14002), "班级圈");
        ChattingAndCameraListActivity circle = host.waitFor(ChattingAndCameraListActivity.class, 3000);
        host.run(500);
        click(circle, R.id.editor_more);
        host.run(300);
        // The first tap signs in; the second is only answered with the toast asserted below.
        click(circle, R.id.location_layout);
        host.run(1000);
        click(circle, R.id.location_layout);
        host.run(1000);
        assertEquals("今天已签到", toast());
        click(circle, R.id.id_fa_back);

        MainActivity main = host.waitFor(MainActivity.class, 3000);
        tile(main, "考勤签到");
        SignActivity calendar = host.waitFor(SignActivity.class, 3000);
        waitForScreenText("本月考勤为" + signed + "天");

        click(calendar, R.id.total_id);
        SigninRecordActivity records = host.waitFor(SigninRecordActivity.class, 3000);
        host.run(300);
        assertTrue(host.screen(), host.screen().contains(first));
        assertTrue(host.screen().contains("手机签到"));
        RingView ring = (RingView) records.findViewById(R.id.id_ring);
        Field text = RingView.class.getDeclaredField("text");
        text.setAccessible(true);
        // The ring shows the count over 21 as a percentage with one decimal: 2 gives 9.5%, 1 gives
        // 4.8%.
        assertEquals(String.format("%.1f%%", signed / 21f * 100), text.get(ring));

        records.onBackPressed();
        host.run(300);
        // The start tab shows a count of 0 and the middle tab the current count again.
        click(calendar, R.id.id_start);
        waitForScreenText("本月考勤为0天");
        click(calendar, R.id.id_middle);
        waitForScreenText("本月考勤为" + signed + "天");
    }

    @Test
    public void teacherSignsAChildInForTheParentAndTheCircleHearsIt() throws Exception {
        MainActivity main = logIn(TEACHER);
        tile(main, "签到管理");
        SignManagerActivity manager = host.waitFor(SignManagerActivity.class, 3000);
        host.run(1000);
        click(manager, R.id.titleLayout);
        host.run(300);
        // The circle chooser opens as a popup window, reached through the latest popup, and its
        // first circle is chosen.
        ListView circles = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.lvGroup);
        circles.performItemClick(circles.getAdapter().getView(0, null, circles), 0, 0);
        host.run(1000);
        assertTrue(host.screen().contains("星星幼儿园小一班"));
        // Yesterday, a make-up sign-in; on the first of a month, today.
        Calendar day = Calendar.getInstance();
        // On any day but the 1st, yesterday is tapped on the calendar; on the 1st the calendar
        // stays on today.
        if (day.get(Calendar.DAY_OF_MONTH) > 1) {
            day.add(Calendar.DATE, -1);
            clickDay(manager.getWindow().getDecorView(), CalendarDay.from(day));
            host.run(1000);
        }
        TextView label = signLabel(manager, "乐乐");
        // Today's row offers 代签 and a past day's row 补签; after a successful tap the row reads 已签.
        assertEquals(day.get(Calendar.DAY_OF_MONTH) == Calendar.getInstance().get(Calendar.DAY_OF_MONTH) ? "代签" : "补签",
                label.getText().toString());
        label.performClick();
        host.run(1000);
        assertEquals("代签成功", toast());
        assertEquals("已签", signLabel(manager, "乐乐").getText().toString());

        String sent = "";
        // The circle message is looked for as member 14005, polling every 200 ms of host time for
        // up to five real seconds.
        for (long end = System.currentTimeMillis() + 5000; !sent.contains("14003") && System.currentTimeMillis() < end; host.run(200)) {
            sent = post(14005, "/circle/getCircleMsg.jspx", new JSONObject().put("type", "AGENTSIGNIN")
                    .put("startTime", day(0)).put("endTime", day(0))).getJSONArray("records").toString();
        }
        // The message body is a JSON string nested inside the record, so its quotes appear escaped
        // in the records' text.
        assertTrue(sent, sent.contains("\\\"BODY_STR\\\":\\\"14003\\\""));

        manager.onBackPressed();
        host.run(300);
        // The sign-in is checked from the child's own account 14003, which sees one day this
        // month.
        tile(switchUser(14003), "考勤签到");
        host.waitFor(SignActivity.class, 3000);
        waitForScreenText("本月考勤为1天");
    }

    @Test
    public void adminManagesTheCirclesSignsFromItsSettings() throws Exception {
        // A card sign-in for 14006 in the circle, put in place before the teacher logs in.
        Signs.cardSign(14006, CIRCLE, new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
        MainActivity main = logIn(TEACHER);
        tile(main, "班级圈");
        ChattingAndCameraListActivity circle = host.waitFor(ChattingAndCameraListActivity.class, 3000);
        click(circle, R.id.fa_people);
        CircleSettingActivity settings = host.waitFor(CircleSettingActivity.class, 3000);
        click(settings, R.id.circle_sign_layout);
        CircleSignManageActivity manage = host.waitFor(CircleSignManageActivity.class, 3000);
        host.run(1000);
        // That child's row already reads 已签 from the card sign-in; another child is then signed in
        // from this screen.
        assertEquals("已签", signLabel(manage, "多多").getText().toString());
        signLabel(manage, "果果").performClick();
        host.run(1000);
        assertEquals("代签成功", toast());
        assertEquals("已签", signLabel(manage, "果果").getText().toString());

        click(manage, R.id.total_id);
        CircleSignTotalActivity totals = host.waitFor(CircleSignTotalActivity.class, 3000);
        waitForScreenText("多多");
        View row = button(totals.getWindow().getDecorView(), "果果");
        // The totals row's id_real count is 1 for the child signed in today.
        assertEquals("1", ((TextView) ((View) row.getParent()).findViewById(R.id.id_real)).getText().toString());
        ((View) button(totals.getWindow().getDecorView(), "多多").getParent()).performClick();
        CircleSignTotalDetailActivity detail = host.waitFor(CircleSignTotalDetailActivity.class, 3000);
        waitForScreenText("刷卡机签到");
        detail.findViewById(R.id.cardImage).performClick();
        host.run(500);
        // Tapping the card picture must leave a visible ImagePagerFragment among the detail
        // screen's fragments.
        boolean shown = false;
        for (android.support.v4.app.Fragment f : detail.getSupportFragmentManager().getFragments()) {
            shown |= f instanceof ImagePagerFragment && f.isVisible();
        }
        assertTrue(shown);
    }

    @Test
    public void principalSeesTheTeachersMonthTotals() throws Exception {
        // 14007 signs in as a teacher through the backend first, so the principal account 14004
        // has one sign-in to count.
        post(14007, "/circle/teacherSign.jspx", new JSONObject().put("longitude", "116.4").put("latitude", "39.9"));
        MainActivity main = logIn(14004);
        tile(main, "考勤统计");
        CircleSignTotalActivity totals = host.waitFor(CircleSignTotalActivity.class, 3000);
        waitForScreenText("张老师");
        assertTrue(host.screen().contains("王老师"));
        View row = (View) button(totals.getWindow().getDecorView(), "张老师").getParent();
        // The row's id_real count for the first listed teacher is that single sign-in.
        assertEquals("1", ((TextView) row.findViewById(R.id.id_real)).getText().toString());
        row.performClick();
        host.waitFor(CircleSignTotalDetailActivity.class, 3000);
        waitForScreenText("手机签到");
    }

    @Test
    public void teacherSignsInOnceADayByLocation() throws Exception {
        // The framework's clock (DateUtils.isToday) is the machine's, as on a device.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        // With the clock set above, the app counts the sign-in as made today.
        MainActivity main = logIn(TEACHER);
        tile(main, "考勤统计");
        TeacherAttendanceActivity attendance = host.waitFor(TeacherAttendanceActivity.class, 3000);
        host.run(500);
        View signLayout = attendance.findViewById(R.id.signLayout);
        signLayout.performClick();
        waitForScreenText("已签到");
        assertTrue(host.screen().contains("手机签到"));
        assertTrue(host.screen().contains("经度 116.4039"));
        // After signing, the layout stops taking clicks, so the screen allows one sign-in a day.
        assertFalse(signLayout.isClickable());

        // A second sign-in through the backend the same day is refused, and the month's record
        // still holds exactly one entry.
        JSONObject again = post(TEACHER, "/circle/teacherSign.jspx", new JSONObject().put("longitude", "116.4").put("latitude", "39.9"));
        assertEquals("今天已签到", again.optString("error"));
        JSONObject month = post(TEACHER, "/circle/getTeacherMonthSignRecord.jspx", new JSONObject()
                .put("signUserId", TEACHER).put("month", day(0).substring(0, 7)));
        assertEquals(1, month.getJSONArray("signRecord").length());
    }

    @Test
    public void aParentHasNoCircleToManageSignsOf() {
        // A parent account manages no circle, so the tile only toasts and the main screen stays
        // current.
        tile(logIn(14005), "签到管理");
        host.run(1000);
        assertEquals("暂无可管理的班级圈", toast());
        assertTrue(host.current() instanceof MainActivity);
    }

    @Test
    public void aCircleWithoutChildrenHasNoSignInsAndNoTotals() {
        // 14007's circle has no children, so the sign list only shows its no-data footer.
        tile(logIn(14007), "签到管理");
        SignManagerActivity manager = host.waitFor(SignManagerActivity.class, 3000);
        host.run(1000);
        RecyclerView list = (RecyclerView) manager.findViewById(R.id.xrecyclerView);
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        host.run(300);
        // The no-data footer is not collapsed (it takes what the calendar leaves of the screen).
        assertNotEquals(0, manager.findViewById(R.id.id_sign_nodata).getLayoutParams().height);
        // The totals screen says it has no data either.
        click(manager, R.id.action);
        host.waitFor(CircleSignTotalActivity.class, 3000);
        waitForScreenText("暂无统计数据");
    }
}
