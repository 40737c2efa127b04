package stub;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.IInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's host for the start and the tests, in place of Android: Robolectric runs the application class
 * of the manifest; this class starts the manifest's launcher activity, lets the main looper and the app's
 * timers run, starts each activity the app starts (with results back to its caller) and each service (also one
 * the app binds to: it hands the service's own binder), destroys what the app finishes or stops, and prints what
 * is on screen. The host's part, no more.
 */
public final class AppHost {
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final List<Integer> requestCodes = new ArrayList<>();
    private final List<Intent> intents = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private String lastScreen = "";
    /** The last outside app's intent (camera, ...) the top activity started for a result, not yet answered. */
    private ShadowActivity.IntentForResult outside;

    public AppHost() {
        // Binding creates the service if it does not run yet (BIND_AUTO_CREATE) and hands over what its onBind gives.
        Application app = RuntimeEnvironment.getApplication();
        try {
            ServiceInfo[] declared = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services;
            for (ServiceInfo info : declared == null ? new ServiceInfo[0] : declared) {
                final Intent intent = new Intent().setComponent(new ComponentName(app, info.name));
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), new Binder() {
                    @Override
                    public IInterface queryLocalInterface(String descriptor) {
                        return service(intent).get().onBind(intent).queryLocalInterface(descriptor);
                    }
                });
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts the activity of the manifest's MAIN/LAUNCHER filter. */
    public AppHost launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        start(intent, -1);
        return this;
    }

    /** The activity on top, or null. */
    public Activity current() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** Turns the device: the top activity is made again from its saved state, as Android does. */
    public Activity rotate() {
        stack.get(stack.size() - 1).recreate();
        return current();
    }

    /** Runs the main looper, the app's timers and its network replies for the given time, following screens. */
    public AppHost run(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            step();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return this;
            }
            // The looper's clock goes on with the time: what the app posted with a delay comes due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        } while (System.currentTimeMillis() < end);
        step();
        return this;
    }

    /** Runs until the top activity is of the given class, or fails after the given time. */
    public <T extends Activity> T waitFor(Class<T> type, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!type.isInstance(current())) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("expected " + type.getSimpleName() + " but on screen:\n" + screen());
            }
            run(50);
        }
        return type.cast(current());
    }

    private void step() {
        shadowOf(Looper.getMainLooper()).idle();
        Activity top = current();
        ShadowActivity.IntentForResult next = top == null ? null : shadowOf(top).getNextStartedActivityForResult();
        if (next == null && top == null) {
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (intent != null) start(intent, -1);
        } else if (next != null) {
            if (next.intent.getComponent() == null && next.requestCode >= 0) outside = next;
            start(next.intent, next.requestCode);
        }
        startServices();
        for (int i = stack.size() - 1; i >= 0; i--) {
            Activity activity = stack.get(i).get();
            if (activity.isFinishing()) finish(i);
        }
        shadowOf(Looper.getMainLooper()).idle();
        String screen = screen();
        if (!screen.equals(lastScreen) && Boolean.getBoolean("stub.print")) {
            System.out.println(screen);
        }
        lastScreen = screen;
    }

    /** Creates and starts each service the app starts (once; a second start only delivers the command), and destroys each it stops. */
    private void startServices() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        for (Intent intent; (intent = app.getNextStartedService()) != null; ) {
            service(intent).withIntent(intent).startCommand(0, services.size());
        }
        for (Intent intent; (intent = app.getNextStoppedService()) != null; ) {
            ServiceController<? extends Service> controller = services.remove(intent.getComponent().getClassName());
            if (controller != null) controller.destroy();
        }
    }

    /** The running service the intent names, created first if need be. */
    private ServiceController<? extends Service> service(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = services.get(name);
        if (controller == null) {
            try {
                controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(name, controller);
        }
        return controller;
    }

    private void start(Intent intent, int requestCode) {
        if (intent.getComponent() == null) return; // an outside app's intent (installer, SMS, browser)
        Activity top = current();
        if (top != null) stack.get(stack.size() - 1).pause().stop();
        Class<? extends Activity> type;
        try {
            type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // The services the activity starts in onCreate run before its views bind to them.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).create();
        startServices();
        stack.add(controller.start().postCreate(null).resume().visible());
        requestCodes.add(requestCode);
        intents.add(intent);
    }

    private void finish(int index) {
        ActivityController<? extends Activity> controller = stack.remove(index);
        int requestCode = requestCodes.remove(index);
        Intent intent = intents.remove(index);
        Activity gone = controller.get();
        boolean wasTop = index == stack.size();
        controller.pause().stop().destroy();
        if (index > 0 && requestCode >= 0) {
            ShadowActivity finished = shadowOf(gone);
            shadowOf(stack.get(index - 1).get()).receiveResult(intent, finished.getResultCode(), finished.getResultIntent());
        }
        if (wasTop && !stack.isEmpty()) stack.get(stack.size() - 1).restart().resume();
    }

    /** The intent of the outside app (camera, ...) the app waits a result from, or null. */
    public Intent outsideRequest() {
        return outside == null ? null : outside.intent;
    }

    /** Gives the app the outside app's result, as Android does when that app finishes. */
    public void outsideResult(int resultCode, Intent data) {
        shadowOf(current()).receiveResult(outside.intent, resultCode, data);
        outside = null;
        step();
    }

    /** The top activity's name and the texts it shows, then the texts of a dialog that is showing. */
    public String screen() {
        Activity top = current();
        StringBuilder out = new StringBuilder();
        if (top == null) return "(no activity)";
        out.append("[").append(top.getClass().getSimpleName()).append("]");
        texts(top.getWindow().getDecorView(), out);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("\n  [dialog]");
            texts(dialog.getWindow().getDecorView(), out);
        }
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) out.append("\n  ").append(text.toString().trim());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) texts(group.getChildAt(i), out);
        }
    }
}
