/*
 * Robolectric tests that drive the app's post feeds end to end. Each test logs in, taps a tile on
 * the home grid and works the feed, publish, detail and message-log screens, checking both the
 * views and the backend's seeded JSON. The seed's "posts" array is shared mutable state, so
 * restorePosts puts a fresh copy back before every test and tests may delete, add or edit posts
 * freely. Rows are found by adapter position, which in the feeds counts two header rows first, so
 * the first post sits at position 2. listen and notices speak the chat server's newline-delimited
 * JSON directly to see what a post's author receives.
 */
package com.pelbevio;

import android.Manifest;
import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.pelbevio.common.base.CurLoactionPoiPickerActivity;
import com.pelbevio.common.photopicker.PhotoPickerActivity;
import com.pelbevio.common.photopicker.fragment.ImagePagerFragment;
import com.pelbevio.common.util.manager.AppDatabaseHelper;
import com.pelbevio.index.dynamic.CampusActivity;
import com.pelbevio.index.dynamic.DynamicActivity;
import com.pelbevio.index.dynamic.DynamicPublishActivity;
import com.pelbevio.index.dynamic.DynamicReceiveMsgLogActivity;
import com.pelbevio.index.dynamic.GrowthrecordActivity;
import com.pelbevio.index.dynamic.MyDynamicActivity;
import com.pelbevio.index.dynamic.MyDynamicDetailActivity;
import com.pelbevio.index.dynamic.ViewRangePickerActivity;
import com.pelbevio.index.dynamic.message.MessageDao;
import com.pelbevio.login.MainActivity;
import com.pelbevio.me.aboutme.MySettingActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue "Posts": each job from the launcher, logged in, through the real screens and the stand-ins. */
public class PostsTest extends AppTest {
    /**
     * Login phones for the two accounts; MOTHER does the posting, liking and commenting, and
     * TEACHER is the account that receives those notices in the message-log test.
     */
    private static final String MOTHER = "13815000001", TEACHER = "13815000002";
    /** The seeded posts, restored before each test. */
    private static String seeded;

    /**
     * Runs before every test; because seeded is static it outlives each test instance, so the
     * snapshot is taken only the first time and later restores reuse that string.
     */
    @Before
    public void restorePosts() throws Exception {
        if (seeded == null) seeded = backend.seed.getJSONArray("posts").toString();
        // Parsing the string again gives a new array, so whatever one test does to the posts can't
        // reach the next test.
        backend.seed.put("posts", new JSONArray(seeded));
    }

    /**
     * Linear scan of the seed for the post's id; it returns the live object, so changes the
     * backend makes show up here, and null when no post has the id, which tests use to check
     * deletion.
     */
    private JSONObject post(int id) throws Exception {
        JSONArray posts = backend.seed.getJSONArray("posts");
        for (int i = 0; i < posts.length(); i++) {
            if (posts.getJSONObject(i).getInt("id") == id) return posts.getJSONObject(i);
        }
        return null;
    }

    /** Logs in and opens the home grid's tile with the name. */
    private <T extends DynamicActivity> T feed(String phone, String tile, Class<T> type) {
        // Both accounts share this password.
        logIn(phone, "123456");
        return open(tile, type);
    }

    /** Taps the home grid's tile with the name, once the grid shows it. */
    private <T extends DynamicActivity> T open(String tile, Class<T> type) {
        // Polls up to 100 times at 50 ms, about five seconds; if the tile text never appears, view
        // stays null and the parent walk below fails with a NullPointerException.
        View view = null;
        for (int i = 0; i < 100 && view == null; i++) {
            host.run(50);
            view = button(host.current().getWindow().getDecorView(), tile);
        }
        while (!(view.getParent() instanceof RecyclerView)) view = (View) view.getParent();
        view.performClick();
        T feed = host.waitFor(type, 3000);
        // The extra second lets the feed's first page load and bind before the caller counts rows.
        host.run(1000);
        return feed;
    }

    private static RecyclerView list(Activity screen) {
        return (RecyclerView) screen.findViewById(R.id.recyclerview);
    }

    /** The list's row at the position, counted with its header rows (refresh header, banner). */
    private View row(Activity screen, int position) {
        // findViewHolderForAdapterPosition only returns holders that are laid out, so the list is
        // scrolled there first and given 100 ms to lay out; skipping this yields null for
        // off-screen rows.
        list(screen).scrollToPosition(position);
        host.run(100);
        return list(screen).findViewHolderForAdapterPosition(position).itemView;
    }

    /** The number of posts the list shows (less the refresh header, the banner and the footer). */
    private static int count(Activity screen) {
        // With the three extra rows an adapter of 13 items means 10 posts.
        return list(screen).getAdapter().getItemCount() - 3;
    }

    private static void click(View root, int id) {
        root.findViewById(id).performClick();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    /** Opens the row's comment menu and taps "like" (or "cancel") or "comment". */
    private void menu(View row, int item) {
        row.findViewById(R.id.commentAction).performClick();
        // Relies on the comment menu being the popup shown most recently, since Robolectric's
        // shadow application only tracks the latest one.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        popup.getContentView().findViewById(item).performClick();
        // Gives the like or comment request time to reach the backend and the row time to rebind.
        host.run(800);
    }

    /**
     * Expects the comment editor to be open already, from menu with commentLayout or from tapping
     * a comment.
     */
    private void send(DynamicActivity feed, String text) {
        type(feed, R.id.editor_content, text);
        click(feed, R.id.editor_send);
        host.run(800);
    }

    /**
     * A plain connection to the chat stand-in as the user (HEART with the user's token first); what was waiting
     * for the user is read and dropped, so that the connection then hears what comes next.
     */
    private Socket listen(int userId) throws Exception {
        // Stays empty if no seeded user has the id.
        String token = "";
        JSONArray users = backend.seed.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            if (users.getJSONObject(i).getInt("userId") == userId) token = users.getJSONObject(i).getString("token");
        }
        Socket socket = new Socket("chat.example", 9123);
        // Each frame is one JSON object ended by a newline; HEART names the user and token so the
        // server links this connection to that user.
        socket.getOutputStream().write((new JSONObject().put("MSG_TYPE", "HEART").put("MSG_ID", "t" + userId)
                .put("MSG_FROM", userId).put("MSG_TOKEN", token).toString() + "\n").getBytes(StandardCharsets.UTF_8));
        // Draining here means a later notices call returns only what arrived after listen.
        notices(socket);
        return socket;
    }

    /** The SINGLE messages that reached the connection, as "BODY_TYPE BODY_STR", each acknowledged as the app does. */
    private static List<String> notices(Socket socket) throws Exception {
        // The 800 ms timeout is how the end is found: readLine throws once nothing arrives for
        // that long, so every call lasts at least 800 ms after the last frame.
        socket.setSoTimeout(800);
        // The writer and reader are left open because closing either would close the socket's
        // stream and so the socket.
        Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        List<String> notices = new ArrayList<>();
        try {
            for (String line; (line = in.readLine()) != null; ) {
                // A line holds either one frame or an array of frames; both are turned into an
                // array so one loop handles them.
                JSONArray batch = line.startsWith("[") ? new JSONArray(line) : new JSONArray().put(new JSONObject(line));
                for (int i = 0; i < batch.length(); i++) {
                    JSONObject frame = batch.getJSONObject(i);
                    // Other frame types are skipped and not acknowledged.
                    if (!frame.optString("MSG_TYPE").equals("SINGLE")) continue;
                    // The body's type and string are joined by a space, e.g. "CAMPUSACTIVITYLIKED
                    // {...}", and tests strip the prefix by its length to parse the JSON.
                    notices.add(frame.getJSONObject("BODY").getString("BODY_TYPE") + " " + frame.getJSONObject("BODY").getString("BODY_STR"));
                    // The acknowledgement echoes the frame's MSG_ID.
                    out.write(new JSONObject().put("MSG_TYPE", "SINGLE_RESP").put("MSG_ID", frame.optString("MSG_ID")) + "\n");
                    out.flush();
                }
            }
        } catch (SocketTimeoutException end) {
            // all there is
        }
        // Notices come back in arrival order, which the tests assert on.
        return notices;
    }

    /** Drags the list by dy pixels (down: positive) as a finger does, and lets it settle. */
    private void drag(View view, int dy) {
        // Event times are based on uptime so they line up with the looper's clock.
        long t = android.os.SystemClock.uptimeMillis();
        // A downward drag starts near the top and an upward one near the bottom so the whole move
        // stays inside the view; e.g. dy = -200 on a 1000 px list goes from y 990 to 790.
        int x = view.getWidth() / 2, y = dy > 0 ? 10 : view.getHeight() - 10;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves 50 ms apart, each a tenth further; dy = 400 advances 40 px per step.
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 50, MotionEvent.ACTION_MOVE, x, y + dy * i / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, x, y + dy, 0));
        // Lets any load or refresh the drag started finish.
        host.run(1000);
    }

    @Test
    public void feedsArePagedRefreshedExpandedAndShowPhotosFullScreen() throws Exception {
        CampusActivity feed = feed(MOTHER, "校园活动", CampusActivity.class);
        // The first page holds ten posts.
        assertEquals(10, count(feed));
        View row = row(feed, 2);
        assertEquals("陈老师", text(row, R.id.nickName));
        // Collapsed, the content is cut to 60 characters.
        assertEquals(60, text(row, R.id.content).length());
        click(row, R.id.expand);
        host.run(200);
        // Rows are fetched again after each click because the rebind may put the post in a
        // different view.
        assertEquals(post(1511).getString("content"), text(row(feed, 2), R.id.content));
        assertEquals(feed.getString(R.string.collapse), text(row(feed, 2), R.id.expand));
        click(row(feed, 2), R.id.expand);
        host.run(200);
        assertEquals(60, text(row(feed, 2), R.id.content).length());

        RecyclerView images = (RecyclerView) row(feed, 2).findViewById(R.id.imageContainer);
        // Taps the post's second photo, index 1.
        images.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.id_image).performClick();
        host.run(500);
        Fragment pager = feed.getSupportFragmentManager().findFragmentByTag(ImagePagerFragment.class.getName());
        assertTrue(pager.isVisible());
        // The pager receives every photo of the post plus the tapped index.
        assertEquals(Arrays.asList("http://oss.example:8090/pelbevio/seed/posts/sports1.jpg",
                "http://oss.example:8090/pelbevio/seed/posts/sports2.jpg"), pager.getArguments().getStringArrayList(ImagePagerFragment.ARG_PATHS));
        assertEquals(1, pager.getArguments().getInt(ImagePagerFragment.ARG_CURRENT_ITEM));
        // Back closes the photo pager fragment, not the feed.
        feed.onBackPressed();
        host.run(1000);
        assertFalse(pager.isVisible());

        // Posts occupy positions 2 to 11, so this scrolls to the last one; dragging up from there
        // loads the next page, which holds one more post.
        list(feed).scrollToPosition(11);
        host.run(200);
        drag(list(feed), -200);
        assertEquals(11, count(feed));
        assertEquals("中二班第1周活动剪影", text(row(feed, 12), R.id.content));

        // Adds a copy of post 1502 with a new id and content to the end of the seed.
        backend.seed.getJSONArray("posts").put(new JSONObject(post(1502).toString()).put("id", 1599).put("content", "新的一周开始了"));
        list(feed).scrollToPosition(0);
        host.run(200);
        // Dragging down from the top refreshes, and the count returns to 10 because the refresh
        // reloads only the first page.
        drag(list(feed), 400);
        assertEquals(10, count(feed));
        assertEquals("新的一周开始了", text(row(feed, 2), R.id.content));

        click(feed, R.id.id_fa_back);
        // Tab 0 brings back the home grid so open can find the next tile.
        tab(host.waitFor(MainActivity.class, 3000), 0);
        GrowthrecordActivity growth = open("成长记录", GrowthrecordActivity.class);
        assertEquals(2, count(growth));
        assertEquals("阳阳画了一只大熊猫", text(row(growth, 2), R.id.content));
    }

    @Test
    public void likeCommentReplyAndDeleteReachTheServerAndTheAuthor() throws Exception {
        // Connecting as user 15002 before acting and draining the backlog means only notices
        // caused by this test are counted.
        Socket teacher = listen(15002);
        CampusActivity feed = feed(MOTHER, "校园活动", CampusActivity.class);
        menu(row(feed, 2), R.id.likeLayout);
        assertEquals("阳阳妈妈", text(row(feed, 2), R.id.likeMemberNames));
        // The server records the liker's user id.
        assertEquals(15001, post(1511).getJSONArray("upDowns").getJSONObject(0).getInt("id"));
        // A second tap cancels the like and a third likes again, so two like notices are expected.
        menu(row(feed, 2), R.id.likeLayout);
        assertEquals(View.GONE, row(feed, 2).findViewById(R.id.likeLayout).getVisibility());
        assertEquals(0, post(1511).getJSONArray("upDowns").length());
        menu(row(feed, 2), R.id.likeLayout);

        menu(row(feed, 2), R.id.commentLayout);
        send(feed, "我们一定到");
        View comments = row(feed, 2).findViewById(R.id.commentsContainer);
        assertNotNull(button(comments, "我：我们一定到"));
        // Tapping someone's comment turns the next send into a reply, and the hint names the
        // person replied to.
        button(comments, "陈老师：记得带水杯").performClick();
        assertEquals("回复陈老师：", ((TextView) feed.findViewById(R.id.editor_content)).getHint().toString());
        send(feed, "好的");
        JSONArray stored = post(1511).getJSONArray("comments");
        // Index 0 is the comment already in the seed, 1 the new comment and 2 the reply.
        assertEquals("我们一定到", stored.getJSONObject(1).getString("commentContent"));
        // A reply stores the user id and name of the person replied to.
        assertEquals(15002, stored.getJSONObject(2).getInt("superuserId"));
        assertEquals("陈老师", stored.getJSONObject(2).getString("superuserName"));
        assertNotNull(button(row(feed, 2), "我 回复 陈老师：好的"));

        // Row 3 is the logged-in account's own post, 1501; others' posts hide the delete button.
        View mine = row(feed, 3);
        assertEquals("阳阳今天第一次自己穿好了鞋子", text(mine, R.id.content));
        assertEquals(View.GONE, row(feed, 2).findViewById(R.id.delete).getVisibility());
        click(mine, R.id.delete);
        host.run(800);
        assertEquals("删除成功", toast());
        assertNull(post(1501));
        // The list drops the row in place, 10 to 9, without reloading.
        assertEquals(9, count(feed));
        assertEquals("中二班第9周活动剪影", text(row(feed, 3), R.id.content));

        List<String> notices = notices(teacher);
        teacher.close();
        // Four notices: like, like again, comment, reply; the cancel adds none.
        assertEquals(notices.toString(), 4, notices.size());
        JSONObject like = new JSONObject(notices.get(0).substring("CAMPUSACTIVITYLIKED ".length()));
        assertEquals(1511, like.getInt("id"));
        assertEquals("阳阳妈妈", like.getString("nickName"));
        // The notice quotes the start of the liked post's text.
        assertEquals("本周五上午九点在操场举行秋季亲子运动会，", like.getString("originalTxt"));
        assertTrue(notices.get(1).startsWith("CAMPUSACTIVITYLIKED "));
        assertEquals("我们一定到", new JSONObject(notices.get(2).substring("CAMPUSACTIVITYCOMMENT ".length())).getString("comment"));
        assertEquals("好的", new JSONObject(notices.get(3).substring("CAMPUSACTIVITYCOMMENT ".length())).getString("comment"));
    }

    /** Taps the picker list's row at the position (counted with the list's header rows). */
    private void pickRow(RecyclerView list, int position) {
        // Waits for the picker's list to load before tapping.
        host.run(300);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    @Test
    public void publishedPostWithPhotosPlaceAndRangeHeadsTheFeed() throws Exception {
        // Puts three photos on the device for the picker.
        devicePhotos("day1.jpg", "day2.jpg", "day3.jpg");
        // Location permissions are granted so the place picker can locate the device.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.ACCESS_WIFI_STATE);
        CampusActivity feed = feed(MOTHER, "校园活动", CampusActivity.class);
        click(feed, R.id.publish);
        DynamicPublishActivity publish = host.waitFor(DynamicPublishActivity.class, 3000);
        type(publish, R.id.activityContent, "阳阳和小伙伴在操场上放风筝");
        ViewGroup images = (ViewGroup) publish.findViewById(R.id.id_layout_images);
        // The first child is the add-photo tile.
        images.getChildAt(0).performClick();
        PhotoPickerActivity picker = host.waitFor(PhotoPickerActivity.class, 3000);
        GridView grid = (GridView) picker.findViewById(R.id.photopicker_grid);
        for (int i = 1; i <= 3; i++) grid.performItemClick(null, i, i);
        click(picker, R.id.photopicker_done);
        host.waitFor(DynamicPublishActivity.class, 3000);
        host.run(500);
        // Three photos plus the add tile.
        assertEquals(4, images.getChildCount());
        // Tapping add again with three photos chosen is refused.
        images.getChildAt(3).performClick();
        assertEquals("最多只能上传3张图片！", toast());

        click(publish, R.id.locationLayout);
        CurLoactionPoiPickerActivity place = host.waitFor(CurLoactionPoiPickerActivity.class, 3000);
        // Position 2 counts the picker list's header row.
        pickRow((RecyclerView) place.findViewById(R.id.recyclerView), 2);
        host.waitFor(DynamicPublishActivity.class, 3000);
        assertEquals("东城区政府", text(publish, R.id.poiName));
        click(publish, R.id.viewRangeLayout);
        ViewRangePickerActivity range = host.waitFor(ViewRangePickerActivity.class, 3000);
        host.run(300);
        View open = button(range.getWindow().getDecorView(), "公开");
        while (open.getId() != R.id.viewRangeItemLayout) open = (View) open.getParent();
        open.performClick();
        host.waitFor(DynamicPublishActivity.class, 3000);
        assertEquals("公开", text(publish, R.id.viewRange));

        click(publish, R.id.action);
        host.waitFor(CampusActivity.class, 5000);
        host.run(1000);
        assertEquals("发布成功", toast());
        assertEquals("阳阳和小伙伴在操场上放风筝", text(row(feed, 2), R.id.content));
        // The row shows the full address of the picked place, not just its name.
        assertEquals("北京市东城区东城区政府", text(row(feed, 2), R.id.publishAddress));
        JSONArray posts = backend.seed.getJSONArray("posts");
        // The new post is appended last in the seed.
        JSONObject stored = posts.getJSONObject(posts.length() - 1);
        assertEquals("public", stored.getString("range"));
        JSONArray attachs = stored.getJSONArray("attachs");
        assertEquals(3, attachs.length());
        for (int i = 0; i < 3; i++) {
            // Each uploaded attachment URL must answer 200, showing the photo really reached
            // storage.
            HttpURLConnection photo = (HttpURLConnection) new URL(attachs.getJSONObject(i).getString("attachUrl")).openConnection();
            assertEquals(200, photo.getResponseCode()); // in the storage stand-in
            photo.disconnect();
        }
    }

    @Test
    public void membersPostsAndOnePostInDetailReportChangesBack() throws Exception {
        CampusActivity feed = feed(MOTHER, "校园活动", CampusActivity.class);
        // The author's head image opens that member's own post list.
        click(row(feed, 2), R.id.headImage);
        MyDynamicActivity teacher = host.waitFor(MyDynamicActivity.class, 3000);
        host.run(800);
        assertEquals("陈老师", text(teacher, R.id.id_text_title));
        assertEquals(10, count(teacher));
        assertTrue(text(row(teacher, 2), R.id.content).startsWith("本周五上午九点"));

        click(row(teacher, 2), R.id.dynamicContentLayout);
        MyDynamicDetailActivity detail = host.waitFor(MyDynamicDetailActivity.class, 3000);
        host.run(300);
        assertEquals(detail.getString(R.string.title_campus_activities_detail), text(detail, R.id.id_text_title));
        // In the detail list the post sits at position 1, after one header row.
        menu(row(detail, 1), R.id.likeLayout);
        send(detail, "好期待");
        assertEquals("阳阳妈妈", text(row(detail, 1), R.id.likeMemberNames));
        assertNotNull(button(row(detail, 1), "我：好期待"));
        assertEquals(1, post(1511).getJSONArray("upDowns").length());
        assertEquals("好期待", post(1511).getJSONArray("comments").getJSONObject(1).getString("commentContent"));
        detail.onBackPressed();
        host.waitFor(MyDynamicActivity.class, 3000);
        click(row(teacher, 2), R.id.dynamicContentLayout); // the list holds what the detail reported
        detail = host.waitFor(MyDynamicDetailActivity.class, 3000);
        host.run(300);
        assertEquals("阳阳妈妈", text(row(detail, 1), R.id.likeMemberNames));
        assertNotNull(button(row(detail, 1), "我：好期待"));
        // The delete button stays hidden on another member's post in detail too.
        assertEquals(View.GONE, row(detail, 1).findViewById(R.id.delete).getVisibility());
        detail.onBackPressed();
        click(host.waitFor(MyDynamicActivity.class, 3000), R.id.id_fa_back);

        host.waitFor(CampusActivity.class, 3000);
        // Row 3 is the logged-in account's own post.
        click(row(feed, 3), R.id.headImage);
        MyDynamicActivity mine = host.waitFor(MyDynamicActivity.class, 3000);
        host.run(800);
        assertEquals(1, count(mine));
        click(row(mine, 2), R.id.dynamicContentLayout);
        detail = host.waitFor(MyDynamicDetailActivity.class, 3000);
        host.run(300);
        click(row(detail, 1), R.id.delete);
        host.waitFor(MyDynamicActivity.class, 3000);
        assertEquals("删除成功", toast());
        assertNull(post(1501));
        // The detail reports the deletion back, so the list empties without reloading.
        assertEquals(0, count(mine));
    }

    @Test
    public void receivedLikesAndCommentsAreLoggedOpenedAndCleared() throws Exception {
        listen(15002).close(); // nothing older waiting
        CampusActivity feed = feed(MOTHER, "校园活动", CampusActivity.class);
        menu(row(feed, 2), R.id.likeLayout);
        menu(row(feed, 2), R.id.commentLayout);
        send(feed, "我们一定到");
        click(feed, R.id.id_fa_back);
        MainActivity main = host.waitFor(MainActivity.class, 3000);
        tab(main, 2);
        host.run(300);
        main.findViewById(R.id.setting_layout).performClick();
        // Logging out frees the session for the second account.
        click(host.waitFor(MySettingActivity.class, 3000), R.id.id_btn_logout);
        host.run(500); // the app's screens close
        startStandIns(); // the teacher's phone

        logIn(TEACHER, "123456");
        SQLiteDatabase db = AppDatabaseHelper.getInstance().getReadableDatabase();
        // Polls up to 100 times at 50 ms until the two notices, the like and the comment, are
        // stored locally.
        for (int i = 0; i < 100; i++) { // till the notices waiting for her are stored
            Cursor unread = MessageDao.queryMessages(db, 1, true, "");
            int n = unread.getCount();
            unread.close();
            if (n == 2) break;
            host.run(50);
        }
        feed = open("校园活动", CampusActivity.class);
        assertEquals(View.VISIBLE, feed.findViewById(R.id.unReadBadge).getVisibility());
        click(feed, R.id.horn);
        DynamicReceiveMsgLogActivity log = host.waitFor(DynamicReceiveMsgLogActivity.class, 3000);
        host.run(300);
        RecyclerView list = (RecyclerView) log.findViewById(R.id.xrecyclerView);
        // Position 0 is a header; the comment, sent after the like, is listed first.
        View comment = list.findViewHolderForAdapterPosition(1).itemView, like = list.findViewHolderForAdapterPosition(2).itemView;
        assertEquals("阳阳妈妈", text(comment, R.id.nickName));
        assertEquals("我们一定到", text(comment, R.id.comment));
        assertEquals("本周五上午九点在操场举行秋季亲子运动会，", text(comment, R.id.textContent));
        assertEquals(View.VISIBLE, like.findViewById(R.id.upDown).getVisibility());
        assertEquals(View.GONE, like.findViewById(R.id.comment).getVisibility());

        comment.performClick();
        MyDynamicDetailActivity detail = host.waitFor(MyDynamicDetailActivity.class, 3000);
        host.run(300);
        assertEquals("阳阳妈妈", text(row(detail, 1), R.id.likeMemberNames));
        assertNotNull(button(row(detail, 1), "阳阳妈妈：我们一定到"));
        detail.onBackPressed();
        host.waitFor(DynamicReceiveMsgLogActivity.class, 3000);
        // Clearing empties the log, which then shows its empty tip.
        click(log, R.id.clear);
        assertEquals("已清空", toast());
        assertEquals(View.VISIBLE, log.findViewById(R.id.errorTips).getVisibility());
        click(log, R.id.id_fa_back);
        host.waitFor(CampusActivity.class, 3000);
        click(feed, R.id.id_fa_back);
        host.waitFor(MainActivity.class, 3000);
        feed = open("校园活动", CampusActivity.class);
        // With the log cleared the unread badge no longer shows.
        assertEquals(View.GONE, feed.findViewById(R.id.unReadBadge).getVisibility());
    }

    @Test
    public void emptyPostsAndCommentsCannotBeSentAndAPostGoneMeanwhileIsRefused() throws Exception {
        CampusActivity feed = feed(MOTHER, "校园活动", CampusActivity.class);
        menu(row(feed, 2), R.id.commentLayout);
        // Text of only line breaks counts as empty, so send stays disabled.
        type(feed, R.id.editor_content, "\n\n");
        assertFalse(feed.findViewById(R.id.editor_send).isEnabled());
        feed.onBackPressed();
        click(feed, R.id.publish);
        DynamicPublishActivity publish = host.waitFor(DynamicPublishActivity.class, 3000);
        // Publishing is disabled both with no text and with only a line break.
        assertFalse(publish.findViewById(R.id.action).isEnabled());
        type(publish, R.id.activityContent, "\n");
        assertFalse(publish.findViewById(R.id.action).isEnabled());
        click(publish, R.id.id_fa_back);
        host.waitFor(CampusActivity.class, 3000);

        JSONArray posts = backend.seed.getJSONArray("posts");
        for (int i = 0; i < posts.length(); i++) {
            // Only one post has this id, so removing while iterating shifts nothing that matters.
            if (posts.getJSONObject(i).getInt("id") == 1511) posts.remove(i); // the teacher deleted it on her phone
        }
        // Liking a post deleted on the server is refused with a toast and the like row stays
        // hidden.
        menu(row(feed, 2), R.id.likeLayout);
        assertEquals("动态不存在", toast());
        assertEquals(View.GONE, row(feed, 2).findViewById(R.id.likeLayout).getVisibility());

        // With no posts the growth feed shows its error tip.
        backend.seed.put("posts", new JSONArray());
        click(feed, R.id.id_fa_back);
        host.waitFor(MainActivity.class, 3000);
        GrowthrecordActivity growth = open("成长记录", GrowthrecordActivity.class);
        assertEquals(View.VISIBLE, growth.findViewById(R.id.errorTips).getVisibility());
        backend.seed.put("posts", new JSONArray(seeded));
        // Tapping the tip reloads, now from the restored posts.
        click(growth, R.id.errorTips);
        host.run(800);
        assertEquals(View.GONE, growth.findViewById(R.id.errorTips).getVisibility());
        assertEquals(2, count(growth));
    }
}
