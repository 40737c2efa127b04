package com.pelbevio;

import android.app.Activity;
import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.pelbevio.circle.CameraListFragment;
import com.pelbevio.circle.CameraPlayActivity;
import com.pelbevio.circle.ChattingAndCameraListActivity;
import com.pelbevio.circle.CircleFragment;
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
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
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
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /** Puts the device in a time zone where it is now about the given time of day. */
    private static void deviceTime(int hour, int minute) {
        long day = 24 * 60;
        long offset = ((hour * 60L + minute) - System.currentTimeMillis() / 60000 % day) % day;
        if (offset > day / 2) offset -= day;
        if (offset < -day / 2) offset += day;
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%s%02d:%02d", offset < 0 ? "-" : "+", Math.abs(offset) / 60, Math.abs(offset) % 60)));
    }

    /** The shown views under root whose text is the given one. */
    private static List<TextView> texts(View root, String text, List<TextView> found) {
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
        for (int i = 0; i < 20 && !shows(root, text); i++) {
            list.scrollBy(0, 200);
            host.run(50);
        }
    }

    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static View dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog.getWindow().getDecorView();
    }

    private static <T extends Fragment> T fragment(android.support.v4.app.FragmentActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private View circleTab(MainActivity main) {
        tab(main, 1);
        host.run(800);
        return fragment(main, CircleFragment.class).getView();
    }

    /** Opens the circle from the circles tab and shows its camera tab. */
    private View cameraTab(MainActivity main, String circle) {
        tapInList(((ViewGroup) circleTab(main)).getChildAt(1), circle); // below the shop types
        ChattingAndCameraListActivity chat = host.waitFor(ChattingAndCameraListActivity.class, 3000);
        click(chat, R.id.id_btn_cameraList);
        host.run(1000);
        return fragment(chat, CameraListFragment.class).getView();
    }

    @Test
    public void cameraTabWithoutServiceOffersPricesAndThePaymentAnswersUnpaid() {
        View tab = cameraTab(logIn("13811000001", "123456"), "星星幼儿园小一班");
        Activity chat = host.current();
        assertTrue(tab.findViewById(R.id.paymentLayout).isShown());
        assertTrue(shows(tab, "一个月观看") && shows(tab, "3个月") && shows(tab, "300"));
        assertEquals("30元", text(tab, R.id.id_text_price));
        tap(tab, "三个月观看");
        assertEquals("80元", text(tab, R.id.id_text_price));
        tab.findViewById(R.id.id_linearlayout_zhifubao).performClick();
        assertEquals("使用支付宝支付", text(tab, R.id.id_text_paytype));
        tab.findViewById(R.id.pay).performClick();
        host.run(1500);
        assertEquals(chat.getString(R.string.pay_result_fail), toast());
        String order = backend.log.get(backend.log.size() - 1);
        assertTrue(order, order.matches("camera order \\d{18} for circle 1101: 80元 zhifubao, unpaid"));
        assertFalse(Shops.hasCameraService(1101));
        assertTrue(tab.findViewById(R.id.paymentLayout).isShown());
        assertFalse(shows(tab, "小一班教室"));
    }

    @Test
    public void wechatPaymentWithoutTheWechatAppSaysSo() {
        View tab = cameraTab(logIn("13811000001", "123456"), "星星幼儿园小一班");
        tab.findViewById(R.id.id_linearLayout_wechat).performClick();
        assertEquals("使用微信支付", text(tab, R.id.id_text_paytype));
        tab.findViewById(R.id.pay).performClick();
        host.run(1500);
        assertEquals(host.current().getString(R.string.wxpay_not_install), toast());
        assertTrue(backend.log.get(backend.log.size() - 1).endsWith("30元 wechat, unpaid"));
        assertFalse(Shops.hasCameraService(1101));
    }

    /** What the video player of the play screen shows: its title, state and URL. */
    private String played() {
        CameraPlayActivity play = host.waitFor(CameraPlayActivity.class, 3000);
        host.run(300);
        View player = play.findViewById(R.id.view_super_player);
        ViewGroup column = (ViewGroup) ((ViewGroup) player).getChildAt(0);
        return ((TextView) column.getChildAt(0)).getText() + "|" + ((TextView) column.getChildAt(1)).getText();
    }

    /** The stream URL the play screen builds for the signed-in user: the prefix, the token and the camera's parameters. */
    private static String stream(String prefix) throws Exception {
        String param = "{\"userId\":" + UserSession.getUserInfo().getInt("userId") + ",\"cameraId\":0}";
        return prefix + UserSession.getUserInfo().getString("token") + "/"
                + Base64.getEncoder().encodeToString(param.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void cameraTabWithServiceListsCamerasAndPlaysOneLiveInsideItsHours() throws Exception {
        Shops.giveCameraService(1102, 1);
        View tab = cameraTab(logIn("13811000002", "123456"), "星星幼儿园小二班");
        deviceTime(16, 0);
        assertFalse(tab.findViewById(R.id.paymentLayout).isShown());
        assertTrue(shows(tab, "小二班教室") && shows(tab, "开放时间：08:00-17:30") && shows(tab, "周一,周二,周三,周四,周五,周六,周日"));
        assertTrue(shows(tab, "操场") && shows(tab, "开放时间：08:00-11:00  13:00-15:00"));
        tap(tab, "午睡室"); // no playback, and now outside its hours
        assertEquals(host.current().getString(R.string.notInCameraPlaySlots), toast());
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
        deviceTime(16, 0);
        tap(list, "操场");
        tap(dialog(), "继续播放");
        assertEquals("操场|回放中\n" + stream("http://video.example/videoBack/"), played());
    }

    /** The seeded camera, as the backend stand-in holds it. */
    private JSONObject camera(int id) throws Exception {
        JSONArray cameras = backend.seed.getJSONArray("cameras");
        for (int i = 0; i < cameras.length(); i++) {
            if (cameras.getJSONObject(i).getInt("id") == id) return cameras.getJSONObject(i);
        }
        throw new AssertionError("no camera " + id);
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
        picker.setValue(value);
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, old, value);
    }

    private static void playTimes(int beginHour, int beginMinute, int endHour, int endMinute) {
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
        row(list, "中一班教室").findViewById(R.id.status_switch).performClick();
        host.run(800);
        assertEquals("摄像头设置已保存", toast());
        assertEquals(0, camera(1105).getInt("status"));
        row(list, "中一班教室").findViewById(R.id.status_switch).performClick();
        host.run(800);
        assertEquals(1, camera(1105).getInt("status"));

        row(list, "中一班教室").performClick();
        CameraControlEditActivity edit = host.waitFor(CameraControlEditActivity.class, 3000);
        assertFalse(edit.findViewById(R.id.action).isEnabled());
        click(edit, R.id.cameraNameLayout);
        ((EditText) dialog().findViewById(R.id.message_edit_id)).setText("中一班活动室");
        tap(dialog(), "确定");
        click(edit, R.id.amPlayTimeRangeLayout);
        playTimes(9, 0, 11, 0);
        tap(dialog(), "完成");
        click(edit, R.id.pmPlayTimeRangeLayout);
        playTimes(13, 30, 16, 30);
        tap(dialog(), "完成");
        click(edit, R.id.workDateLayout);
        CameraWorkDateEditActivity days = host.waitFor(CameraWorkDateEditActivity.class, 3000);
        host.run(300);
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
        assertEquals("中一班活动室 09:00 11:00 13:30 16:30 1,2,3,4,5,6", stored.getString("name") + " " + stored.getString("amBeginTime")
                + " " + stored.getString("amEndTime") + " " + stored.getString("pmBeginTime") + " " + stored.getString("pmEndTime")
                + " " + stored.getString("workDate"));
        String times = "开放时间：09:00-11:00  13:30-16:30";
        scrollTo(list, "中一班活动室");
        assertTrue(shows(list, "中一班活动室") && shows(list, times) && shows(list, "周一,周二,周三,周四,周五,周六"));

        click(manage, R.id.id_fa_back);
        host.waitFor(MainActivity.class, 3000);
        View tab = cameraTab(main, "星星幼儿园中一班");
        assertTrue(shows(tab, "中一班活动室") && shows(tab, times));
    }
}
