// Stand-in for the ShareSDK share / third-party sign-in SDK (cn.sharesdk), written from this app's calls; not the SDK's code.
package cn.sharesdk.sina.weibo;

import cn.sharesdk.framework.Platform;

import java.util.HashMap;

/** Weibo: profile keys idstr, screen_name, profile_image_url. */
public class SinaWeibo extends Platform {

    public static final String NAME = "SinaWeibo";

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    protected HashMap<String, Object> profile(String userId, String nickname, String headImageUrl) {
        HashMap<String, Object> profile = new HashMap<>();
        profile.put("idstr", userId);
        profile.put("screen_name", nickname);
        profile.put("profile_image_url", headImageUrl);
        return profile;
    }
}
