/*
 * Drives the account screens end to end, starting each test from a fresh launch of the login
 * screen. It types into fields, calls performClick, and checks results through toasts, the screen
 * that opens next, UserSession, and the SMS lines the backend logs. smsCode and toastOf click
 * something and then run the host in small steps until a matching log line or a new toast appears,
 * failing after 5000 ms. logOut replaces the host so that the next login starts from a new launch.
 * Third-party identities are set as JVM system properties and cleared after every test.
 */
package com.pelbevio;

import android.app.Dialog;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;

import com.pelbevio.common.util.manager.UserSession;
import com.pelbevio.login.LoginActivity;
import com.pelbevio.login.MainActivity;
import com.pelbevio.login.PasswordInitActivity;
import com.pelbevio.login.PasswordInitLoginActivity;
import com.pelbevio.login.RegisterActivity;
import com.pelbevio.login.RegisterBindActivity;
import com.pelbevio.login.SMSLoginActivity;
import com.pelbevio.me.aboutme.MySettingActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Issue "Account screens": register, SMS login, passwords, third-party login and binding, from the login screen. */
public class AccountTest extends AppTest {

    @After
    public void signOutOfPlatforms() {
        // System properties are JVM-wide, so a platform user left set here would also apply to the
        // next test's WeChat or QQ login.
        System.clearProperty("stub.share.user.Wechat");
        System.clearProperty("stub.share.user.QQ");
    }

    private LoginActivity loginScreen() {
        return host.launch().waitFor(LoginActivity.class, 6000);
    }

    /** Fills the login form and returns its login button. */
    private static View loginWith(LoginActivity login, String phone, String password) {
        type(login, R.id.id_edit_userName, phone);
        type(login, R.id.id_edit_pwd, password);
        // Returns the button without clicking it. A caller can click it directly or pass it to
        // toastOf to catch the toast that the click raises.
        return login.findViewById(R.id.id_btn_login);
    }

    private void logIn(LoginActivity login, String phone, String password) {
        loginWith(login, phone, password).performClick();
    }

    /** Logs out from the settings and starts the app again, which shows the login screen. */
    private LoginActivity logOut(MainActivity main) {
        // Index 2 of the bottom navigation holds setting_layout. host.run(300) lets that tab's
        // screen appear before it is clicked.
        tab(main, 2);
        host.run(300);
        main.findViewById(R.id.setting_layout).performClick();
        click(host.waitFor(MySettingActivity.class, 3000), R.id.id_btn_logout);
        // The old host is dropped and loginScreen launches a new one, so the next login begins
        // from a fresh start, as after a logout.
        host = new stub.AppHost();
        return loginScreen();
    }

    private static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    /** Taps "get code" and reads the code the SMS gateway stand-in wrote to the backend's log. */
    private String smsCode(View root, String phone) {
        int seen;
        synchronized (backend) {
            // The log size before the tap marks where reading starts, so a code sent to the same
            // phone earlier in the test is not returned. It is read under the same lock on backend
            // as the loop below.
            seen = backend.log.size();
        }
        root.findViewById(R.id.id_text_authBtn).performClick();
        // Runs the host in 50 ms steps for up to 5000 ms, and each pass scans only the lines added
        // after seen.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; host.run(50)) {
            synchronized (backend) {
                for (String line : backend.log.subList(seen, backend.log.size())) {
                    // For "SMS to 13900000001: 482913" this returns "482913", the text after the
                    // first ": ".
                    if (line.startsWith("SMS to " + phone + ": ")) return line.substring(line.indexOf(": ") + 2);
                }
            }
        }
        throw new AssertionError("no SMS to " + phone);
    }

    /** Taps the view and waits for the toast that answers it. */
    private String toastOf(View view) {
        // The count is taken before the click, so only a toast shown after it ends the wait.
        int shown = ShadowToast.shownToastCount();
        view.performClick();
        // Runs the host 20 ms at a time while no new toast has appeared, and fails after 5000 ms
        // with a dump of the screen.
        for (long end = System.currentTimeMillis() + 5000; ShadowToast.shownToastCount() == shown; host.run(20)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("no toast on:\n" + host.screen());
        }
        return toast();
    }

    private static <T extends View> T find(View view, Class<T> type, String text) {
        // When text is given, the view is cast to Button, so text is only passed together with
        // Button.class. With a null text, the first view of the type is returned.
        if (type.isInstance(view) && (text == null || text.equals(((Button) view).getText().toString()))) {
            return type.cast(view);
        }
        // The loop condition also checks for ViewGroup, so a leaf view ends the search with no
        // iterations. Children are searched depth first, in order.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type, text);
            if (found != null) return found;
        }
        return null;
    }

    /** The child's part of a sign-up form: name, birthday from the date picker, sex and relation from their dialogs. */
    private void fillChild(FragmentActivity activity, View root) {
        type(root, R.id.id_text_childName, "朵朵");
        root.findViewById(R.id.id_birthday).performClick();
        // Lets the date dialog fragment be committed, so findFragmentByTag finds it.
        host.run(100);
        Dialog picker = ((DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("tagSlideDateTimeDialogFragment")).getDialog();
        // DatePicker months start at zero, so (2021, 2, 4) is 4 March 2021. That is why the
        // registration test expects "2021-03-04".
        find(picker.getWindow().getDecorView(), DatePicker.class, null).updateDate(2021, 2, 4);
        find(picker.getWindow().getDecorView(), Button.class, "确定").performClick();
        root.findViewById(R.id.id_sex).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.radioGroupButtonWomen).performClick();
        root.findViewById(R.id.id_relation).performClick();
        ListView relations = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class, null);
        // Position 1 picks the second entry of the relation dialog's list, which the registration
        // test expects to be stored as 妈妈.
        relations.performItemClick(null, 1, 1);
        // Lets the relation choice reach the form before the caller submits it.
        host.run(100);
    }

    @Test
    public void registerNewAccountThenLogInWithPassword() throws Exception {
        click(loginScreen(), R.id.id_text_reg);
        RegisterActivity reg = host.waitFor(RegisterActivity.class, 3000);
        View form = reg.getWindow().getDecorView();
        type(form, R.id.id_edit_mobileNO, "13900000001");
        // The code typed is the one the backend logged for this phone, so registration only passes
        // if the app requested the code for the number in the field.
        type(form, R.id.id_edit_authenticode, smsCode(form, "13900000001"));
        type(form, R.id.id_edit_pwd, "abc123");
        fillChild(reg, form);
        click(reg, R.id.id_btn_reg);
        MainActivity main = host.waitFor(MainActivity.class, 6000);
        JSONObject user = UserSession.getUserInfo();
        // Joins birthday, sex, relation and nickname with spaces, all read from the user info
        // saved after registration.
        assertEquals("2021-03-04 女 妈妈 朵朵的妈妈", user.getString("birthday") + " " + user.getString("sex") + " "
                + user.getString("relation") + " " + user.getString("nickName"));
        // Logging out and back in with the new password shows the account and password were stored
        // by the backend.
        logIn(logOut(main), "13900000001", "abc123");
        host.waitFor(MainActivity.class, 6000);
        assertEquals("13900000001", UserSession.getUserInfo().getString("phone"));
    }

    @Test
    public void registerRefusesEmptyFieldRegisteredPhoneAndWrongCode() {
        click(loginScreen(), R.id.id_text_reg);
        RegisterActivity reg = host.waitFor(RegisterActivity.class, 3000);
        View form = reg.getWindow().getDecorView();
        type(form, R.id.id_edit_pwd, "abc123");
        fillChild(reg, form);
        type(form, R.id.id_edit_authenticode, "000000");
        click(reg, R.id.id_btn_reg);
        // The phone is still empty. The toast is read right after the click without waiting, so
        // this check happens before any request is sent.
        assertEquals(reg.getString(R.string.loginUser_hint), toast());
        type(form, R.id.id_edit_mobileNO, "13800000001");
        // This phone already has an account. The refusal comes back from the backend, so toastOf
        // waits for it.
        assertEquals("该手机号已注册", toastOf(reg.findViewById(R.id.id_btn_reg)));
        type(form, R.id.id_edit_mobileNO, "13900000009");
        // A code is sent to this phone, but the field still holds "000000" rather than the code
        // from the log.
        smsCode(form, "13900000009");
        assertEquals("验证码错误", toastOf(reg.findViewById(R.id.id_btn_reg)));
        assertTrue(host.current() instanceof RegisterActivity);
    }

    @Test
    public void unknownDeviceLogsInWithSmsCode() throws Exception {
        // The correct password for this account leads to SMSLoginActivity instead of the main
        // screen, with the phone field already filled in.
        logIn(loginScreen(), "13800000003", "123456");
        SMSLoginActivity sms = host.waitFor(SMSLoginActivity.class, 6000);
        View form = sms.getWindow().getDecorView();
        assertEquals("13800000003", ((EditText) sms.findViewById(R.id.id_edit_mobileNO)).getText().toString());
        click(sms, R.id.login);
        // Submitting without a code gives the authenticode_alter toast at once.
        assertEquals(sms.getString(R.string.authenticode_alter), toast());
        String code = smsCode(form, "13800000003");
        // Picks a code that cannot equal the one sent: "111111" when the real code is "000000",
        // otherwise "000000".
        type(form, R.id.id_edit_authenticode, code.equals("000000") ? "111111" : "000000");
        assertEquals("验证码错误", toastOf(sms.findViewById(R.id.login)));
        type(form, R.id.id_edit_authenticode, code);
        click(sms, R.id.login);
        MainActivity main = host.waitFor(MainActivity.class, 6000);
        assertEquals(1003, UserSession.getUserInfo().getInt("userId"));
        logIn(logOut(main), "13800000003", "123456"); // the device is known now
        host.waitFor(MainActivity.class, 6000);
    }

    @Test
    public void firstLoginSetsThePassword() throws Exception {
        // Any password leads this account to PasswordInitLoginActivity, where a password is set
        // with an SMS code.
        logIn(loginScreen(), "13800000004", "whatever");
        PasswordInitLoginActivity init = host.waitFor(PasswordInitLoginActivity.class, 6000);
        View form = init.getWindow().getDecorView();
        // The phone field is disabled, so the code can only go to this account's phone.
        assertFalse(init.findViewById(R.id.id_edit_mobileNO).isEnabled());
        type(form, R.id.id_edit_pwd, "abc123");
        click(init, R.id.id_btn_reg);
        // The password is filled in but the code is empty, so the submit answers with
        // authenticode_alter.
        assertEquals(init.getString(R.string.authenticode_alter), toast());
        type(form, R.id.id_edit_authenticode, smsCode(form, "13800000004"));
        click(init, R.id.id_btn_reg);
        MainActivity main = host.waitFor(MainActivity.class, 6000);
        assertEquals(1004, UserSession.getUserInfo().getInt("userId"));
        // Logging in again with "abc123" shows the password chosen on the init screen is now the
        // account's password.
        logIn(logOut(main), "13800000004", "abc123");
        host.waitFor(MainActivity.class, 6000);
    }

    /** Sets a new password on PasswordInitActivity with the code sent to the phone shown. */
    private String newPassword(PasswordInitActivity screen, String phone, String password) {
        View form = screen.getWindow().getDecorView();
        type(form, R.id.id_edit_authenticode, smsCode(form, phone));
        type(form, R.id.id_edit_pwd, password);
        // Returns the toast raised by submitting the new password, which the callers expect to be
        // 密码设置成功.
        return toastOf(screen.findViewById(R.id.id_btn_reg));
    }

    @Test
    public void forgottenThenChangedPasswordOnlyTheNewOneLogsIn() {
        LoginActivity login = loginScreen();
        click(login, R.id.id_text_forgetPwd);
        PasswordInitActivity forgot = host.waitFor(PasswordInitActivity.class, 3000);
        type(forgot, R.id.id_edit_mobileNO, "13800000005");
        type(forgot, R.id.id_edit_authenticode, "000001");
        click(forgot, R.id.id_btn_reg);
        // The code field is filled but the password is empty, so the loginPwd_hint toast comes at
        // once.
        assertEquals(forgot.getString(R.string.loginPwd_hint), toast());
        assertEquals("密码设置成功", newPassword(forgot, "13800000005", "abc123"));
        // After the password is set, a login screen is shown again, and the old password "123456"
        // is now refused.
        assertEquals("手机号或密码错误", toastOf(loginWith(host.waitFor(LoginActivity.class, 3000), "13800000005", "123456")));
        logIn(login, "13800000005", "abc123");
        MainActivity main = host.waitFor(MainActivity.class, 6000);

        // Same route to the settings as logOut, but this time it opens the password change instead
        // of logging out.
        tab(main, 2);
        host.run(300);
        main.findViewById(R.id.setting_layout).performClick();
        click(host.waitFor(MySettingActivity.class, 3000), R.id.passwordUpdate_layout);
        PasswordInitActivity change = host.waitFor(PasswordInitActivity.class, 3000);
        // Opened from the settings, the screen already shows the logged-in user's phone.
        assertEquals("13800000005", ((EditText) change.findViewById(R.id.id_edit_mobileNO)).getText().toString());
        assertEquals("密码设置成功", newPassword(change, "13800000005", "xyz789"));
        // After the change the app is back on the settings screen, where the logout follows; the
        // host is then replaced as in logOut.
        click(host.waitFor(MySettingActivity.class, 3000), R.id.id_btn_logout);
        host = new stub.AppHost();
        login = loginScreen();
        // Only "xyz789" works now; "abc123" from the reset is refused.
        assertEquals("手机号或密码错误", toastOf(loginWith(login, "13800000005", "abc123")));
        logIn(login, "13800000005", "xyz789");
        host.waitFor(MainActivity.class, 6000);
    }

    @Test
    public void unknownWechatUserBindsExistingAccountThenGoesStraightIn() throws Exception {
        // With this property set, tapping the WeChat button leads to the bind screen, for an
        // identity that has no account yet.
        System.setProperty("stub.share.user.Wechat", "wx-test-1,微信用户");
        click(loginScreen(), R.id.id_fa_weCaht);
        RegisterBindActivity bind = host.waitFor(RegisterBindActivity.class, 6000);
        type(bind, R.id.id_edit_mobileNO, "13800000006");
        click(bind, R.id.id_btn_reg);
        // No password was typed, so binding stops at the loginPwd_hint toast.
        assertEquals(bind.getString(R.string.loginPwd_hint), toast());
        type(bind, R.id.id_edit_pwd, "wrong1");
        assertEquals("手机号或密码错误", toastOf(bind.findViewById(R.id.id_btn_reg)));
        type(bind, R.id.id_edit_pwd, "123456");
        click(bind, R.id.id_btn_reg);
        MainActivity main = host.waitFor(MainActivity.class, 6000);
        assertEquals(1006, UserSession.getUserInfo().getInt("userId"));
        // The second WeChat login skips the bind screen and gives the same userId, because the
        // identity is now tied to account 1006.
        click(logOut(main), R.id.id_fa_weCaht);
        host.waitFor(MainActivity.class, 6000);
        assertEquals(1006, UserSession.getUserInfo().getInt("userId"));
    }

    @Test
    public void unknownQqUserRegistersNewPhoneThenGoesStraightIn() throws Exception {
        System.setProperty("stub.share.user.QQ", "qq-test-1,QQ用户");
        click(loginScreen(), R.id.id_fa_qq);
        RegisterBindActivity bind = host.waitFor(RegisterBindActivity.class, 6000);
        ((ViewGroup) bind.findViewById(R.id.id_segment_view)).getChildAt(0).performClick();
        // Child 0 of the segment view switches to the register form, which is a fragment in
        // id_content. host.run(200) lets that fragment show.
        host.run(200);
        // The fields belong to the fragment's view, so they are looked up there and not through
        // the activity.
        View form = bind.getSupportFragmentManager().findFragmentById(R.id.id_content).getView();
        type(form, R.id.id_edit_mobileNO, "13900000002");
        type(form, R.id.id_edit_pwd, "abc123");
        fillChild(bind, form);
        form.findViewById(R.id.id_btn_reg).performClick();
        // The form is complete except for the code, so the first submit answers with
        // authenticode_alter.
        assertEquals(bind.getString(R.string.authenticode_alter), toast());
        type(form, R.id.id_edit_authenticode, smsCode(form, "13900000002"));
        form.findViewById(R.id.id_btn_reg).performClick();
        MainActivity main = host.waitFor(MainActivity.class, 6000);
        JSONObject user = UserSession.getUserInfo();
        // The new account takes its nickname from the QQ user, not from the child's part of the
        // form.
        assertEquals("13900000002 QQ用户", user.getString("phone") + " " + user.getString("nickName"));
        click(logOut(main), R.id.id_fa_qq);
        host.waitFor(MainActivity.class, 6000);
        // Logging in through QQ again reaches the main screen with the phone registered above,
        // without the bind screen.
        assertEquals("13900000002", UserSession.getUserInfo().getString("phone"));
    }
}
