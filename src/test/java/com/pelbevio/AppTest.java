package com.pelbevio;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.pelbevio.common.service.ChatMsgPushManager;
import com.pelbevio.common.util.HttpClient;
import com.pelbevio.common.util.PrefsHelper;
import com.pelbevio.common.util.manager.AppDatabaseHelper;
import com.pelbevio.common.widget.CustomUpgradeDialog;
import com.pelbevio.login.LoginActivity;
import com.pelbevio.login.MainActivity;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

import org.acra.ACRA;
import org.acra.ErrorReporter;
import org.acra.builder.ReportExecutor;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.transport.socket.nio.NioSocketConnector;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

import stub.AppHost;
import stub.Backend;
import stub.Stubs;

import static org.robolectric.Shadows.shadowOf;

/** Base of the tests: the stand-ins running on loopback, the app started fresh from its launcher as a user starts it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected AppHost host;
    protected Backend backend;
    /** The uncaught-exception handler the app's crash reporter installed, which the host keeps out (startStandIns). */
    protected Thread.UncaughtExceptionHandler appCrashHandler;

    @Before
    public void startStandIns() throws Exception {
        Stubs.start();
        // After an uncaught exception the app's crash reporter (ACRA) ends the app's process with System.exit: on a
        // device the app's process alone, here the JVM of every test. The host keeps the JVM's own handler instead.
        appCrashHandler = Thread.getDefaultUncaughtExceptionHandler();
        if (appCrashHandler instanceof ErrorReporter) {
            Field executor = ErrorReporter.class.getDeclaredField("reportExecutor");
            executor.setAccessible(true);
            Field before = ReportExecutor.class.getDeclaredField("defaultExceptionHandler");
            before.setAccessible(true);
            Thread.setDefaultUncaughtExceptionHandler((Thread.UncaughtExceptionHandler) before.get(executor.get(appCrashHandler)));
        }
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
     * The app's process ends with the test: its replies in flight come in first, while its screens are there (else
     * they would run in the next test's looper), the crash reporter it started (ACRA keeps it in statics) goes, and
     * its chat connection closes (and is not reconnected).
     */
    @After
    public void endProcess() throws Exception {
        Field instance = HttpClient.class.getDeclaredField("instance");
        instance.setAccessible(true);
        if (instance.get(null) != null) {
            Field client = HttpClient.class.getDeclaredField("client");
            client.setAccessible(true);
            Dispatcher calls = ((OkHttpClient) client.get(instance.get(null))).dispatcher();
            for (long end = System.currentTimeMillis() + 3000; calls.runningCallsCount() + calls.queuedCallsCount() > 0
                    && System.currentTimeMillis() < end; ) {
                host.run(20);
            }
            host.run(50);
        }
        for (String name : new String[]{"mApplication", "errorReporterSingleton", "configProxy"}) {
            Field f = ACRA.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        }
        Field connector = ChatMsgPushManager.class.getDeclaredField("mNioSocketConnector");
        connector.setAccessible(true);
        NioSocketConnector last = (NioSocketConnector) connector.get(null);
        for (IoSession session : last == null ? new IoSession[0] : last.getManagedSessions().values().toArray(new IoSession[0])) {
            if (session.getFilterChain().contains("reconnection")) session.getFilterChain().remove("reconnection");
            session.closeNow().awaitUninterruptibly(1000);
        }
        Thread.sleep(200); // the stand-ins see it go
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

    /** Pictures on the device, a JPEG a name, as MediaStore lists them to the photo picker; storage and camera allowed. */
    protected static void devicePhotos(String... names) throws Exception {
        Robolectric.setupContentProvider(MeTabTest.Pictures.class, MediaStore.AUTHORITY);
        for (String name : names) {
            File photo = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), name);
            photo.getParentFile().mkdirs();
            Bitmap bitmap = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.BLUE);
            try (FileOutputStream out = new FileOutputStream(photo)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATA, photo.getPath());
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
    }

    /** The backend's record of the seeded user (its current token, its points). */
    protected JSONObject seedUser(int id) throws Exception {
        JSONArray users = backend.seed.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            if (users.getJSONObject(i).getInt("userId") == id) return users.getJSONObject(i);
        }
        throw new AssertionError("no user " + id);
    }

    /** The first view of the type under root. */
    protected static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The first view under root that shows the text (a button, a row's label). */
    protected static View button(View root, String label) {
        if (root instanceof TextView && label.contentEquals(((TextView) root).getText())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = button(((ViewGroup) root).getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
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
