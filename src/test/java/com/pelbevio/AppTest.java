package com.pelbevio;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;

import com.pelbevio.common.service.ChatMsgPushManager;
import com.pelbevio.common.util.HttpClient;
import com.pelbevio.common.util.PrefsHelper;
import com.pelbevio.common.util.manager.AppDatabaseHelper;
import com.pelbevio.common.widget.CustomUpgradeDialog;
import com.pelbevio.login.LoginActivity;
import com.pelbevio.login.MainActivity;

import org.apache.mina.core.service.IoService;
import org.apache.mina.core.session.IoSession;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;
import stub.AppHost;
import stub.Backend;
import stub.Stubs;

import static org.robolectric.Shadows.shadowOf;

/** Base of the tests: the stand-ins running on loopback, the app started fresh from its launcher as a user starts it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected AppHost host;
    protected Backend backend;

    @Before
    public void startStandIns() throws Exception {
        Stubs.start();
        backend = Backend.start();
        // A new process in Android; here the app's singletons of the last test go.
        for (Class<?> type : new Class<?>[]{PrefsHelper.class, HttpClient.class, AppDatabaseHelper.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        Field upgradeDialog = CustomUpgradeDialog.class.getDeclaredField("ourInstance");
        upgradeDialog.setAccessible(true);
        upgradeDialog.set(null, new CustomUpgradeDialog());
        Constructor<ChatMsgPushManager> newChat = ChatMsgPushManager.class.getDeclaredConstructor();
        newChat.setAccessible(true);
        Field chat = ChatMsgPushManager.class.getDeclaredField("ourInstance");
        chat.setAccessible(true);
        chat.set(null, newChat.newInstance());
        Field connected = ChatMsgPushManager.class.getDeclaredField("isConnected");
        connected.setAccessible(true);
        connected.set(null, false);
        host = new AppHost();
    }

    /**
     * The test's process ends before the next test starts: the replies it still waits for come to it (not to the
     * next test's app), and its chat connection closes without reconnecting.
     */
    @After
    public void endProcess() throws Exception {
        Field http = HttpClient.class.getDeclaredField("instance");
        http.setAccessible(true);
        if (http.get(null) != null) {
            Field client = HttpClient.class.getDeclaredField("client");
            client.setAccessible(true);
            Dispatcher calls = ((OkHttpClient) client.get(http.get(null))).dispatcher();
            for (long end = System.currentTimeMillis() + 5000; calls.runningCallsCount() > 0 && System.currentTimeMillis() < end; ) {
                Thread.sleep(20);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        Field connector = ChatMsgPushManager.class.getDeclaredField("mNioSocketConnector");
        connector.setAccessible(true);
        IoService lastConnector = (IoService) connector.get(null);
        for (IoSession session : lastConnector.getManagedSessions().values()) {
            session.getFilterChain().clear();
            session.closeNow().awaitUninterruptibly();
        }
        lastConnector.dispose();
    }

    /** Starts the app, logs in on the login screen and returns the main screen. */
    protected MainActivity logIn(String phone, String password) {
        LoginActivity login = host.launch().waitFor(LoginActivity.class, 6000);
        type(login, R.id.id_edit_userName, phone);
        type(login, R.id.id_edit_pwd, password);
        click(login, R.id.id_btn_login);
        return host.waitFor(MainActivity.class, 6000);
    }

    /** Taps a tab of the main screen's bottom navigation, as a user does. */
    protected static void tab(MainActivity main, int index) {
        ((ViewGroup) main.findViewById(R.id.bottom_navigation)).getChildAt(index).performClick();
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    protected static String toast() {
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }
}
