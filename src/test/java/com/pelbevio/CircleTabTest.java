/*
 * Tests the circles tab end to end: each test logs in a seeded user, opens screens by clicking
 * their views, and checks both what is shown and the state in backend.seed or the local chat
 * table. Time only moves when host.run or host.waitFor is called, so each action is followed by
 * one of them before any check. A second party in a chat is played by ChatUser, a raw socket
 * client that writes JSON frames one per line and reads replies, acknowledging anything that is
 * not itself a response. Helpers such as row, texts, dialog and find turn views, dialogs and seed
 * arrays into searchable text or JSON objects.
 */
package com.pelbevio;

import android.app.Activity;
import android.app.Dialog;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pelbevio.circle.ChattingAndCameraListActivity;
import com.pelbevio.circle.CircleFragment;
import com.pelbevio.circle.CircleMemberListActivity;
import com.pelbevio.circle.CircleSettingActivity;
import com.pelbevio.circle.EkeySigninDetailActivity;
import com.pelbevio.circle.JoinCircleRequestListActivity;
import com.pelbevio.circle.MeActivity;
import com.pelbevio.circle.UserInfoActivity;
import com.pelbevio.common.base.MyApplication;
import com.pelbevio.common.photopicker.fragment.ImagePagerFragment;
import com.pelbevio.circle.CircleNoticeDetailActivity;
import com.pelbevio.circle.CircleNoticeListActivity;
import com.pelbevio.circle.KickDetailActivity;
import com.pelbevio.circle.MoreCircleActivity;
import com.pelbevio.common.util.manager.AppDatabaseHelper;
import com.pelbevio.common.util.manager.UserSession;
import com.pelbevio.common.xrecyclerview.XRecyclerView;
import com.pelbevio.login.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Issue "Circles tab": each job from the launcher, logged in, through the real screens and the stand-ins. */
public class CircleTabTest extends AppTest {
    /**
     * Circle ids used as MSG_TO in frames and looked up as circleId in the seed's circles, so they
     * must match ids held there.
     */
    private static final int CLASS = 801;
    private static final int READING = 802;
    private static final int CRAFTS = 803;
    private static final int OUTDOOR = 804;
    private static final int MUSIC = 805;

    /**
     * Maps a user id to the seeded phone number by appending id minus 8000 to a fixed prefix, e.g.
     * 8002 gives "13808000002". Only ids 8000 to 8009 give an 11-digit number this way. Every user
     * shares one password.
     */
    private MainActivity logIn(int userId) {
        MainActivity main = logIn("1380800000" + (userId - 8000), "123456");
        host.run(2500); // the circles load, the chat service connects, what was queued for the user arrives
        return main;
    }

    /** Opens the circles tab and returns its list. */
    private RecyclerView circleTab(MainActivity main) {
        // Selects the second bottom tab and gives it 300 ms to attach its fragment before the
        // fragments are searched.
        tab(main, 1);
        host.run(300);
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            // Child 1 of the fragment's root is cast to a RecyclerView, so reordering that layout
            // makes this throw ClassCastException.
            if (f instanceof CircleFragment) return (RecyclerView) ((ViewGroup) f.getView()).getChildAt(1); // under the shop types
        }
        throw new AssertionError("no circles tab");
    }

    /** The row of the list showing the text, scrolled to. */
    private View row(RecyclerView list, String text) {
        // A RecyclerView only holds views for laid-out rows, so each pass checks the attached
        // children, then scrolls one position further and runs 50 ms so newly bound rows appear.
        // The match is a substring of a row's joined texts, so the first attached row containing
        // the text wins. After item-count passes it fails and lists the texts it saw.
        for (int p = 0; p < list.getAdapter().getItemCount(); p++) {
            for (int i = 0; i < list.getChildCount(); i++) {
                if (texts(list.getChildAt(i)).contains(text)) return list.getChildAt(i);
            }
            list.scrollToPosition(p);
            host.run(50);
        }
        throw new AssertionError("no row " + text + " in " + texts(list));
    }

    /** Logs in, opens the class circle's chat and from its people icon the circle's settings. */
    private CircleSettingActivity classSettings(int userId) {
        row(circleTab(logIn(userId)), "向日葵幼儿园小一班").performClick();
        click(host.waitFor(ChattingAndCameraListActivity.class, 3000), R.id.fa_people);
        CircleSettingActivity settings = host.waitFor(CircleSettingActivity.class, 3000);
        host.run(1000);
        return settings;
    }

    /** The hint leading to more circles, the tab's last row. */
    private View joinHint(RecyclerView list) {
        // Scrolling to the last position binds the hint row. findViewById returns null if the row
        // is not attached, and callers then throw on isShown or performClick.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        host.run(100);
        return list.findViewById(R.id.joinCircleHint);
    }

    /** The texts shown under the view, one a line. */
    private static String texts(View view) {
        // Walks the tree depth first. Only TextViews that report isShown are added, and EditTexts
        // count too. isShown is false under any hidden ancestor, so a hidden subtree adds nothing
        // even though it is still visited.
        StringBuilder out = new StringBuilder();
        if (view.isShown() && view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }

    /**
     * Throws if the id is absent from the activity or is not a TextView.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Takes the newest Robolectric dialog and asserts it is still open, so a click aimed at a
     * dismissed dialog fails here. The decor view lets fields and buttons be found by id. Tests
     * call this again after each click instead of keeping the view.
     */
    private static View dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog.getWindow().getDecorView();
    }

    /** The item of the array whose key holds the id, or null. */
    private static JSONObject find(JSONArray items, String key, int id) throws Exception {
        for (int i = 0; i < items.length(); i++) {
            if (items.getJSONObject(i).getInt(key) == id) return items.getJSONObject(i);
        }
        return null;
    }

    /** The circle as the backend stand-in holds it. */
    private JSONObject circle(int circleId) throws Exception {
        // Reads backend.seed live, so changes the app makes through the backend show up here.
        // Tests can also edit it directly. An unknown id returns null, and member then throws.
        return find(backend.seed.getJSONArray("circles"), "circleId", circleId);
    }

    private JSONObject member(int circleId, int userId) throws Exception {
        return find(circle(circleId).getJSONArray("members"), "id", userId);
    }

    private boolean isMember(int circleId, int userId) throws Exception {
        return member(circleId, userId) != null;
    }

    @Test
    public void tabListsMyCirclesAndCountsUnreadMessagesOfAClosedChat() throws Exception {
        // The user opens the tab with the class circle's chat closed, so new group messages can
        // only raise counts.
        MainActivity main = logIn(8002);
        RecyclerView list = circleTab(main);
        String shown = texts(list);
        // The notice row, a count shown as "(1)" and the class circle's row must all appear in the
        // tab.
        assertTrue(shown, shown.contains(main.getString(R.string.circle_notice)) && shown.contains("(1)")
                && shown.contains("向日葵幼儿园小一班"));
        assertTrue(joinHint(list).isShown());
        // The chat table marks unread rows with IS_READ = 1. Counting them after login includes
        // messages delivered while the user was offline.
        int unread = rows("IS_READ = 1 AND CIRCLE_ID = " + CLASS + " AND MSG_TYPE = 'GROUP'"); // what came while offline too

        // Waiting for GROUP_RESP before the socket closes makes sure the server took the message
        // before the app is given time to receive it.
        try (ChatUser other = chatUser(8009)) {
            other.send(other.frame("GROUP", CLASS, 0, "TXT", "明天带水彩笔"));
            other.next("GROUP_RESP", null);
        }
        host.run(1500);
        View classRow = row(list, "向日葵幼儿园小一班");
        // All non-digits are stripped from the row's texts, so the row must show no other digits
        // besides its badge, e.g. 3 unread before gives "4".
        assertEquals(String.valueOf(unread + 1), texts(classRow).replaceAll("[^0-9]", ""));
        String tabBadge = texts(((ViewGroup) main.findViewById(R.id.bottom_navigation)).getChildAt(1));
        // The tab badge must contain the total unread count over every circle. This is a substring
        // check, so 4 would also pass against "14".
        assertTrue(tabBadge, tabBadge.contains(String.valueOf(rows("IS_READ = 1"))));
    }

    @Test
    public void moreCirclesByTypeAndPageThenJoinDirectly() throws Exception {
        MainActivity main = logIn(8008);
        RecyclerView tab = circleTab(main);
        joinHint(tab).performClick();
        MoreCircleActivity more = host.waitFor(MoreCircleActivity.class, 3000);
        host.run(800);
        android.widget.ListView types = (android.widget.ListView) more.findViewById(R.id.id_listview_circletype);
        // The seed offers two circle types. Clicking index 1 loads the second type's circles.
        assertEquals(2, types.getCount());
        types.performItemClick(types.getChildAt(1), 1, 1);
        host.run(800);
        XRecyclerView circles = (XRecyclerView) more.findViewById(R.id.xrecyclerView);
        // The adapter count includes header views and one footer, so both are taken off. The first
        // page holds 5 circles, and loading more adds 2 for 7.
        assertEquals(5, circles.getAdapter().getItemCount() - circles.getHeaderViewsCount() - 1); // less the footer
        more.onLoadMore(); // the list's end reached
        host.run(800);
        assertEquals(7, circles.getAdapter().getItemCount() - circles.getHeaderViewsCount() - 1);

        // Joining from the join button needs no message for this circle.
        row(circles, "绘本阅读圈").findViewById(R.id.fa_join_circle).performClick();
        host.run(1200);
        assertTrue(isMember(READING, 8008));
        // A joined circle leaves the list of circles still to join.
        assertFalse(texts(circles).contains("绘本阅读圈"));
        click(more, R.id.id_fa_back);
        host.waitFor(MainActivity.class, 3000);
        host.run(500);
        // Going back reloads the tab, which now includes the joined circle.
        assertTrue(texts(tab).contains("绘本阅读圈"));
    }

    @Test
    public void joinByVerificationMessageReachesTheAdminAndTheWelcomeBringsTheCircle() throws Exception {
        MainActivity main = logIn(8003);
        RecyclerView tab = circleTab(main);
        joinHint(tab).performClick();
        MoreCircleActivity more = host.waitFor(MoreCircleActivity.class, 3000);
        host.run(800);
        ((ListView) more.findViewById(R.id.id_listview_circletype)).performItemClick(null, 0, 0);
        host.run(800);
        RecyclerView circles = (RecyclerView) more.findViewById(R.id.xrecyclerView);
        // The admin connects before the request is sent so the JOIN frame reaches an open socket.
        try (ChatUser admin = chatUser(8001)) {
            row(circles, "向日葵幼儿园小一班").findViewById(R.id.fa_join_circle).performClick();
            EditText message = (EditText) dialog().findViewById(R.id.message_edit_id);
            // The request dialog is filled in in advance with the user's own introduction.
            assertEquals("我是乐乐妈妈", message.getText().toString());
            // A single space counts as blank, so the dialog stays open and nothing is sent.
            message.setText(" ");
            dialog().findViewById(R.id.positiveButton).performClick(); // a blank message is not sent
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            message.setText("我是乐乐妈妈，乐乐在小一班");
            dialog().findViewById(R.id.positiveButton).performClick();
            host.run(500);
            JSONObject join = admin.next("JOIN", "TXT");
            // The request carries the applicant as MSG_FROM, the circle as MSG_TO and the typed
            // text as its body.
            assertEquals(8003 + " " + CLASS + " 我是乐乐妈妈，乐乐在小一班", join.getInt("MSG_FROM") + " "
                    + join.getInt("MSG_TO") + " " + join.getJSONObject("BODY").getString("BODY_STR"));
            // Sending a request alone does not add a member.
            assertFalse(isMember(CLASS, 8003));

            // The admin agrees, as the notice screen does: /circle/joinCircleByApply, then the welcome.
            circle(CLASS).getJSONArray("members").put(new JSONObject().put("id", 8003).put("role", 0));
            // The welcome's body is the new member's id. It reaches the applicant's app through
            // the group.
            admin.send(admin.frame("GROUP", CLASS, 0, "WELCOME", "8003"));
            admin.next("GROUP_RESP", null);
        }
        click(more, R.id.id_fa_back);
        host.waitFor(MainActivity.class, 3000);
        host.run(1500);
        // Returning to the tab and running 1500 ms lets the welcome bring the circle into the
        // list.
        assertTrue(texts(tab).contains("向日葵幼儿园小一班"));
    }

    @Test
    public void adminRefusesOneJoinRequestWithAReasonAndAgreesToAnother() throws Exception {
        MainActivity main = logIn(8001);
        RecyclerView tab = circleTab(main);
        // Two applicants to two different circles, one to be refused and one to be agreed to.
        try (ChatUser refused = chatUser(8004); ChatUser welcome = chatUser(8009)) {
            refused.send(refused.frame("JOIN", CLASS, 0, "TXT", "我是天天爸爸"));
            refused.next("JOIN_RESP", null);
            welcome.send(welcome.frame("JOIN", CRAFTS, 0, "TXT", "我是安安妈妈"));
            welcome.next("JOIN_RESP", null);
            host.run(1500);
            View noticeRow = row(tab, main.getString(R.string.circle_notice));
            // At least these two requests are counted in the notice row's badge.
            assertTrue(Integer.parseInt(texts(noticeRow).replaceAll("[^0-9]", "")) >= 2);

            noticeRow.performClick();
            CircleNoticeListActivity notices = host.waitFor(CircleNoticeListActivity.class, 3000);
            host.run(1500); // the applicants' names and the circles load
            RecyclerView list = (RecyclerView) notices.findViewById(R.id.xrecyclerView);
            // The detail screen shows the applicant's name, the circle and the request text.
            row(list, "天天爸爸").findViewById(R.id.circleNotice_layout).performClick();
            CircleNoticeDetailActivity detail = host.waitFor(CircleNoticeDetailActivity.class, 3000);
            assertEquals("天天爸爸 向日葵幼儿园小一班 我是天天爸爸", text(detail, R.id.nickName) + " "
                    + text(detail, R.id.circleName) + " " + text(detail, R.id.msgContent));
            // Refusing opens a dialog for the reason, which the refused user receives as a SINGLE
            // REFUSE whose MSG_TO is the circle.
            click(detail, R.id.refuse);
            ((EditText) dialog().findViewById(R.id.message_edit_id)).setText("班级已满");
            dialog().findViewById(R.id.positiveButton).performClick();
            host.run(1000);
            JSONObject refusal = refused.next("SINGLE", "REFUSE");
            assertEquals(CLASS + " 班级已满", refusal.getInt("MSG_TO") + " " + refusal.getJSONObject("BODY").getString("BODY_STR"));
            assertEquals(detail.getString(R.string.status_refuse), text(detail, R.id.status));
            assertFalse(isMember(CLASS, 8004));

            // The notice list activity is still alive under the detail, so the earlier list view
            // is searched again.
            click(detail, R.id.id_fa_back);
            host.waitFor(CircleNoticeListActivity.class, 3000);
            host.run(300);
            row(list, "安安妈妈").findViewById(R.id.circleNotice_layout).performClick();
            detail = host.waitFor(CircleNoticeDetailActivity.class, 3000);
            click(detail, R.id.agree);
            host.run(1000);
            // Agreeing adds the member in the backend and welcomes them by id in the group.
            assertTrue(isMember(CRAFTS, 8009));
            assertEquals("8009", welcome.next("GROUP", "WELCOME").getJSONObject("BODY").getString("BODY_STR"));
            assertEquals(detail.getString(R.string.status_agree), text(detail, R.id.status));
        }
    }

    @Test
    public void parentSeesARefusalARemovalAndAnEkeySignInAmongTheNoticesAndClearsThem() throws Exception {
        MainActivity main = logIn(8004);
        RecyclerView tab = circleTab(main);
        // The card reader connects with user 8004's id and no token, so it sends no heartbeat.
        try (ChatUser admin = chatUser(8001); ChatUser cardReader = new ChatUser(8004, null)) {
            // Fifteen refusals fill one page of notices.
            for (int i = 0; i < 15; i++) { // older refusals, a page of them
                admin.send(admin.frame("SINGLE", CRAFTS, 8004, "REFUSE", "人数已满"));
                admin.next("SINGLE_RESP", null);
            }
            // The sign-in's fields travel as a JSON string inside BODY_STR.
            JSONObject signIn = new JSONObject().put("cardImg", "http://oss.example:8090/pelbevio/card/8004.jpg")
                    .put("msg", "天天已到园");
            cardReader.send(cardReader.frame("GROUP", OUTDOOR, 0, "EKEYSIGNIN", signIn.toString()));
            cardReader.next("GROUP_RESP", null);
            // These three notices are sent last. They are searched for after a refresh leaves 15
            // rows, so the first page must hold the newest notices.
            admin.send(admin.frame("SINGLE", CLASS, 8004, "REFUSE", "班级已满"));
            admin.next("SINGLE_RESP", null);
            admin.send(admin.frame("GROUP", OUTDOOR, 0, "KICK", "8004"));
            admin.next("GROUP_RESP", null);
        }
        host.run(1500);
        assertFalse(isMember(OUTDOOR, 8004));
        row(tab, main.getString(R.string.circle_notice)).performClick();
        CircleNoticeListActivity notices = host.waitFor(CircleNoticeListActivity.class, 3000);
        host.run(1500);
        XRecyclerView list = (XRecyclerView) notices.findViewById(R.id.xrecyclerView);
        // The first page holds 15 notices, after the header views and the footer are taken off.
        assertEquals(15, list.getAdapter().getItemCount() - list.getHeaderViewsCount() - 1); // less the footer
        notices.onLoadMore(); // the list's end reached
        host.run(500);
        // Loading more brings at least the 18 notices sent here.
        assertTrue(list.getAdapter().getItemCount() - list.getHeaderViewsCount() - 1 >= 18);
        // A refresh goes back to the first page only, 15 rows.
        notices.onRefresh(); // pulled down: the first page again
        host.run(500);
        assertEquals(15, list.getAdapter().getItemCount() - list.getHeaderViewsCount() - 1);
        row(list, "向日葵幼儿园小一班").findViewById(R.id.circleNotice_layout).performClick();
        CircleNoticeDetailActivity refusal = host.waitFor(CircleNoticeDetailActivity.class, 3000);
        assertEquals("向日葵幼儿园小一班 林老师 班级已满", text(refusal, R.id.nickName) + " "
                + text(refusal, R.id.actionUserName) + " " + text(refusal, R.id.msgContent));
        click(refusal, R.id.id_fa_back);
        host.waitFor(CircleNoticeListActivity.class, 3000);
        row(list, "已将您移出圈子").findViewById(R.id.circleNotice_layout).performClick();
        KickDetailActivity kick = host.waitFor(KickDetailActivity.class, 3000);
        assertEquals("户外运动圈 林老师", text(kick, R.id.nickName) + " " + text(kick, R.id.actionUserName));
        click(kick, R.id.id_fa_back);
        host.waitFor(CircleNoticeListActivity.class, 3000);
        row(list, "天天已到园").findViewById(R.id.circleNotice_layout).performClick();
        EkeySigninDetailActivity ekey = host.waitFor(EkeySigninDetailActivity.class, 3000);
        click(ekey, R.id.signinCardImage);
        host.run(300);
        // The zoomed image is an ImagePagerFragment found by its class-name tag.
        Fragment zoomed = ekey.getSupportFragmentManager().findFragmentByTag(ImagePagerFragment.class.getName());
        assertTrue(zoomed != null && zoomed.isVisible());
        // Back first closes the zoomed image, then the toolbar back leaves the screen.
        ekey.onBackPressed();
        host.run(300);
        click(ekey, R.id.id_fa_back);
        host.waitFor(CircleNoticeListActivity.class, 3000);

        click(notices, R.id.clear);
        assertEquals("已清空", toast());
        // After clearing, the empty-list tip shows instead of rows.
        assertTrue(notices.findViewById(R.id.errorTips).isShown());
    }

    @Test
    public void adminSeesTheMembersAndMutesUnmutesAndKicksOne() throws Exception {
        CircleSettingActivity settings = classSettings(8001);
        int count = circle(CLASS).getJSONArray("members").length();
        assertEquals("向日葵幼儿园小一班 小一班家长群 圈子成员(" + count + ")", text(settings, R.id.id_circleName_view) + " "
                + text(settings, R.id.id_circle_decription) + " " + text(settings, R.id.id_circle_member));
        // The settings grid shows at most 8 members, e.g. 12 members give 8 items and 5 give 5.
        assertEquals(Math.min(count, 8), ((RecyclerView) settings.findViewById(R.id.id_recycler_user)).getAdapter().getItemCount());
        click(settings, R.id.member_info_layout);
        CircleMemberListActivity memberList = host.waitFor(CircleMemberListActivity.class, 3000);
        host.run(800);
        RecyclerView members = (RecyclerView) memberList.findViewById(R.id.xrecyclerView);
        try (ChatUser muted = chatUser(8006); ChatUser kicked = chatUser(8005)) {
            row(members, "果果奶奶").findViewById(R.id.memberLayout).performClick();
            MeActivity me = host.waitFor(MeActivity.class, 3000);
            host.run(800);
            assertEquals("果果奶奶 杭州市 " + me.getString(R.string.mute_label), text(me, R.id.name) + " "
                    + text(me, R.id.city_text) + " " + text(me, R.id.mute));
            click(me, R.id.mute_layout);
            // Choosing ten minutes sends a MUTE whose body is a JSON object naming the target.
            dialog().findViewById(R.id.tenMinutes).performClick();
            host.waitFor(CircleMemberListActivity.class, 3000);
            host.run(800);
            JSONObject mute = new JSONObject(muted.next("GROUP", "MUTE").getJSONObject("BODY").getString("BODY_STR"));
            assertEquals(8006, mute.getInt("target"));
            // The backend marks a muted member with status 2. Unmuting removes the status key
            // entirely.
            assertEquals(2, member(CLASS, 8006).getInt("status"));

            row(members, "果果奶奶").findViewById(R.id.memberLayout).performClick();
            me = host.waitFor(MeActivity.class, 3000);
            assertEquals(me.getString(R.string.unmute_label), text(me, R.id.mute));
            click(me, R.id.mute_layout);
            host.waitFor(CircleMemberListActivity.class, 3000);
            assertEquals("8006", muted.next("GROUP", "UNMUTE").getJSONObject("BODY").getString("BODY_STR"));
            assertFalse(member(CLASS, 8006).has("status"));

            row(members, "豆豆爸爸").findViewById(R.id.memberLayout).performClick();
            click(host.waitFor(MeActivity.class, 3000), R.id.kick_layout);
            host.waitFor(CircleMemberListActivity.class, 3000);
            // A KICK's body is the removed member's id. The member list reloads without them.
            assertEquals("8005", kicked.next("GROUP", "KICK").getJSONObject("BODY").getString("BODY_STR"));
            assertFalse(isMember(CLASS, 8005));
            host.run(800);
            assertFalse(texts(members).contains("豆豆爸爸"));
        }
    }

    @Test
    public void memberIsMutedWithACountdownThenUnmutedThenKickedOut() throws Exception {
        MainActivity main = logIn(8007);
        RecyclerView tab = circleTab(main);
        row(tab, "音乐启蒙圈").performClick();
        ChattingAndCameraListActivity chat = host.waitFor(ChattingAndCameraListActivity.class, 3000);
        host.run(1000);
        View input = chat.findViewById(R.id.editorContent_layout);
        TextView muteLabel = (TextView) chat.findViewById(R.id.mute_label);
        assertTrue(input.isShown());
        try (ChatUser admin = chatUser(8001)) {
            // The MUTE body gives the end time in the chat's format 30 minutes ahead, the target
            // and the duration text the label shows.
            JSONObject mute = new JSONObject().put("cutOfTime", time(30 * 60000)).put("target", 8007).put("duration", "30分钟");
            admin.send(admin.frame("GROUP", MUSIC, 0, "MUTE", mute.toString()));
            admin.next("GROUP_RESP", null);
            host.run(1000);
            assertFalse(input.isShown());
            assertTrue(muteLabel.getText().toString(), muteLabel.isShown() && muteLabel.getText().toString().contains("30分钟"));

            admin.send(admin.frame("GROUP", MUSIC, 0, "UNMUTE", "8007"));
            admin.next("GROUP_RESP", null);
            host.run(1000);
            assertTrue(input.isShown());

            admin.send(admin.frame("GROUP", MUSIC, 0, "KICK", "8007"));
            admin.next("GROUP_RESP", null);
            // Being kicked closes the chat and goes back to the main screen, whose tab no longer
            // lists the circle.
            host.waitFor(MainActivity.class, 3000);
            host.run(1000);
            assertFalse(isMember(MUSIC, 8007));
            assertFalse(texts(tab).contains("音乐启蒙圈"));
        }
    }

    @Test
    public void memberNamesHimselfInTheCircleSilencesItClearsItAndCannotTypeWhileAllAreMuted() throws Exception {
        // A message sent before login leaves local rows for the class circle, so clearing the
        // history has something to delete.
        try (ChatUser other = chatUser(8009)) {
            other.send(other.frame("GROUP", CLASS, 0, "TXT", "周五开家长会"));
            other.next("GROUP_RESP", null);
        }
        CircleSettingActivity settings = classSettings(8007);
        assertEquals("糖糖妈妈", text(settings, R.id.id_name_view));
        click(settings, R.id.id_myCircleName_layout);
        ((EditText) dialog().findViewById(R.id.message_edit_id)).setText("糖糖妈妈(小一班)");
        dialog().findViewById(R.id.positiveButton).performClick();
        host.run(800);
        assertEquals("糖糖妈妈(小一班)", text(settings, R.id.id_name_view));
        // The circle name set in the dialog is stored in the backend as the member's nickName and
        // shown in the grid.
        assertEquals("糖糖妈妈(小一班)", member(CLASS, 8007).getString("nickName"));
        assertTrue(texts(settings.findViewById(R.id.id_recycler_user)).contains("糖糖妈妈(小一班)"));

        click(settings, R.id.disturb_switch);
        // The do-not-disturb flag is kept in the app's global cache under the circle id joined
        // with the disturb string.
        assertTrue(((MyApplication) settings.getApplication()).getGlobalCache().getBoolean(CLASS + settings.getString(R.string.disturb)));
        assertTrue(rows("CIRCLE_ID = " + CLASS) > 0);
        click(settings, R.id.clearHistoryMsg_layout);
        assertEquals(settings.getString(R.string.circle_messages_clear_success), toast());
        assertEquals(0, rows("CIRCLE_ID = " + CLASS));

        click(settings, R.id.id_fa_back);
        View input = host.waitFor(ChattingAndCameraListActivity.class, 3000).findViewById(R.id.editorContent_layout);
        try (ChatUser admin = chatUser(8001)) {
            // The all-mute body is display text. Only the message type hides or shows the input.
            admin.send(admin.frame("GROUP", CLASS, 0, "ALLMUTE", "林老师  开启了  全员禁言"));
            admin.next("GROUP_RESP", null);
            host.run(1000);
            assertFalse(input.isShown());
            admin.send(admin.frame("GROUP", CLASS, 0, "UNALLMUTE", "林老师  关闭了  全员禁言"));
            admin.next("GROUP_RESP", null);
            host.run(1000);
            assertTrue(input.isShown());
        }
    }

    @Test
    public void adminMutesEveryoneAndFollowsTheJoinLogToTheApplicantsHeadImage() throws Exception {
        // The request is sent before the admin logs in, so it must come from the join log that
        // loads afterwards.
        try (ChatUser applicant = chatUser(8004)) {
            applicant.send(applicant.frame("JOIN", CLASS, 0, "TXT", "我是天天爸爸，想加入小一班"));
            applicant.next("JOIN_RESP", null);
        }
        CircleSettingActivity settings = classSettings(8001);
        try (ChatUser member = chatUser(8002)) {
            click(settings, R.id.allMute_switch);
            host.run(500);
            // The circle's status is 1 while everyone is muted and 0 after.
            assertEquals(1, circle(CLASS).getInt("status"));
            assertTrue(member.next("GROUP", "ALLMUTE").getJSONObject("BODY").getString("BODY_STR").contains("林老师"));
            click(settings, R.id.allMute_switch);
            host.run(500);
            assertEquals(0, circle(CLASS).getInt("status"));
            member.next("GROUP", "UNALLMUTE");
        }

        click(settings, R.id.circleJoin_log_layout);
        JoinCircleRequestListActivity log = host.waitFor(JoinCircleRequestListActivity.class, 3000);
        host.run(1500);
        row((RecyclerView) log.findViewById(R.id.xrecyclerView), "我是天天爸爸，想加入小一班")
                .findViewById(R.id.joinCircleLog_layout).performClick();
        click(host.waitFor(CircleNoticeDetailActivity.class, 3000), R.id.circleHeadImage);
        UserInfoActivity profile = host.waitFor(UserInfoActivity.class, 3000);
        host.run(800);
        assertEquals("天天爸爸 杭州市", text(profile, R.id.name) + " " + text(profile, R.id.city_text));
        click(profile, R.id.id_img_head);
        host.run(300);
        Fragment zoomed = profile.getSupportFragmentManager().findFragmentByTag(ImagePagerFragment.class.getName());
        assertTrue(zoomed != null && zoomed.isVisible());
    }

    @Test
    public void blankRefusalIsNotSentAndARequestCanBeIgnored() throws Exception {
        try (ChatUser applicant = chatUser(8004)) {
            applicant.send(applicant.frame("JOIN", CLASS, 0, "TXT", "天天爸爸再次申请"));
            applicant.next("JOIN_RESP", null);
        }
        MainActivity main = logIn(8001);
        row(circleTab(main), main.getString(R.string.circle_notice)).performClick();
        CircleNoticeListActivity notices = host.waitFor(CircleNoticeListActivity.class, 3000);
        host.run(1500);
        row((RecyclerView) notices.findViewById(R.id.xrecyclerView), "天天爸爸再次申请")
                .findViewById(R.id.circleNotice_layout).performClick();
        CircleNoticeDetailActivity detail = host.waitFor(CircleNoticeDetailActivity.class, 3000);
        click(detail, R.id.refuse);
        ((EditText) dialog().findViewById(R.id.message_edit_id)).setText("  ");
        dialog().findViewById(R.id.positiveButton).performClick();
        host.run(500);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(detail.findViewById(R.id.status).isShown());
        // Cancelling closes the dialog. Ignoring then sets the status with no reason asked for.
        dialog().findViewById(R.id.negativeButton).performClick();
        click(detail, R.id.igore);
        assertEquals(detail.getString(R.string.status_igore), text(detail, R.id.status));
    }

    @Test
    public void parentSeesNoAdminRowsAndCannotMuteOrKick() throws Exception {
        CircleSettingActivity settings = classSettings(8002);
        // For a plain member the join log and the all-mute rows are hidden, and so are mute and
        // kick on a profile.
        assertFalse(settings.findViewById(R.id.circleJoin_log_layout).isShown());
        assertFalse(settings.findViewById(R.id.allMute_layout).isShown());
        row((RecyclerView) settings.findViewById(R.id.id_recycler_user), "林老师")
                .findViewById(R.id.circle_less_member_item).performClick();
        MeActivity me = host.waitFor(MeActivity.class, 3000);
        host.run(500);
        assertEquals("林老师", text(me, R.id.name));
        assertFalse(me.findViewById(R.id.mute_layout).isShown());
        assertFalse(me.findViewById(R.id.kick_layout).isShown());
    }

    /** How many rows of the signed-in user's chat table match. */
    private static int rows(String where) {
        try (Cursor c = AppDatabaseHelper.getInstance().getReadableDatabase().rawQuery("select count(*) from "
                + UserSession.getChatMessageTable() + " where " + where, null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    /** The time in the chat's form, the given milliseconds from now. */
    private static String time(long fromNow) {
        // Uses the device's default time zone and millisecond precision. For example, 30 * 60000
        // gives the time half an hour from now.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(System.currentTimeMillis() + fromNow));
    }

    /** A second user of the chat, with the token the backend holds for the user now. */
    private ChatUser chatUser(int id) throws Exception {
        // The token is read from the seed at call time. A user missing from the seed makes this
        // throw.
        return new ChatUser(id, find(backend.seed.getJSONArray("users"), "userId", id).getString("token"));
    }

    /** A second user: a plain socket to the chat stand-in (JSON lines). */
    private static final class ChatUser implements Closeable {
        final int id;
        private final Socket socket;
        private final BufferedReader in;
        private final Writer out;
        private int seq;

        ChatUser(int id, String token) throws Exception {
            this.id = id;
            socket = new Socket("chat.example", 9123);
            // The 5-second read timeout makes next fail with an AssertionError instead of waiting
            // forever.
            socket.setSoTimeout(5000);
            in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
            if (token == null) return; // a school's device, which sends no heartbeat
            // The heartbeat carries the token. Waiting for HEART_RESP means later frames are sent
            // only after the server has answered it.
            send(new JSONObject().put("MSG_TYPE", "HEART").put("MSG_ID", id + "_heart").put("MSG_FROM", id)
                    .put("MSG_TOKEN", token));
            next("HEART_RESP", null);
        }

        /**
         * MSG_TO is the circle and MSG_TO_USER is the addressed user, 0 for a whole circle. User
         * 8009's first frame gets the id "8009_test_1".
         */
        JSONObject frame(String type, int circleId, int toUser, String bodyType, String text) throws Exception {
            return new JSONObject().put("MSG_ID", id + "_test_" + (++seq)).put("MSG_FROM", id).put("MSG_TO", circleId)
                    .put("MSG_TO_USER", toUser).put("MSG_TYPE", type).put("MSG_TIME", time(0))
                    .put("BODY", new JSONObject().put("BODY_TYPE", bodyType).put("BODY_STR", text));
        }

        void send(JSONObject frame) throws IOException {
            // The newline ends the frame. The flush sends it at once, since replies are awaited
            // right after.
            out.write(frame + "\n");
            out.flush();
        }

        /** The next message of the type (and body type, if given); what comes before it is acknowledged and passed by. */
        JSONObject next(String type, String bodyType) throws Exception {
            // A line is either one JSON object or an array of them. Every message whose type does
            // not end in _RESP is acknowledged with that type plus _RESP, echoing its MSG_ID, and
            // responses are not acknowledged in turn. Messages that do not match are dropped, so a
            // later call cannot find them. A body type of null matches any body, even a missing
            // one.
            while (true) {
                String line;
                try {
                    line = in.readLine();
                } catch (SocketTimeoutException e) {
                    throw new AssertionError("no " + type + " " + bodyType + " for " + id);
                }
                // A null line means the server closed the connection.
                if (line == null) throw new AssertionError("closed before " + type + " " + bodyType);
                JSONArray items = line.startsWith("[") ? new JSONArray(line) : new JSONArray().put(new JSONObject(line));
                for (int i = 0; i < items.length(); i++) {
                    JSONObject m = items.getJSONObject(i);
                    String t = m.optString("MSG_TYPE");
                    if (!t.endsWith("_RESP")) {
                        send(new JSONObject().put("MSG_TYPE", t + "_RESP").put("MSG_ID", m.optString("MSG_ID"))
                                .put("MSG_TO", m.optInt("MSG_TO")).put("MSG_FROM", id));
                    }
                    JSONObject body = m.optJSONObject("BODY");
                    if (t.equals(type) && (bodyType == null || body != null && bodyType.equals(body.optString("BODY_TYPE")))) {
                        return m;
                    }
                }
            }
        }

        @Override
        public void close() throws IOException {
            // Closing the socket also closes its streams.
            socket.close();
        }
    }
}
