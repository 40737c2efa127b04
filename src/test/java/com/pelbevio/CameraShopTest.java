/*
 * End-to-end tests of the class-camera service and the shop list: each test logs a seeded user in
 * and works the real screens by finding shown text and tapping it as a finger would. Camera
 * service is granted through the Shops helper before login. deviceTime moves the default time zone
 * so the app's clock reads a chosen time of day, and the After hook restores the zone. Results are
 * checked on screen, in toasts, in the backend's order log and in the seed data, which seeded()
 * reads so that changes the app has made are visible.
 */
package com.pelbevio;

import android.app.Activity;
import android.app.Dialog;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.pelbevio.circle.CameraListFragment;
import com.pelbevio.circle.CameraPlayActivity;
import com.pelbevio.circle.ChattingAndCameraListActivity;
import com.pelbevio.circle.CircleFragment;
import com.pelbevio.circle.KindergartenCirclesActivity;
import com.pelbevio.circle.ShopListActivity;
import com.pelbevio.common.citypicker.CityPickerActivity;
import com.pelbevio.common.util.manager.UserSession;
import com.pelbevio.index.CameraManageActivity;
import com.pelbevio.index.ChildrenVideoActivity;
import com.pelbevio.index.ModuleFragment;
import com.pelbevio.index.cameraManager.CameraControlEditActivity;
import com.pelbevio.index.cameraManager.CameraWorkDateEditActivity;
import com.pelbevio.login.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.TimeZone;

import stub.Shops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue "Cameras, camera service purchase, and the shop list": each job from the launcher, through the real screens. */
public class CameraShopTest extends AppTest {
    /**
     * JUnit makes a new instance for each test, so this holds the zone from before each test and
     * restoreZone puts it back even after deviceTime has changed it.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /** Puts the device in a time zone where it is now about the given time of day. */
    private static void deviceTime(int hour, int minute) {
        long day = 24 * 60;
        // The current minute of day in UTC is subtracted from the target minute; Java's % keeps
        // the sign, so the result lies between -1439 and 1439. Example: at 10:30 UTC (630) a
        // target of 16:00 (960) gives 330, so GMT+05:30.
        long offset = ((hour * 60L + minute) - System.currentTimeMillis() / 60000 % day) % day;
        // The offset is folded into ±12 hours: at 23:00 UTC (1380) the target 16:00 gives -420, so
        // GMT-07:00, instead of a larger positive offset.
        if (offset > day / 2) offset -= day;
        if (offset < -day / 2) offset += day;
        // Seconds are dropped, so the device reads the target time only to within a minute.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%s%02d:%02d", offset < 0 ? "-" : "+", Math.abs(offset) / 60, Math.abs(offset) % 60)));
    }

    /** The shown views under root whose text is the given one. */
    private static List<TextView> texts(View root, String text, List<TextView> found) {
        // Only shown TextViews count, so text on hidden pages or rows is never matched; the search
        // is depth first, so matches come in layout order.
        if (root.isShown() && root instanceof TextView && text.contentEquals(((TextView) root).getText())) found.add((TextView) root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) texts(((ViewGroup) root).getChildAt(i), text, found);
        }
        return found;
    }

    private static boolean shows(View root, String text) {
        return !texts(root, text, new ArrayList<TextView>()).isEmpty();
    }

    /** Taps the shown text, as a user does: the nearest view that takes clicks gets it. */
    private void tap(View root, String text) {
        // The first match in depth-first order is tapped.
        List<TextView> found = texts(root, text, new ArrayList<TextView>());
        if (found.isEmpty()) throw new AssertionError("no " + text + " in " + host.screen());
        View v = found.get(0);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
    }

    /** Scrolls the list under root down until the text shows, then taps it. */
    private void tapInList(View root, String text) {
        scrollTo(root, text);
        tap(root, text);
    }

    private void scrollTo(View root, String text) {
        RecyclerView list = find(root, RecyclerView.class);
        // At most 20 steps of 200 px, stopping as soon as the text shows; if it never shows this
        // returns quietly and the tap after it fails.
        for (int i = 0; i < 20 && !shows(root, text); i++) {
            list.scrollBy(0, 200);
            host.run(50);
        }
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static View dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The most recent dialog must still be showing; its decor view is the root for texts and
        // taps.
        assertTrue(dialog.isShowing());
        return dialog.getWindow().getDecorView();
    }

    private static <T extends Fragment> T fragment(android.support.v4.app.FragmentActivity activity, Class<T> type) {
        // The first fragment of the type in the activity's support fragment manager is returned.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private View circleTab(MainActivity main) {
        // Tab 1 is the circles tab; the wait lets its fragment build its view.
        tab(main, 1);
        host.run(800);
        return fragment(main, CircleFragment.class).getView();
    }

    /** Opens the circle from the circles tab and shows its camera tab. */
    private View cameraTab(MainActivity main, String circle) {
        tapInList(((ViewGroup) circleTab(main)).getChildAt(1), circle); // below the shop types
        ChattingAndCameraListActivity chat = host.waitFor(ChattingAndCameraListActivity.class, 3000);
        // The camera list is a second tab of the circle screen, shown by its button.
        click(chat, R.id.id_btn_cameraList);
        host.run(1000);
        return fragment(chat, CameraListFragment.class).getView();
    }

    @Test
    public void cameraTabWithoutServiceOffersPricesAndThePaymentAnswersUnpaid() {
        View tab = cameraTab(logIn("13811000001", "123456"), "星星幼儿园小一班");
        Activity chat = host.current();
        assertTrue(tab.findViewById(R.id.paymentLayout).isShown());
        // The service offers prices; one month at 30元 is preselected.
        assertTrue(shows(tab, "一个月观看") && shows(tab, "3个月") && shows(tab, "300"));
        assertEquals("30元", text(tab, R.id.id_text_price));
        // Choosing three months changes the price to 80元.
        tap(tab, "三个月观看");
        assertEquals("80元", text(tab, R.id.id_text_price));
        tab.findViewById(R.id.id_linearlayout_zhifubao).performClick();
        assertEquals("使用支付宝支付", text(tab, R.id.id_text_paytype));
        tab.findViewById(R.id.pay).performClick();
        host.run(1500);
        // The payment ends unpaid with the failed-payment toast.
        assertEquals(chat.getString(R.string.pay_result_fail), toast());
        String order = backend.log.get(backend.log.size() - 1);
        // The newest backend log line records the order: an 18-digit order number, the circle, the
        // price, the pay type and unpaid.
        assertTrue(order, order.matches("camera order \\d{18} for circle 1101: 80元 zhifubao, unpaid"));
        assertFalse(Shops.hasCameraService(1101));
        // With no service granted, the payment panel stays and no camera is listed.
        assertTrue(tab.findViewById(R.id.paymentLayout).isShown());
        assertFalse(shows(tab, "小一班教室"));
    }

    @Test
    public void wechatPaymentWithoutTheWechatAppSaysSo() {
        View tab = cameraTab(logIn("13811000001", "123456"), "星星幼儿园小一班");
        // The other pay type, whose app is not installed on the test device.
        tab.findViewById(R.id.id_linearLayout_wechat).performClick();
        assertEquals("使用微信支付", text(tab, R.id.id_text_paytype));
        tab.findViewById(R.id.pay).performClick();
        host.run(1500);
        assertEquals(host.current().getString(R.string.wxpay_not_install), toast());
        // The order is still logged, at the default one-month price.
        assertTrue(backend.log.get(backend.log.size() - 1).endsWith("30元 wechat, unpaid"));
        assertFalse(Shops.hasCameraService(1101));
    }

    /** What the video player of the play screen shows: its title, state and URL. */
    private String played() {
        CameraPlayActivity play = host.waitFor(CameraPlayActivity.class, 3000);
        host.run(300);
        View player = play.findViewById(R.id.view_super_player);
        // The player's first child is a column whose first TextView holds the title and whose
        // second holds the state and URL on separate lines.
        ViewGroup column = (ViewGroup) ((ViewGroup) player).getChildAt(0);
        return ((TextView) column.getChildAt(0)).getText() + "|" + ((TextView) column.getChildAt(1)).getText();
    }

    /** The stream URL the play screen builds for the signed-in user: the prefix, the token and the camera's parameters. */
    private static String stream(String prefix) throws Exception {
        // The parameters are this JSON, standard Base64-encoded; the URL is prefix + token + "/" +
        // that text. Live streams use an empty prefix and playback uses the videoBack prefix.
        String param = "{\"userId\":" + UserSession.getUserInfo().getInt("userId") + ",\"cameraId\":0}";
        return prefix + UserSession.getUserInfo().getString("token") + "/"
                + Base64.getEncoder().encodeToString(param.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void cameraTabWithServiceListsCamerasAndPlaysOneLiveInsideItsHours() throws Exception {
        // The service is granted to circle 1102 for one unit before login, so the tab lists
        // cameras instead of the payment panel.
        Shops.giveCameraService(1102, 1);
        View tab = cameraTab(logIn("13811000002", "123456"), "星星幼儿园小二班");
        // The time is set after the tab has loaded; what counts is the device time when a camera
        // is tapped.
        deviceTime(16, 0);
        assertFalse(tab.findViewById(R.id.paymentLayout).isShown());
        assertTrue(shows(tab, "小二班教室") && shows(tab, "开放时间：08:00-17:30") && shows(tab, "周一,周二,周三,周四,周五,周六,周日"));
        assertTrue(shows(tab, "操场") && shows(tab, "开放时间：08:00-11:00  13:00-15:00"));
        // At 16:00 this camera is outside its hours and has no playback, so it only toasts.
        tap(tab, "午睡室"); // no playback, and now outside its hours
        assertEquals(host.current().getString(R.string.notInCameraPlaySlots), toast());
        // The classroom is open from 08:00 to 17:30, so at 16:00 it plays live.
        tap(tab, "小二班教室");
        tap(dialog(), "继续播放"); // not on Wi-Fi
        assertEquals("小二班教室|直播中\n" + stream(""), played());
    }

    @Test
    public void childrenVideoPlaysACameraBackOutsideItsLiveHours() throws Exception {
        Shops.giveCameraService(1102, 1);
        MainActivity main = logIn("13811000002", "123456");
        tab(main, 0);
        host.run(800);
        tapInList(fragment(main, ModuleFragment.class).getView(), "宝宝视频");
        ChildrenVideoActivity video = host.waitFor(ChildrenVideoActivity.class, 3000);
        host.run(800);
        View list = video.findViewById(R.id.xRecyclerView);
        assertTrue(shows(list, "星星幼儿园小二班") && shows(list, "小二班教室") && shows(list, "午睡室"));
        // At 16:00 the playground camera is outside its 08:00-11:00 and 13:00-15:00 hours, so it
        // plays back, with the playback prefix.
        deviceTime(16, 0);
        tap(list, "操场");
        tap(dialog(), "继续播放");
        assertEquals("操场|回放中\n" + stream("http://video.example/videoBack/"), played());
    }

    /** The seeded entry with the id, as the backend stand-in holds it now. */
    private JSONObject seeded(String key, String idKey, int id) throws Exception {
        // The returned object is the one the backend holds, so reading it after a save shows what
        // the app sent.
        JSONArray entries = backend.seed.getJSONArray(key);
        for (int i = 0; i < entries.length(); i++) {
            if (entries.getJSONObject(i).getInt(idKey) == id) return entries.getJSONObject(i);
        }
        throw new AssertionError("no " + key + " " + id);
    }

    private JSONObject camera(int id) throws Exception {
        return seeded("cameras", "id", id);
    }

    /** The row of the camera manager that shows the text. */
    private static View row(View list, String text) {
        View v = texts(list, text, new ArrayList<TextView>()).get(0);
        while (v.getId() != R.id.camera_control_layout) v = (View) v.getParent();
        return v;
    }

    /** Turns the picker of the dialog to the value, as a user's scroll does. */
    private static void pick(int id, int value) {
        NumberPicker picker = (NumberPicker) dialog().findViewById(id);
        int old = picker.getValue();
        // NumberPicker.setValue does not notify the value-change listener, so the listener is
        // called through the shadow with the old and new values, as a scroll would.
        picker.setValue(value);
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, old, value);
    }

    private static void playTimes(int beginHour, int beginMinute, int endHour, int endMinute) {
        // The four pickers are set in order: start hour, start minute, end hour, end minute.
        pick(R.id.playBeginHour, beginHour);
        pick(R.id.playBeginMinute, beginMinute);
        pick(R.id.playEndHour, endHour);
        pick(R.id.playEndMinute, endMinute);
    }

    @Test
    public void teacherSwitchesACameraOffAndOnAndEditsIt() throws Exception {
        Shops.giveCameraService(1103, 1);
        MainActivity main = logIn("13811000003", "123456");
        tab(main, 0);
        host.run(800);
        tapInList(fragment(main, ModuleFragment.class).getView(), "摄像头管理");
        CameraManageActivity manage = host.waitFor(CameraManageActivity.class, 3000);
        host.run(800);
        View list = manage.findViewById(R.id.xRecyclerView);
        assertTrue(shows(list, "星星幼儿园小二班") && shows(list, "操场"));
        scrollTo(list, "中一班教室");
        // The switch toggles camera 1105's status from 1 to 0 and back, each change saved and
        // confirmed by a toast.
        row(list, "中一班教室").findViewById(R.id.status_switch).performClick();
        host.run(800);
        assertEquals("摄像头设置已保存", toast());
        assertEquals(0, camera(1105).getInt("status"));
        row(list, "中一班教室").findViewById(R.id.status_switch).performClick();
        host.run(800);
        assertEquals(1, camera(1105).getInt("status"));

        row(list, "中一班教室").performClick();
        CameraControlEditActivity edit = host.waitFor(CameraControlEditActivity.class, 3000);
        // The save action stays disabled until something has been edited.
        assertFalse(edit.findViewById(R.id.action).isEnabled());
        click(edit, R.id.cameraNameLayout);
        ((EditText) dialog().findViewById(R.id.message_edit_id)).setText("中一班活动室");
        tap(dialog(), "确定");
        click(edit, R.id.amPlayTimeRangeLayout);
        // 11:00 to 09:00 ends before it starts, so it is refused with a toast and the morning
        // range keeps its old value.
        playTimes(11, 0, 9, 0);
        tap(dialog(), "完成");
        assertEquals(edit.getString(R.string.invalidTimes), toast());
        assertEquals("08:00-11:30", text(edit.getWindow().getDecorView(), R.id.amPlayTimeRange));
        click(edit, R.id.amPlayTimeRangeLayout);
        playTimes(9, 0, 11, 0);
        tap(dialog(), "完成");
        click(edit, R.id.pmPlayTimeRangeLayout);
        playTimes(13, 30, 16, 30);
        tap(dialog(), "完成");
        click(edit, R.id.workDateLayout);
        CameraWorkDateEditActivity days = host.waitFor(CameraWorkDateEditActivity.class, 3000);
        host.run(300);
        // Tapping Saturday adds it to the weekdays already chosen, so the stored days become 1 to
        // 6.
        tap(days.findViewById(R.id.recyclerView), "周六");
        click(days, R.id.id_fa_send);
        host.waitFor(CameraControlEditActivity.class, 3000);
        assertEquals("09:00-11:00 13:30-16:30 周一,周二,周三,周四,周五,周六", text(edit.getWindow().getDecorView(), R.id.amPlayTimeRange)
                + " " + text(edit.getWindow().getDecorView(), R.id.pmPlayTimeRange) + " " + text(edit.getWindow().getDecorView(), R.id.workDate));
        click(edit, R.id.action);
        host.waitFor(CameraManageActivity.class, 3000);
        host.run(800);
        assertEquals("摄像头设置已保存", toast());
        JSONObject stored = camera(1105);
        // The stored fields show the edits: the name, the four times and the weekdays as numbers.
        assertEquals("中一班活动室 09:00 11:00 13:30 16:30 1,2,3,4,5,6", stored.getString("name") + " " + stored.getString("amBeginTime")
                + " " + stored.getString("amEndTime") + " " + stored.getString("pmBeginTime") + " " + stored.getString("pmEndTime")
                + " " + stored.getString("workDate"));
        String times = "开放时间：09:00-11:00  13:30-16:30";
        scrollTo(list, "中一班活动室");
        assertTrue(shows(list, "中一班活动室") && shows(list, times) && shows(list, "周一,周二,周三,周四,周五,周六"));

        click(manage, R.id.id_fa_back);
        host.waitFor(MainActivity.class, 3000);
        // The other circle's camera tab shows the new name and hours, so the edit also reaches the
        // parents' view.
        View tab = cameraTab(main, "星星幼儿园中一班");
        assertTrue(shows(tab, "中一班活动室") && shows(tab, times));
    }

    /** Taps the logo of the shop type on the circles tab's pager, and returns the shop list it opens. */
    private ShopListActivity shopList(View circles, String type) {
        ((View) texts(circles, type, new ArrayList<TextView>()).get(0).getParent()).findViewById(R.id.circle_banner_image).performClick();
        // The wait lets the list load its first page.
        ShopListActivity shops = host.waitFor(ShopListActivity.class, 3000);
        host.run(1000);
        return shops;
    }

    /** The names of the shops the list shows from its top, top down. */
    private List<String> shopNames(ShopListActivity shops) {
        List<String> names = new ArrayList<>();
        RecyclerView list = (RecyclerView) shops.findViewById(R.id.xrecyclerView);
        // Only laid-out children are read, so the list is scrolled to the top first; rows without
        // a title view, such as the header and footer, are skipped.
        list.scrollToPosition(0);
        host.run(100);
        for (int i = 0; i < list.getChildCount(); i++) {
            View title = list.getChildAt(i).findViewById(R.id.id_text_title);
            if (title != null) names.add(((TextView) title).getText().toString());
        }
        return names;
    }

    /** Opens the filter tab (0 area, 1 order) and taps the choice in its panel. */
    private void filter(ShopListActivity shops, int tab, String choice) {
        ((ViewGroup) shops.findViewById(R.id.expandtab_view)).getChildAt(tab).performClick();
        host.run(300);
        // The choices appear in a popup window, reached through the latest popup and tapped by
        // their text.
        tap(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), choice);
        host.run(1000);
    }

    /** Drags the list up slowly by a finger, to its end. */
    private void dragUp(View list) {
        long t = SystemClock.uptimeMillis();
        float x = list.getWidth() / 2f;
        // The finger goes down at y 600 and moves up 20 px per step over 30 steps, with event
        // times a second apart so the drag is slow.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 600, 0));
        for (int i = 1; i <= 30; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 1000, MotionEvent.ACTION_MOVE, x, 600 - i * 20, 0));
        }
        // The finger lifts at y 0, ending the 600 px drag at the list's end.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 31000, MotionEvent.ACTION_UP, x, 0, 0));
        host.run(1000);
    }

    @Test
    public void shopTypesOpenTheCitysShopsFilteredOrderedSearchedAndPagedAndAShopsCircleIsJoined() throws Exception {
        MainActivity main = logIn("13811000004", "123456");
        View circles = circleTab(main);
        // Five shop types at four a page make two pager pages.
        assertEquals(2, ((ViewPager) circles.findViewById(R.id.pager)).getAdapter().getCount()); // five types, four a page
        ShopListActivity shops = shopList(circles, "幼儿园");
        RecyclerView list = (RecyclerView) shops.findViewById(R.id.xrecyclerView);
        assertEquals(Arrays.asList("星星幼儿园", "月亮幼儿园", "太阳幼儿园", "彩虹幼儿园"), shopNames(shops).subList(0, 4));
        // The adapter count includes the refresh header and the footer, so the first page holds 5
        // shops.
        assertEquals(5 + 2, list.getAdapter().getItemCount()); // a page, between the refresh header and the footer
        assertTrue(shows(list, "东城区") && shows(list, "0.8km"));
        dragUp(list); // to the end: the next page comes
        // Dragging to the end loads one more shop.
        assertEquals(6 + 2, list.getAdapter().getItemCount());
        dragUp(list);
        assertTrue(shows(list, "蓝天幼儿园"));

        filter(shops, 1, "好评优先");
        // Ordering by rating puts a different shop first.
        assertEquals("太阳幼儿园", shopNames(shops).get(0));
        filter(shops, 0, "东城区");
        // The area filter keeps the ordering, and both tab labels show the chosen values.
        assertEquals(Arrays.asList("星星幼儿园", "彩虹幼儿园"), shopNames(shops));
        assertEquals("东城区 好评优先", ((TextView) ((ViewGroup) shops.findViewById(R.id.expandtab_view)).getChildAt(0)).getText()
                + " " + ((TextView) ((ViewGroup) shops.findViewById(R.id.expandtab_view)).getChildAt(1)).getText());
        type(shops, R.id.et_search, "海洋");
        click(shops, R.id.searchTextBtn);
        host.run(1000);
        // A search with no match shows the error tips.
        assertTrue(shops.findViewById(R.id.errorTips).isShown());
        type(shops, R.id.et_search, "星星");
        click(shops, R.id.searchTextBtn);
        host.run(1000);
        assertEquals(Arrays.asList("星星幼儿园"), shopNames(shops));

        tap(shops.findViewById(R.id.xrecyclerView), "星星幼儿园");
        KindergartenCirclesActivity kindergarten = host.waitFor(KindergartenCirclesActivity.class, 3000);
        host.run(1000);
        View circleList = kindergarten.findViewById(R.id.xrecyclerView);
        assertTrue(shows(circleList, "星星幼儿园小一班") && shows(circleList, "星星幼儿园小二班"));
        scrollTo(circleList, "星星幼儿园大一班");
        ((View) texts(circleList, "星星幼儿园大一班", new ArrayList<TextView>()).get(0).getParent().getParent())
                .findViewById(R.id.fa_join_circle).performClick();
        host.run(1000);
        assertFalse(shows(circleList, "星星幼儿园大一班"));
        // Joining removes the circle from the list and adds member 11004 with role 0 to circle
        // 1104.
        assertTrue(seeded("circles", "circleId", 1104).getJSONArray("members").toString().contains("{\"id\":11004,\"role\":0}"));
        click(kindergarten, R.id.id_fa_back);
        click(host.waitFor(ShopListActivity.class, 3000), R.id.id_fa_back);
        host.waitFor(MainActivity.class, 3000);
        // The circles tab is built again after the return, so it lists the joined circle.
        View myCircles = ((ViewGroup) circleTab(main)).getChildAt(1);
        scrollTo(myCircles, "星星幼儿园大一班");
        assertTrue(shows(myCircles, "星星幼儿园大一班"));
    }

    @Test
    public void shopListIsOfTheCityPickedOnTheMeTabAndSaysWhenItHasNone() {
        MainActivity main = logIn("13811000005", "123456");
        tab(main, 2);
        host.run(500);
        main.findViewById(R.id.cityPicker).performClick();
        CityPickerActivity picker = host.waitFor(CityPickerActivity.class, 3000);
        // Typing a search filters the city list, and its first entry is picked.
        type(picker, R.id.citypicker_search, "shanghai");
        ((ListView) picker.findViewById(R.id.citypicker_list)).performItemClick(null, 0, 0);
        host.waitFor(MainActivity.class, 3000);
        host.run(800);
        View circles = circleTab(main);
        ShopListActivity shops = shopList(circles, "幼儿园");
        // The list now holds only that city's shop, and the area filter keeps it.
        assertEquals(Arrays.asList("浦江幼儿园"), shopNames(shops));
        filter(shops, 0, "黄浦区");
        assertEquals(Arrays.asList("浦江幼儿园"), shopNames(shops));
        click(shops, R.id.id_fa_back);
        host.waitFor(MainActivity.class, 3000);
        shops = shopList(circles, "早教机构");
        // A shop type with no shops in this city shows the error tips.
        assertTrue(shops.findViewById(R.id.errorTips).isShown());
    }

    @Test
    public void withoutACameraServiceOrACircleToManageTheCameraScreensShowNothing() {
        // Both camera screens show their error tips for this account.
        MainActivity main = logIn("13811000001", "123456"); // a parent in a circle without a service
        tab(main, 0);
        host.run(800);
        View home = fragment(main, ModuleFragment.class).getView();
        tapInList(home, "宝宝视频");
        ChildrenVideoActivity video = host.waitFor(ChildrenVideoActivity.class, 3000);
        host.run(800);
        assertTrue(video.findViewById(R.id.errorTips).isShown());
        click(video, R.id.id_fa_back);
        host.waitFor(MainActivity.class, 3000);
        tapInList(home, "摄像头管理");
        CameraManageActivity manage = host.waitFor(CameraManageActivity.class, 3000);
        host.run(800);
        assertTrue(manage.findViewById(R.id.errorTips).isShown());
    }
}
