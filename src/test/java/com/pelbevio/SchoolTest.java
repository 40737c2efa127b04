/*
 * Robolectric tests drive the app's home-grid features (group notices, letters, the kindergarten
 * profile, points and crash reports) through their activities, then check both the screens and the
 * backend's seed JSON. Before each test, restoreSeed rolls back the parts of that seed the tests
 * change, using a snapshot taken on the first run, so one test's sends, deletions and edits do not
 * reach the next. Tests never sleep for fixed times alone: until polls a Check, running host in
 * 100 ms steps, and fails with the screen's text after a deadline. Static helpers search the view
 * tree by shown text or by type, and they read RecyclerView rows as space-joined text. A Chat
 * opens a second socket session as another member to publish notices, send receipts and read what
 * the app sends, while post makes plain HTTP calls to storage and the API.
 */
package com.pelbevio;

import android.Manifest;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.pelbevio.common.photopicker.PhotoPickerActivity;
import com.pelbevio.common.widget.BadgeView;
import com.pelbevio.index.RecipientPickerActivity;
import com.pelbevio.index.groupNotice.GroupNoticeActivity;
import com.pelbevio.index.groupNotice.GroupNoticeDetailActivity;
import com.pelbevio.index.groupNotice.GroupNoticeReadLogActivity;
import com.pelbevio.index.kindergarten.KindergartenListActivity;
import com.pelbevio.index.kindergarten.KindergartenProfileActivity;
import com.pelbevio.index.letterBox.LetterBoxActivity;
import com.pelbevio.index.letterBox.LetterDetailActivity;
import com.pelbevio.index.letterBox.LetterSubmitActivity;
import com.pelbevio.index.scores.AccumulateScoresActivity;
import com.pelbevio.index.scores.ScoreDetailActivity;
import com.pelbevio.index.scores.ScoreRuleActivity;
import com.pelbevio.login.MainActivity;
import com.pelbevio.me.familyMembers.FamilyMembersActivity;

import org.acra.ACRA;
import org.acra.ErrorReporter;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue "Group notices, letter box, kindergarten profile, points, crash reports": each job from the launcher. */
public class SchoolTest extends AppTest {
    /**
     * Login phones of the seeded teacher and parent; TEACHER_ID and PARENT_ID are their userIds,
     * and CLASS is the group id put in MSG_TO for class messages.
     */
    private static final String TEACHER = "13816000001", PARENT = "13816000002";
    private static final int TEACHER_ID = 16001, PARENT_ID = 16002, CLASS = 1601;
    /** The seeded letters, kindergartens and users as they were, put back before each test. */
    private static final Map<String, String> seeded = new HashMap<>();

    /**
     * Runs before every test; the seeded map is static, so it outlives each test instance and
     * keeps the first run's snapshot.
     */
    @Before
    public void restoreSeed() throws Exception {
        // Letters and kindergartens are restored whole, while users are restored only in three
        // fields of the test members.
        for (String key : new String[]{"letters", "kindergartens", "users"}) {
            JSONArray live = backend.seed.getJSONArray(key);
            // Only the first call stores a snapshot, so later calls restore from the state before
            // any test ran.
            seeded.putIfAbsent(key, live.toString());
            // A fresh parse on every call keeps the stored string untouched when the restored
            // objects are later changed by a test.
            JSONArray original = new JSONArray(seeded.get(key));
            // Integer division selects ids from 16000 to 16999: 16002 / 1000 = 16 is restored,
            // 17001 / 1000 = 17 is skipped. The same index is read in live and original, so this
            // assumes the users array keeps its order and length.
            for (int i = 0; key.equals("users") && i < live.length(); i++) {
                if (live.getJSONObject(i).getInt("userId") / 1000 != 16) continue;
                // Only these three fields are copied back; other fields of the user keep whatever
                // a test left.
                for (String k : new String[]{"token", "points", "pointsHistory"}) live.getJSONObject(i).put(k, original.getJSONObject(i).get(k));
            }
            while (!key.equals("users") && live.length() > 0) live.remove(0);
            // The live array is emptied and refilled in place, not replaced, so whatever holds
            // backend.seed keeps seeing the same JSONArray instance.
            for (int i = 0; !key.equals("users") && i < original.length(); i++) live.put(original.getJSONObject(i));
        }
        // The photo picker and camera paths used by the letter and profile tests need these
        // permissions granted up front.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
    }

    /**
     * A condition for until; it may throw, and an exception ends the wait at once instead of being
     * retried.
     */
    private interface Check {
        boolean ok() throws Exception;
    }

    /** Runs the app until the check holds (the stand-ins answer), or fails after 8 s. */
    private void until(Check check) throws Exception {
        // Eight seconds covers the round trips to the backend and chat server in the tests below.
        until(8000, check);
    }

    /**
     * The check runs first, then host.run(100) after each miss, so a condition that already holds
     * costs no run. Once the clock passes the deadline the error carries host.screen() to show
     * where the app stood.
     */
    private void until(long millis, Check check) throws Exception {
        // The deadline is measured in wall-clock time, not in the app's clock, so slow host runs
        // shorten the number of polls.
        for (long end = System.currentTimeMillis() + millis; !check.ok(); host.run(100)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("not reached; on screen:\n" + host.screen());
        }
    }

    /**
     * Logs in with the fixed password, then waits until the home screen shows both the notice tile
     * and the class name, which means the member's circle has loaded.
     */
    private MainActivity logIn(String phone) throws Exception {
        MainActivity main = logIn(phone, "123456");
        until(() -> host.screen().contains("群公告") && host.screen().contains("星星幼儿园小一班"));
        return main;
    }

    /** Taps the home grid's tile with the name. */
    private static void openTile(MainActivity main, String name) {
        // Matches only a shown TextView with exactly this text; when none exists, view is null and
        // the climb below throws.
        View view = viewWithText(main.getWindow().getDecorView(), name);
        while (!view.hasOnClickListeners()) view = (View) view.getParent();
        // Tiles put their click listener on an ancestor of the label, so the climb stops at the
        // first ancestor that has one.
        view.performClick();
    }

    /** The first shown view under root that is a TextView with the text, or of the type when text is null. */
    private static View viewWithText(View root, String text) {
        // With a text, any View type matches; with a null text, the root itself is returned, since
        // every view is a View.
        return find(root, View.class, text);
    }

    /**
     * Depth-first pre-order search that returns the first match, so a parent is preferred over its
     * children and earlier children over later ones.
     */
    private static <T extends View> T find(View root, Class<T> type, String text) {
        // The null-text branch tests only the type and ignores isShown, so hidden views of the
        // type are found too. The text branch does not test the type before the cast, which is why
        // callers pass View.class with a text.
        boolean match = text == null ? type.isInstance(root)
                : root.isShown() && root instanceof TextView && text.contentEquals(((TextView) root).getText());
        if (match) return type.cast(root);
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type, text);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Finds the TextView by id under root; an id that is absent makes this throw
     * NullPointerException.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The texts a view shows, in order, each followed by a space. */
    private static String texts(View view) {
        // Hidden TextViews contribute nothing because isShown also checks ancestors. For a row
        // showing a title and an unread mark, the result is the title, a space, the mark and a
        // space, so a test can match a whole title by adding its trailing space.
        StringBuilder out = new StringBuilder(view.isShown() && view instanceof TextView ? ((TextView) view).getText() + " " : "");
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) out.append(texts(((ViewGroup) view).getChildAt(i)));
        return out.toString();
    }

    /** The rows a list shows, one a line. */
    private static String rows(RecyclerView list) {
        // Reads only the rows currently attached to the RecyclerView, not every adapter item,
        // which is why tests scroll before checking rows near the end.
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) out.append(texts(list.getChildAt(i))).append('\n');
        return out.toString();
    }

    /** The row of the list that shows the text. */
    private static View row(RecyclerView list, String text) {
        // Returns the attached row itself, not the matching TextView, so callers can click it or
        // look up ids inside it.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (viewWithText(list.getChildAt(i), text) != null) return list.getChildAt(i);
        }
        // The error lists the shown rows so a missing or renamed row is visible in the failure.
        throw new AssertionError("no row " + text + " in\n" + rows(list));
    }

    /**
     * Returns the live object inside backend.seed, so reads after the app acts see the backend's
     * changes; returns null when no item has the id.
     */
    private JSONObject item(String key, int id) throws Exception {
        JSONArray all = backend.seed.getJSONArray(key);
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getInt("id") == id) return all.getJSONObject(i);
        }
        return null;
    }

    /**
     * The last element of the letters array; the tests rely on a newly saved letter being appended
     * at the end.
     */
    private JSONObject lastLetter() throws Exception {
        JSONArray all = backend.seed.getJSONArray("letters");
        return all.getJSONObject(all.length() - 1);
    }

    // ---- a second user: the chat stand-in over a plain socket, the storage stand-in over HTTP -----

    /** A member's chat connection, signed in with the seeded token. */
    private static final class Chat implements AutoCloseable {
        /**
         * The connection opens in the field initializer, before the constructor body runs, so the
         * timeout set there applies to every later readLine.
         */
        private final Socket socket = new Socket("chat.example", 9123);
        /**
         * Both directions use UTF-8 because titles and bodies carry Chinese text.
         */
        private final BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        private final Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);

        /**
         * Signs in with a HEART frame holding the member's seeded token, and blocks until the
         * HEART_RESP arrives, so a Chat is ready for messages once constructed.
         */
        Chat(int userId) throws Exception {
            socket.setSoTimeout(8000);
            send(new JSONObject().put("MSG_TYPE", "HEART").put("MSG_ID", "heart").put("MSG_FROM", userId).put("MSG_TOKEN", "seed-token-" + userId));
            next("HEART_RESP", null);
        }

        /**
         * Frames are newline-delimited JSON; flushing on each send keeps the writer's buffer from
         * holding a frame back.
         */
        void send(JSONObject frame) throws Exception {
            out.write(frame + "\n");
            out.flush();
        }

        /** Sends a GROUP or SINGLE message, waits for its acknowledgement and returns its id. */
        String message(String type, int to, String bodyType, String bodyStr, String superId) throws Exception {
            // The nanoTime suffix makes ids unique within a run, so each acknowledgement and later
            // SUPER_ID refers to exactly one message.
            String id = "test_" + System.nanoTime();
            // GROUP messages address the group in MSG_TO and put 0 in MSG_TO_USER; SINGLE messages
            // do the reverse. SUPER_ID links a message to an earlier one, and an empty string
            // means none.
            send(new JSONObject().put("MSG_ID", id).put("SUPER_ID", superId).put("MSG_FROM", 0)
                    .put("MSG_TO", type.equals("GROUP") ? to : 0).put("MSG_TO_USER", type.equals("GROUP") ? 0 : to).put("MSG_TYPE", type)
                    .put("BODY", new JSONObject().put("BODY_TYPE", bodyType).put("BODY_STR", bodyStr)));
            // Waits for the matching _RESP and requires STATUS 0; any other frames read on the way
            // are acknowledged and skipped.
            assertEquals(0, next(type + "_RESP", null).getInt("STATUS"));
            return id;
        }

        /** Reads until a frame of the type (and body type) comes, alone or in a batch, acknowledging each message. */
        JSONObject next(String type, String bodyType) throws Exception {
            while (true) {
                String line = in.readLine();
                // The server may send a single object or a JSON array of several frames on one
                // line, and both are handled as a list.
                JSONArray frames = line.startsWith("[") ? new JSONArray(line) : new JSONArray().put(new JSONObject(line));
                for (int i = 0; i < frames.length(); i++) {
                    JSONObject f = frames.getJSONObject(i);
                    // Every frame carrying a BODY is acknowledged with its own MSG_ID, even one
                    // that does not match. Frames after the match in the same batch are neither
                    // acknowledged nor kept.
                    if (f.has("BODY")) send(new JSONObject().put("MSG_TYPE", f.getString("MSG_TYPE") + "_RESP").put("MSG_ID", f.getString("MSG_ID")));
                    if (f.getString("MSG_TYPE").equals(type) && (bodyType == null || bodyType.equals(f.getJSONObject("BODY").getString("BODY_TYPE")))) {
                        return f;
                    }
                }
            }
        }

        @Override
        public void close() throws Exception {
            // Closing the socket ends the session; the try-with-resources blocks in the tests rely
            // on this to sign the member out.
            socket.close();
        }
    }

    /**
     * Sends body with the given method and requires HTTP 200; the response body is not read.
     */
    private static void post(String url, String method, byte[] body) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setDoOutput(true);
        c.setRequestMethod(method);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body);
        }
        assertEquals(200, c.getResponseCode());
    }

    /** The teacher publishes a notice as the app does: text and photo in a file in storage, then a NOTICE message. */
    private static String publishNotice(Chat teacher, String title) throws Exception {
        // A small 8 by 8 bitmap compressed to PNG makes a real image that the app can decode for
        // the notice's photo.
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        // The storage key is under the teacher's id with a nanoTime name, so every notice gets its
        // own file.
        String key = "chat/" + TEACHER_ID + "/" + System.nanoTime() + ".json";
        // The file holds the notice text in content and the photo as unwrapped base64 in images.
        JSONObject file = new JSONObject().put("content", title + "：周五上午九点出发。")
                .put("images", new JSONArray().put(new JSONObject().put("base64", Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP))));
        // The file must be stored before the message is sent, because the app fetches it by key
        // when showing the detail.
        post("http://oss.example:8090/pelbevio/" + key, "PUT", file.toString().getBytes(StandardCharsets.UTF_8));
        // BODY_STR carries only the title and the file key. The returned message id is what read
        // receipts send back as SUPER_ID.
        return teacher.message("GROUP", CLASS, "NOTICE", new JSONObject().put("title", title).put("file", key).toString(), "");
    }

    /** Opens the group notices from the home grid and returns the list once the notice is in it. */
    private RecyclerView notices(MainActivity main, String title) throws Exception {
        openTile(main, "群公告");
        // Waits up to 3 s for the notice activity to open, then polls until the row with the title
        // is attached.
        RecyclerView list = (RecyclerView) host.waitFor(GroupNoticeActivity.class, 3000).findViewById(R.id.recyclerview);
        until(() -> rows(list).contains(title));
        return list;
    }

    /** Opens the notice's detail from the list and returns it once shown. */
    private GroupNoticeDetailActivity openNotice(RecyclerView list, String title) throws Exception {
        // The click goes to the row's notice_layout, not to the row itself.
        row(list, title).findViewById(R.id.notice_layout).performClick();
        GroupNoticeDetailActivity detail = host.waitFor(GroupNoticeDetailActivity.class, 3000);
        // Empty content means the stored file has not been fetched yet, so this waits for the
        // download rather than just for the activity.
        until(() -> !text(detail.getWindow().getDecorView(), R.id.notice_content).isEmpty());
        return detail;
    }

    // ---- 1. group notices ---------------------------------------------------------------------------

    @Test
    public void parentReadsANoticeWithItsPhotoAndSendsTheReceipt() throws Exception {
        try (Chat teacher = new Chat(TEACHER_ID)) {
            // The notice is published before the parent logs in, so the list must show it from the
            // loaded history.
            String id = publishNotice(teacher, "春游通知");
            RecyclerView list = notices(logIn(PARENT), "春游通知");
            // The header of the notice screen shows the class name.
            assertEquals("星星幼儿园小一班", text(host.current().getWindow().getDecorView(), R.id.title));
            // The trailing space makes the title match whole, and the unread mark shows that the
            // parent has not opened the notice yet.
            assertTrue(rows(list), rows(list).contains("春游通知 ") && rows(list).contains("未读"));
            GroupNoticeDetailActivity detail = openNotice(list, "春游通知");
            View screen = detail.getWindow().getDecorView();
            until(() -> !text(screen, R.id.nickName).isEmpty()); // from the member table, or the backend's reply
            assertEquals("春游通知 春游通知：周五上午九点出发。 星星园李老师", text(screen, R.id.noticeTitle) + " "
                    + text(screen, R.id.notice_content) + " " + text(screen, R.id.nickName));
            // The null text makes find return the first ImageView under the images layout, shown
            // or not; a set drawable means the PNG from storage was decoded.
            assertNotNull(find(detail.findViewById(R.id.id_layout_images), ImageView.class, null).getDrawable());
            assertFalse(detail.findViewById(R.id.readStatusAction).isShown()); // the sender's alone

            // Opening the detail makes the app send a GROUP WATCHNOTICE receipt, which the
            // teacher's session reads here.
            JSONObject receipt = teacher.next("GROUP", "WATCHNOTICE");
            assertEquals(PARENT_ID, receipt.getInt("MSG_FROM"));
            // The receipt points back at the notice through SUPER_ID, which holds the id
            // publishNotice returned.
            assertEquals(id, receipt.getString("SUPER_ID"));
        }
    }

    @Test
    public void senderSeesWhoHasAndHasNotReadTheNotice() throws Exception {
        // Both sessions close before the teacher logs in through the app, so the receipt already
        // exists when the list loads.
        try (Chat teacher = new Chat(TEACHER_ID); Chat parent = new Chat(PARENT_ID)) {
            String id = publishNotice(teacher, "体检通知");
            // The parent's receipt is sent by hand, with the notice id as both body and SUPER_ID.
            parent.message("GROUP", CLASS, "WATCHNOTICE", id, id);
        }
        MainActivity main = logIn(TEACHER);
        host.run(3000); // the app keeps its circles' members 2 s after the start
        RecyclerView list = notices(main, "体检通知");
        // Of the class members other than the teacher, one has not read the notice, so the row
        // counts one unread member.
        assertTrue(rows(list), rows(list).contains("1人未读"));
        click(openNotice(list, "体检通知"), R.id.readStatusAction);
        GroupNoticeReadLogActivity log = host.waitFor(GroupNoticeReadLogActivity.class, 3000);
        host.run(300);
        ViewPager pages = (ViewPager) log.findViewById(R.id.paper);
        // Page titles carry the counts: one member unread on page 0 and one read on page 1.
        assertEquals("未读(1) 已读(1)", pages.getAdapter().getPageTitle(0) + " " + pages.getAdapter().getPageTitle(1));
        assertTrue(host.screen(), host.screen().contains("乐乐奶奶"));
        // Switching the pager to page 1 should show the member who sent the receipt.
        pages.setCurrentItem(1);
        host.run(300);
        assertTrue(host.screen(), host.screen().contains("朵朵妈妈"));
    }

    // ---- 2, 3. letters ------------------------------------------------------------------------------

    /** Opens the letter box from the home grid. */
    private LetterBoxActivity letterBox(MainActivity main) throws Exception {
        // Opens the letter box through its tile on the home grid.
        openTile(main, "信件箱");
        LetterBoxActivity box = host.waitFor(LetterBoxActivity.class, 3000);
        // Waiting stops when the adapter holds more than two items or when the empty tip shows, so
        // both a loaded box and an empty one end the wait.
        until(() -> letters(box).getAdapter().getItemCount() > 2 || empty(box));
        return box;
    }

    /** The list of the letter box's page on screen. */
    private static RecyclerView letters(LetterBoxActivity box) {
        ViewPager pager = (ViewPager) box.findViewById(R.id.paper);
        // FragmentPagerAdapter tags each page's fragment as android:switcher, the pager id and the
        // position, so the current page's fragment is found by that tag.
        Fragment page = box.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.paper + ":" + pager.getCurrentItem());
        return (RecyclerView) page.getView().findViewById(R.id.recyclerView);
    }

    /** Whether the letter box's page on screen says it has no letters. */
    private static boolean empty(LetterBoxActivity box) {
        // The empty tip is a sibling of the list inside the page's layout, reached through the
        // list's parent.
        return ((View) letters(box).getParent()).findViewById(R.id.errorTips).isShown();
    }

    /** Picks the inbox (0), outbox (1) or drafts (2) in the title's drop-down. */
    private void pickBox(LetterBoxActivity box, int type) throws Exception {
        // Tapping the title opens a PopupWindow with the box choices, and the latest popup shown
        // is that one.
        click(box, R.id.titleLayout);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((ListView) popup.getContentView().findViewById(R.id.lvGroup)).performItemClick(null, type, type);
        // The box switch reloads the list, so the wait repeats the rule of letterBox.
        host.run(300);
        until(() -> letters(box).getAdapter().getItemCount() > 2 || empty(box));
    }

    private LetterDetailActivity openLetter(LetterBoxActivity box, String title) throws Exception {
        // Clicks the whole row; the detail is ready once its subject field is filled.
        row(letters(box), title).performClick();
        LetterDetailActivity detail = host.waitFor(LetterDetailActivity.class, 3000);
        until(() -> !text(detail.findViewById(R.id.letterDetailLayout), R.id.subject).isEmpty());
        return detail;
    }

    /** Picks the recipient in the picker the screen opens and confirms. */
    private void pickRecipient(LetterSubmitActivity write, String name) throws Exception {
        // Opens the recipient picker from the writing screen, waits for the named row, selects it
        // and confirms.
        click(write, R.id.addContcat);
        RecipientPickerActivity picker = host.waitFor(RecipientPickerActivity.class, 3000);
        RecyclerView people = (RecyclerView) picker.findViewById(R.id.recyclerView);
        until(() -> rows(people).contains(name));
        row(people, name).performClick();
        click(picker, R.id.confirm);
        // Returning to the writer means the choice was passed back.
        host.waitFor(LetterSubmitActivity.class, 3000);
    }

    @Test
    public void inboxByReadStateOutboxAThreadReadAndALetterDeleted() throws Exception {
        // The parent's inbox lists a letter from the teacher.
        LetterBoxActivity box = letterBox(logIn(PARENT));
        assertTrue(rows(letters(box)), rows(letters(box)).contains("星星园李老师 "));
        TabLayout tabs = (TabLayout) box.findViewById(R.id.tabLayout);
        tabs.getTabAt(1).select(); // read: none
        until(() -> empty(box));
        tabs.getTabAt(2).select(); // unread
        // The unread tab lists the reply that the read tab did not.
        until(() -> rows(letters(box)).contains("回复：请假申请"));
        LetterDetailActivity detail = openLetter(box, "回复：请假申请");
        View shown = detail.findViewById(R.id.letterDetailLayout);
        assertEquals("回复：请假申请 星星园李老师 朵朵妈妈 收到，祝朵朵早日康复。", text(shown, R.id.subject) + " "
                + text(shown, R.id.fromUser) + " " + text(shown, R.id.toUser) + " " + text(shown, R.id.letterContent));
        // Opening the letter records the parent's id in the letter's readBy on the backend.
        assertEquals("[16002]", item("letters", 1602).getJSONArray("readBy").toString());
        shown.findViewById(R.id.show).performClick(); // the earlier letter of the thread
        until(() -> host.screen().contains("朵朵发烧了，明天请假一天。"));
        click(detail, R.id.id_fa_back);
        host.waitFor(LetterBoxActivity.class, 3000);

        // Position 1 of the drop-down is the outbox, and the title changes to match.
        pickBox(box, 1);
        assertEquals("发件箱", text(box.getWindow().getDecorView(), R.id.id_text_title));
        // Deletes the parent's own earlier letter from its detail screen.
        click(openLetter(box, "请假申请"), R.id.delete);
        host.waitFor(LetterBoxActivity.class, 3000);
        assertEquals("删除成功", toast());
        // The outbox held only that letter, so the empty tip shows afterwards.
        until(() -> empty(box)); // the outbox is empty now
        // Deletion is per member: the letter stays in the seed with the parent in deletedBy, while
        // readBy still lists the teacher.
        assertEquals("[16002] [16001]", item("letters", 1601).getJSONArray("deletedBy") + " " + item("letters", 1601).getJSONArray("readBy"));
    }

    /** Picks the device's photo in the photo picker the screen opened. */
    private void pickPhoto() {
        // The short run lets the picker's grid load the device's photos before the click.
        PhotoPickerActivity picker = host.waitFor(PhotoPickerActivity.class, 3000);
        host.run(300);
        ((GridView) picker.findViewById(R.id.photopicker_grid)).performItemClick(null, 1, 1);
        click(picker, R.id.photopicker_done);
    }

    private static void assertServed(String url) throws Exception {
        // Reading one byte shows the URL serves content, since read returns -1 only for an empty
        // body.
        try (InputStream in = new URL(url).openStream()) {
            assertTrue(in.read() >= 0); // uploaded to the storage stand-in
        }
    }

    @Test
    public void letterWithARecipientFromThePickerAndAPhotoIsSentAndItsRecipientTold() throws Exception {
        // Puts a photo on the device so the picker has one to offer.
        devicePhotos("class.jpg");
        try (Chat teacher = new Chat(TEACHER_ID)) {
            // The letter box's action button opens the writing screen.
            click(letterBox(logIn(PARENT)), R.id.action);
            LetterSubmitActivity write = host.waitFor(LetterSubmitActivity.class, 3000);
            assertFalse(write.findViewById(R.id.action).isEnabled()); // no recipient yet
            pickRecipient(write, "星星园李老师");
            assertEquals("星星园李老师", text(write.getWindow().getDecorView(), R.id.recipients));
            assertTrue(write.findViewById(R.id.action).isEnabled());
            type(write, R.id.subject, "六一节目");
            type(write, R.id.letterContent, "朵朵想参加六一的舞蹈节目。");
            click(write, R.id.addAttch);
            // Adds the photo through the picker and returns to the writing screen.
            pickPhoto();
            host.waitFor(LetterSubmitActivity.class, 3000);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); // the screen shows the photo 200 ms later
            // One child in the images layout means one attachment.
            assertEquals(1, ((ViewGroup) write.findViewById(R.id.id_layout_images)).getChildCount());
            click(write, R.id.action);
            host.waitFor(LetterBoxActivity.class, 5000);
            assertEquals("发送成功", toast());

            JSONObject sent = lastLetter();
            // mailStatus 1 marks a sent letter, while the draft test below sees 0 for a saved
            // draft; toUsers holds the teacher's id only.
            assertEquals("六一节目 朵朵想参加六一的舞蹈节目。 [16001] 1", sent.getString("title") + " " + sent.getString("content")
                    + " " + sent.getJSONArray("toUsers") + " " + sent.getInt("mailStatus"));
            // The first attachment's URL must serve the uploaded photo.
            assertServed(sent.getJSONArray("attaches").getString(0));
            // After sending, the app tells the recipient with a SINGLE NEWMAIL message from the
            // parent.
            assertEquals(PARENT_ID, teacher.next("SINGLE", "NEWMAIL").getInt("MSG_FROM"));
        }
    }

    /** The badge of the letter box's tile on the home grid. */
    private static BadgeView badge(MainActivity main) {
        // Climbs from the tile's label until its parent contains a BadgeView. Because find with a
        // null text ignores visibility, a hidden badge is found too, so the tests can check
        // whether it is shown.
        View tile = viewWithText(main.getWindow().getDecorView(), "信件箱");
        while (find((View) tile.getParent(), BadgeView.class, null) == null) tile = (View) tile.getParent();
        return find((View) tile.getParent(), BadgeView.class, null);
    }

    @Test
    public void aNewLetterShowsTheBadgeAndIsInTheInbox() throws Exception {
        // The parent logs in first, so the letter arrives while the home grid is showing.
        MainActivity main = logIn(PARENT);
        // The teacher's app sends a letter, then tells the recipient, as after its own send.
        post("http://api.example/index/saveMail.jspx", "POST", new JSONObject().put("userId", TEACHER_ID)
                .put("token", "seed-token-" + TEACHER_ID).put("superId", "").put("mailNum", "").put("toUsers", "" + PARENT_ID)
                .put("title", "家长会通知").put("content", "周三下午开家长会。").put("attaches", "").put("mailStatus", 1)
                .toString().getBytes(StandardCharsets.UTF_8));
        try (Chat teacher = new Chat(TEACHER_ID)) {
            // The NEWMAIL message is what makes the parent's app refresh its unread count; the
            // socket closes right after.
            teacher.message("SINGLE", PARENT_ID, "NEWMAIL", "", "");
        }
        until(() -> badge(main).isShown());
        // One unread letter makes the badge read 1.
        assertEquals("1", badge(main).getText().toString());

        LetterBoxActivity box = letterBox(main);
        assertTrue(rows(letters(box)), rows(letters(box)).contains("家长会通知"));
        click(box, R.id.id_fa_back);
        host.waitFor(MainActivity.class, 3000);
        // Back on the home grid, the badge hides because opening the box marked the letter read.
        until(() -> !badge(main).isShown()); // read once the box was open
    }

    @Test
    public void replyIsLeftAsADraftThenOpenedAndSent() throws Exception {
        try (Chat teacher = new Chat(TEACHER_ID)) {
            LetterBoxActivity box = letterBox(logIn(PARENT));
            // Replying prefills the recipient with the sender of the reply being answered.
            click(openLetter(box, "回复：请假申请"), R.id.reply);
            LetterSubmitActivity write = host.waitFor(LetterSubmitActivity.class, 3000);
            assertEquals("星星园李老师", text(write.getWindow().getDecorView(), R.id.recipients));
            type(write, R.id.subject, "谢谢老师");
            type(write, R.id.letterContent, "朵朵已经退烧了。");
            // Leaving with a subject typed raises the save-draft dialog, and the latest dialog is
            // that one.
            write.onBackPressed();
            viewWithText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "保存草稿").performClick();
            host.waitFor(LetterBoxActivity.class, 5000);
            assertEquals("已保存到草稿箱", toast());
            JSONObject draft = lastLetter();
            // A draft has mailStatus 0, superId set to 1602 (the letter replied to) and the
            // teacher as recipient.
            assertEquals("谢谢老师 0 1602 [16001]", draft.getString("title") + " " + draft.getInt("mailStatus") + " "
                    + draft.getInt("superId") + " " + draft.getJSONArray("toUsers"));

            // Position 2 of the drop-down is the drafts box.
            pickBox(box, 2);
            click(openLetter(box, "谢谢老师"), R.id.reply); // the edit button of a draft
            write = host.waitFor(LetterSubmitActivity.class, 3000);
            assertEquals("谢谢老师", text(write.getWindow().getDecorView(), R.id.subject));
            click(write, R.id.action);
            host.waitFor(LetterBoxActivity.class, 5000);
            assertEquals("发送成功", toast());
            // The sent letter keeps the draft's id and gets status 1, so the draft is updated in
            // place rather than added again as a new letter.
            assertEquals(draft.getInt("id") + " 1", lastLetter().getInt("id") + " " + lastLetter().getInt("mailStatus"));
            teacher.next("SINGLE", "NEWMAIL"); // told of the letter once it was sent, not of its draft
            // A 1 s timeout makes an absent second NEWMAIL show up as SocketTimeoutException
            // instead of an 8 s wait.
            teacher.socket.setSoTimeout(1000);
            assertThrows(SocketTimeoutException.class, () -> teacher.next("SINGLE", "NEWMAIL"));
        }
    }

    @Test
    public void anEmptyLetterIsRefusedAndLeftWithoutAPrompt() throws Exception {
        // The count before writing lets the end check that nothing was saved.
        int count = backend.seed.getJSONArray("letters").length();
        click(letterBox(logIn(PARENT)), R.id.action);
        LetterSubmitActivity write = host.waitFor(LetterSubmitActivity.class, 3000);
        pickRecipient(write, "乐乐奶奶");
        click(write, R.id.action);
        // Sending with a recipient but no subject or content is refused with a toast.
        until(() -> toast().equals("信件内容不能为空"));
        // The writing screen stays current after the refusal.
        assertTrue(host.current() == write);
        write.onBackPressed(); // no subject: closes without the draft prompt
        host.waitFor(LetterBoxActivity.class, 3000);
        // Neither the refused send nor leaving the screen added a letter.
        assertEquals(count, backend.seed.getJSONArray("letters").length());
    }

    // ---- 4. kindergarten introduction ---------------------------------------------------------------

    /** A fling on the profile: upward (dy < 0) to the next page, downward to the one before. */
    private static void fling(KindergartenProfileActivity profile, float dy) {
        // All three events share one down time and are 20 ms apart at a fixed x of 200.
        long t = SystemClock.uptimeMillis();
        // Starts at y 300, moves halfway, and lifts at 300 + dy, so dy = -300 moves from 300 to 0,
        // upward.
        profile.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 300, 0));
        profile.onTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 200, 300 + dy / 2, 0));
        profile.onTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, 200, 300 + dy, 0));
    }

    @Test
    public void parentSeesTheOneKindergartenPageByPage() throws Exception {
        // The parent's kindergarten tile opens straight to the profile, with no list.
        openTile(logIn(PARENT), "园区介绍");
        KindergartenProfileActivity profile = host.waitFor(KindergartenProfileActivity.class, 3000);
        assertFalse(profile.findViewById(R.id.action).isShown()); // role 1 does not edit
        ViewFlipper pages = (ViewFlipper) profile.findViewById(R.id.typeViewflipper);
        // The flipper has five pages: cover, summary, certificates, teachers and students.
        assertEquals(5, pages.getChildCount());
        View cover = pages.getChildAt(0);
        assertEquals("星星幼儿园 北京市海淀区星光路1号 010-61600001", text(cover, R.id.cover_name) + " "
                + text(cover, R.id.cover_adress) + " " + text(cover, R.id.cover_phone));
        // Expected text of pages 1 to 4; the teachers page joins title and description with a
        // space.
        String[] shown = {"星星幼儿园创办于2010年，现有六个班级。", "办园许可证", "李老师 小一班班主任，十年教龄", "小一班"};
        int[][] ids = {{R.id.profile_summary}, {R.id.cert_title}, {R.id.teacher_title, R.id.teacher_description}, {R.id.student_title}};
        // Each upward fling moves one page forward, so step i shows page i + 1.
        for (int i = 0; i < shown.length; i++) {
            fling(profile, -300);
            // Pages with two ids join both fields' texts, matching the expected strings above.
            String page = text(pages.getCurrentView(), ids[i][0]) + (ids[i].length > 1 ? " " + text(pages.getCurrentView(), ids[i][1]) : "");
            assertEquals(shown[i], page);
        }
        // A downward fling from page 4 goes back to page 3.
        fling(profile, 300);
        assertEquals(3, pages.getDisplayedChild());
    }

    @Test
    public void teacherPicksAKindergartenAndEditsItsProfileAndPages() throws Exception {
        devicePhotos("class.jpg");
        // The teacher's tile opens a list of kindergartens rather than a single profile.
        MainActivity main = logIn(TEACHER);
        openTile(main, "园区介绍");
        RecyclerView shops = (RecyclerView) host.waitFor(KindergartenListActivity.class, 3000).findViewById(R.id.recyclerView);
        // A short run lets the list load before its rows are read.
        host.run(300);
        assertTrue(rows(shops), rows(shops).contains("月亮幼儿园"));
        row(shops, "星星幼儿园").performClick();
        KindergartenProfileActivity profile = host.waitFor(KindergartenProfileActivity.class, 3000);
        // The action button puts the profile into edit mode, and the second tap below saves.
        click(profile, R.id.action); // edit
        ViewFlipper pages = (ViewFlipper) profile.findViewById(R.id.typeViewflipper);
        type(profile, R.id.cover_name, "星星双语幼儿园");
        type(profile, R.id.cover_phone, "010-61609999");
        // The cover's edit button opens the photo picker for the cover image.
        pages.getChildAt(0).findViewById(R.id.id_edit).performClick(); // the cover photo
        pickPhoto();
        host.waitFor(KindergartenProfileActivity.class, 3000);
        type(profile, R.id.profile_summary, "星星幼儿园现有八个班级。");
        // Page 2 holds the certificates, and its inner flipper has one view per certificate.
        ViewFlipper certs = (ViewFlipper) pages.getChildAt(2).findViewById(R.id.subImgViewflipper);
        ((TextView) certs.getChildAt(0).findViewById(R.id.cert_title)).setText("一级一类幼儿园");
        ViewFlipper teachers = (ViewFlipper) pages.getChildAt(3).findViewById(R.id.subImgViewflipper);
        assertEquals(2, teachers.getChildCount()); // a blank page to add one
        ((TextView) teachers.getChildAt(1).findViewById(R.id.teacher_title)).setText("张老师");
        ((TextView) teachers.getChildAt(1).findViewById(R.id.teacher_description)).setText("英语老师");
        // The plus button on the new teacher page picks that teacher's photo.
        teachers.getChildAt(1).findViewById(R.id.id_plus).performClick();
        pickPhoto();
        host.waitFor(KindergartenProfileActivity.class, 3000);
        // Page 4 holds the students, and its first view carries a clear button.
        ViewFlipper students = (ViewFlipper) pages.getChildAt(4).findViewById(R.id.subImgViewflipper);
        students.getChildAt(0).findViewById(R.id.id_clear).performClick(); // removed at once
        // Waits until the intro with id 160103 is gone from the backend, which shows the removal
        // was sent before the save.
        until(() -> !item("kindergartens", 1601).getJSONArray("introsList").toString().contains("160103"));

        click(profile, R.id.action); // save
        // Saving reports success with a toast and writes the profile to the backend.
        until(() -> toast().equals("保存成功!"));
        JSONObject saved = item("kindergartens", 1601);
        assertEquals("星星双语幼儿园 010-61609999 星星幼儿园现有八个班级。", saved.getString("name") + " " + saved.getString("phone")
                + " " + saved.getString("summary"));
        // The new cover photo was uploaded and its URL stored as bigImg.
        assertServed(saved.getString("bigImg"));
        JSONArray intros = saved.getJSONArray("introsList");
        assertTrue(intros.toString(), intros.toString().contains("一级一类幼儿园") && intros.toString().contains("英语老师"));
        // The new teacher is appended at the end of introsList, and its photo URL must serve
        // content.
        assertEquals("张老师", intros.getJSONObject(intros.length() - 1).getString("title"));
        assertServed(intros.getJSONObject(intros.length() - 1).getString("filePath"));

        click(profile, R.id.id_fa_back);
        KindergartenListActivity list = host.waitFor(KindergartenListActivity.class, 3000);
        // Calls the refresh handler directly, as a pull-down would.
        list.onRefresh(); // pulled down after the visit
        host.run(300);
        // The list still holds the other kindergarten after the refresh.
        assertTrue(rows(shops), rows(shops).contains("月亮幼儿园"));
        click(list, R.id.id_fa_back);
        host.waitFor(MainActivity.class, 3000);
        // Reopening from the home grid reads the kindergartens again from the backend.
        openTile(main, "园区介绍"); // a new open shows the changes
        shops = (RecyclerView) host.waitFor(KindergartenListActivity.class, 3000).findViewById(R.id.recyclerView);
        host.run(300);
        row(shops, "星星双语幼儿园").performClick();
        pages = (ViewFlipper) host.waitFor(KindergartenProfileActivity.class, 3000).findViewById(R.id.typeViewflipper);
        // The reopened profile shows the saved name.
        assertEquals("星星双语幼儿园", text(pages.getChildAt(0), R.id.cover_name));
        // The reopened teachers page has two views.
        assertEquals(2, ((ViewFlipper) pages.getChildAt(3).findViewById(R.id.subImgViewflipper)).getChildCount());
    }

    // ---- 5. points ----------------------------------------------------------------------------------

    @Test
    public void pointsShowTotalTasksPagedHistoryAndRules() throws Exception {
        MainActivity main = logIn(PARENT);
        // Switches the main screen to tab 2, where the points entry is.
        tab(main, 2);
        host.run(300);
        click(main, R.id.score_layout);
        AccumulateScoresActivity scores = host.waitFor(AccumulateScoresActivity.class, 3000);
        // The total comes from the seeded user's points, restored before each test.
        until(() -> text(scores.getWindow().getDecorView(), R.id.scores).equals("26"));
        RecyclerView tasks = (RecyclerView) scores.findViewById(R.id.recyclerView);
        assertTrue(rows(tasks), rows(tasks).contains("每日任务") && rows(tasks).contains("提交作业 提交老师布置的作业 去完成"));
        // Only attached rows can be read, so the list is scrolled to its last item to bring the
        // later section into view.
        tasks.scrollToPosition(tasks.getAdapter().getItemCount() - 1);
        host.run(300);
        assertTrue(rows(tasks), rows(tasks).contains("新手任务") && rows(tasks).contains("上传头像 上传自己的头像 已完成"));
        // The status button of an open task opens the screen where the task is done.
        row(tasks, "邀请家人").findViewById(R.id.status).performClick(); // "go"
        host.waitFor(FamilyMembersActivity.class, 3000).onBackPressed();
        host.waitFor(AccumulateScoresActivity.class, 3000);

        tasks.scrollToPosition(0);
        host.run(300);
        // Scrolled back to the top so the detail and rule buttons are reachable.
        click(scores, R.id.scoreDetail);
        RecyclerView history = (RecyclerView) host.waitFor(ScoreDetailActivity.class, 3000).findViewById(R.id.recyclerView);
        // Each history row reads name, time and points, with a plus sign for gains.
        until(() -> rows(history).contains("点赞 2026-11-14 12:30:00 +1"));
        assertTrue(rows(history), rows(history).contains("撤回提交的作业 2026-11-10 21:00:00 - 2"));
        assertEquals(12, history.getAdapter().getItemCount()); // ten, the refresh header and the footer
        // Scrolling alone does not load more, so the idle state is reported by hand to start
        // loading the next page.
        history.scrollToPosition(history.getAdapter().getItemCount() - 1);
        host.run(300);
        history.onScrollStateChanged(RecyclerView.SCROLL_STATE_IDLE); // the user's scroll ends at the list's end
        // Each poll scrolls to the new end, since rows of a loaded page only attach once scrolled
        // into view.
        until(() -> {
            history.scrollToPosition(history.getAdapter().getItemCount() - 1);
            return rows(history).contains("上传头像 2026-11-02 09:00:00 +10");
        });
        host.current().onBackPressed();
        host.waitFor(AccumulateScoresActivity.class, 3000);
        click(scores, R.id.scoreRule);
        host.waitFor(ScoreRuleActivity.class, 3000);
        until(() -> host.screen().contains("提交老师布置的作业") && host.screen().contains("每日任务"));

        // seedUser returns the live user object, so rows added here are seen by the next load.
        JSONArray pointsHistory = seedUser(PARENT_ID).getJSONArray("pointsHistory");
        for (int n = 0; n < 3; n++) { // three homework answers today: the day's limit of 提交作业
            pointsHistory.put(new JSONObject().put("name", "提交作业").put("points", 2)
                    .put("time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())));
        }
        host.current().onBackPressed(); // the tasks are loaded again
        host.waitFor(AccumulateScoresActivity.class, 3000);
        // With the limit reached, the homework task shows as done.
        until(() -> rows(tasks).contains("提交作业 提交老师布置的作业 已完成"));
    }

    // ---- 6. crash reports ---------------------------------------------------------------------------

    @Test
    public void aCrashShowsTheToastAndItsReportWithTheUserReachesTheBackend() throws Exception {
        logIn(PARENT);
        // The app's uncaught-exception handler is ACRA's reporter, so handling an exception here
        // follows the crash path.
        assertTrue(appCrashHandler instanceof ErrorReporter && appCrashHandler == ACRA.getErrorReporter());
        // What ACRA's handler does with an uncaught exception, less ending the process (see AppTest).
        ACRA.getErrorReporter().handleException(new IllegalStateException("测试崩溃 16002"));
        // The crash toast text comes from the app's string resource.
        until(() -> toast().equals(host.current().getString(R.string.crash_toast_text)));
        // Waits up to 20 s, since the report is sent after the toast.
        until(20000, () -> {
            // The log is read while holding backend's monitor for the whole loop.
            synchronized (backend) {
                for (String line : backend.log) {
                    // The first line from this member on Android decides the check; if it lacks
                    // the exception text the poll returns false and the wait runs on until it
                    // times out.
                    if (line.startsWith("crash report from " + PARENT_ID + " (Android)")) {
                        return line.contains("java.lang.IllegalStateException: 测试崩溃 16002");
                    }
                }
            }
            return false;
        });
    }
}
