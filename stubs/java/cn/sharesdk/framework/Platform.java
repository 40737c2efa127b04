// Stand-in for the ShareSDK share / third-party sign-in SDK (cn.sharesdk), written from this app's calls; not the SDK's code.
package cn.sharesdk.framework;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * A share / sign-in platform. showUser signs in with the account set in the system property
 * {@code stub.share.user.<name>} = "id,nickname[,head image url]" and reports the profile to the
 * listener (onComplete); the value "cancel" reports onCancel, and no value reports onError (as
 * when the platform's app is missing). Listeners are called on the main looper.
 */
public abstract class Platform {

    public static final int ACTION_USER_INFOR = 8;
    public static final int ACTION_SHARE = 9;

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /** What was shared to any platform (its name under "platform"), the latest last. */
    public static final List<HashMap<String, Object>> SHARED = new ArrayList<>();

    private final PlatformDb db = new PlatformDb();
    private PlatformActionListener listener;
    private boolean valid;

    public abstract String getName();

    /** The profile map this platform answers for a signed-in account. */
    protected abstract HashMap<String, Object> profile(String userId, String nickname, String headImageUrl);

    /** The error reported when no account is set. */
    protected Throwable signInError() {
        return new Exception(getName() + " sign-in is not available (no stub.share.user." + getName() + ")");
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    public PlatformDb getDb() {
        return db;
    }

    /** Whether an account is signed in. */
    public boolean isValid() {
        return valid;
    }

    public void removeAccount() {
        valid = false;
        db.setUserId(null);
    }

    /** Signs in (see the class comment) and reports the user's profile. */
    public void showUser(String account) {
        final PlatformActionListener target = listener;
        String setting = System.getProperty("stub.share.user." + getName());
        if (setting == null || setting.trim().isEmpty()) {
            final Throwable error = signInError();
            post(new Runnable() {
                @Override
                public void run() {
                    if (target != null) {
                        target.onError(Platform.this, ACTION_USER_INFOR, error);
                    }
                }
            });
            return;
        }
        if ("cancel".equals(setting.trim())) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (target != null) {
                        target.onCancel(Platform.this, ACTION_USER_INFOR);
                    }
                }
            });
            return;
        }
        String[] parts = setting.split(",", 3);
        String userId = parts[0].trim();
        String nickname = parts.length > 1 ? parts[1].trim() : userId;
        String headImageUrl = parts.length > 2 ? parts[2].trim() : "";
        db.setUserId(userId);
        valid = true;
        final HashMap<String, Object> result = profile(userId, nickname, headImageUrl);
        post(new Runnable() {
            @Override
            public void run() {
                if (target != null) {
                    target.onComplete(Platform.this, ACTION_USER_INFOR, result);
                }
            }
        });
    }

    static void post(Runnable runnable) {
        MAIN.post(runnable);
    }

    /** What is shared: title, text, links, image. */
    public static class ShareParams {
        private final HashMap<String, Object> values;

        public ShareParams(HashMap<String, Object> values) {
            this.values = new HashMap<>(values);
        }

        public void setText(String text) {
            values.put("text", text);
        }

        public void setUrl(String url) {
            values.put("url", url);
        }

        public HashMap<String, Object> toMap() {
            return new HashMap<>(values);
        }
    }

    /** Shares the params; the stand-in reports success to the listener given. */
    public void share(final ShareParams params, final PlatformActionListener callback) {
        HashMap<String, Object> shared = params.toMap();
        shared.put("platform", getName());
        SHARED.add(shared);
        post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onComplete(Platform.this, ACTION_SHARE, params.toMap());
                }
            }
        });
    }
}
