// Stand-in for the ShareSDK share / third-party sign-in SDK (cn.sharesdk), written from this app's calls; not the SDK's code.
package cn.sharesdk.framework;

import android.content.Context;

import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import java.util.HashMap;
import java.util.Map;

/** Entry point: hands out one Platform object per name, which keeps its signed-in account. */
public class ShareSDK {

    private static final Map<String, Platform> platforms = new HashMap<>();

    public static void initSDK(Context context) {
        initSDK(context, true);
    }

    public static void initSDK(Context context, boolean enableStatistics) {
    }

    public static void stopSDK(Context context) {
    }

    /** Forgets every platform's account. */
    public static synchronized void deleteCache() {
        platforms.clear();
    }

    public static void removeCookieOnAuthorize(boolean remove) {
    }

    /** The platform named (Wechat.NAME, QQ.NAME, SinaWeibo.NAME), or null for another name. */
    public static synchronized Platform getPlatform(Context context, String name) {
        Platform platform = platforms.get(name);
        if (platform == null) {
            if (Wechat.NAME.equals(name)) {
                platform = new Wechat();
            } else if (QQ.NAME.equals(name)) {
                platform = new QQ();
            } else if (SinaWeibo.NAME.equals(name)) {
                platform = new SinaWeibo();
            } else {
                return null;
            }
            platforms.put(name, platform);
        }
        return platform;
    }
}
