/*
 * Tests the path from the launcher through splash, login and the main screen, driving each screen
 * through the host and checking the shown text, toasts and the user session. Several tests replace
 * host with a fresh AppHost after logging in, so a second launch sees what the first run left
 * behind: a stored user, a cleared session or a changed token. Some tests change the seeded
 * backend data, and the version change is put back in a finally block so the tests after it see
 * the plain version.
 */
package com.pelbevio;

import android.database.sqlite.SQLiteDatabase;
import android.support.v4.app.Fragment;

import com.pelbevio.common.util.ChatDbHelper;
import com.pelbevio.common.util.manager.AppDatabaseHelper;
import com.pelbevio.common.util.manager.UserSession;
import com.pelbevio.login.LoginActivity;
import com.pelbevio.login.MainActivity;
import com.pelbevio.login.SplashActivity;
import com.pelbevio.me.aboutme.MySettingActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Issue "Start the app and log in": each job from the launcher, through the real screens and the stand-ins. */
public class StartAndLoginTest extends AppTest {

    private MainActivity logIn() {
        // The profile test expects this phone number on the profile tab, so changing it means
        // changing that assertion too.
        return logIn("13800000001", "123456");
    }

    @Test
    public void startWithoutUserShowsSplashThenLogin() {
        host.launch();
        assertTrue(host.current() instanceof SplashActivity);
        host.waitFor(LoginActivity.class, 6000);
    }

    @Test
    public void loginShowsModulesCirclesAndProfile() {
        logIn();
        // 2500 ms gives the backend replies time to fill the modules and class circles before the
        // screen text is read.
        host.run(2500);
        String screen = host.screen();
        assertTrue(screen, screen.contains("班级圈") && screen.contains("考勤签到"));
        assertTrue(screen, screen.contains("阳光幼儿园大一班"));
        tab((MainActivity) host.current(), 2);
        host.run(300);
        screen = host.screen();
        assertTrue(screen, screen.contains("小米妈妈") && screen.contains("13800000001") && screen.contains("小米"));
    }

    @Test
    public void mainScreenStartsTheChatServiceWhichConnects() throws Exception {
        // Counting the connections before logging in keeps the check independent of connections
        // made by earlier tests.
        int before = stub.ChatServer.start().connections();
        logIn();
        host.run(1500);
        assertEquals(before + 1, stub.ChatServer.start().connections());
    }

    @Test
    public void wrongPasswordAndEmptyFieldsStayOnLogin() {
        LoginActivity login = host.launch().waitFor(LoginActivity.class, 6000);
        // With both fields empty, the user-name hint comes first; the password hint only appears
        // once a name is typed.
        click(login, R.id.id_btn_login);
        assertEquals(login.getString(R.string.loginUser_hint), toast());
        type(login, R.id.id_edit_userName, "13800000001");
        click(login, R.id.id_btn_login);
        assertEquals(login.getString(R.string.loginPwd_hint), toast());
        type(login, R.id.id_edit_pwd, "wrong");
        click(login, R.id.id_btn_login);
        host.run(1500);
        assertEquals("手机号或密码错误", toast());
        assertTrue(host.current() instanceof LoginActivity);
        // A rejected login must leave no session, or the next launch would skip the login screen.
        assertNull(UserSession.getUserInfo());
    }

    @Test
    public void startWithStoredUserGoesStraightToMain() {
        logIn();
        // A new host on the same application keeps the stored user, so the splash screen forwards
        // to MainActivity instead of LoginActivity.
        host = new stub.AppHost();
        host.launch();
        assertTrue(host.current() instanceof SplashActivity);
        host.waitFor(MainActivity.class, 6000);
    }

    @Test
    public void expiredSessionLogsOutToLogin() throws Exception {
        logIn();
        // The first seeded user's token no longer matches the one stored at login, so the relaunch
        // must drop the session.
        backend.seed.getJSONArray("users").getJSONObject(0).put("token", "signed-in-elsewhere");
        host = new stub.AppHost();
        host.launch().waitFor(LoginActivity.class, 8000);
        assertNull(UserSession.getUserInfo());
    }

    @Test
    public void newerVersionShowsUpgradeDialogAndCirclesAreCached() throws Exception {
        backend.seed.getJSONObject("version").put("versionName", "9.9");
        try {
            MainActivity main = logIn();
            host.run(3000);
            Fragment upgrade = main.getSupportFragmentManager().findFragmentByTag("CustomUpgradeDialog_tag");
            assertNotNull(upgrade);
            assertTrue(upgrade.isVisible());
        } finally {
            backend.seed.getJSONObject("version").put("versionName", "1.0");
        }
        SQLiteDatabase db = AppDatabaseHelper.getInstance().getReadableDatabase();
        // Circle 501 and its two members must be cached locally after login; the count of 2
        // follows the seeded data.
        assertNotNull(ChatDbHelper.queryCircleInfo(db, 501));
        JSONArray members = ChatDbHelper.queryCircleMembers(db, 501);
        assertEquals(2, members.length());
    }

    @Test
    public void backOnMainAsksToConfirmExit() {
        MainActivity main = logIn();
        main.onBackPressed();
        host.run(200);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(host.screen(), host.screen().contains("您确定要退出吗？"));
    }

    @Test
    public void logoutFromSettingsForgetsTheUser() {
        MainActivity main = logIn();
        tab(main, 2);
        host.run(300);
        main.findViewById(R.id.setting_layout).performClick();
        MySettingActivity settings = host.waitFor(MySettingActivity.class, 3000);
        click(settings, R.id.id_btn_logout);
        assertNull(UserSession.getUserInfo());
        host = new stub.AppHost();
        host.launch().waitFor(LoginActivity.class, 6000);
    }
}
