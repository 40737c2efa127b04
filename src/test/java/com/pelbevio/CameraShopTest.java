package com.pelbevio;

import android.app.Activity;
import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelbevio.circle.CameraListFragment;
import com.pelbevio.circle.ChattingAndCameraListActivity;
import com.pelbevio.circle.CircleFragment;
import com.pelbevio.login.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import stub.Shops;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Issue "Cameras, camera service purchase, and the shop list": each job from the launcher, through the real screens. */
public class CameraShopTest extends AppTest {
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /** Puts the device in a time zone where it is now about the given time of day. */
    private static void deviceTime(int hour, int minute) {
        long day = 24 * 3600 * 1000L;
        long offset = ((hour * 60L + minute) * 60000L - System.currentTimeMillis() % day) % day;
        if (offset > day / 2) offset -= day;
        if (offset < -day / 2) offset += day;
        TimeZone.setDefault(new SimpleTimeZone((int) offset, "device"));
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
    private static void tap(View root, String text) {
        List<TextView> found = texts(root, text, new ArrayList<TextView>());
        if (found.isEmpty()) throw new AssertionError("no " + text);
        View v = found.get(0);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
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
        tap(circleTab(main), circle);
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
}
