// Stand-in for the ShareSDK share / third-party sign-in SDK (cn.sharesdk), written from this app's calls; not the SDK's code.
package cn.sharesdk.framework;

import java.util.HashMap;

/** Told how a platform action (user profile, share) ended. */
public interface PlatformActionListener {
    void onComplete(Platform platform, int action, HashMap<String, Object> result);

    void onError(Platform platform, int action, Throwable throwable);

    void onCancel(Platform platform, int action);
}
