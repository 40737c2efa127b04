// Stand-in for the ShareSDK share / third-party sign-in SDK (cn.sharesdk), written from this app's calls; not the SDK's code.
package cn.sharesdk.tencent.qq;

import cn.sharesdk.framework.Platform;

import java.util.HashMap;

/** QQ: profile keys nickname, figureurl, figureurl_qq_2; the user id is in getDb(). */
public class QQ extends Platform {

    public static final String NAME = "QQ";

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    protected HashMap<String, Object> profile(String userId, String nickname, String headImageUrl) {
        HashMap<String, Object> profile = new HashMap<>();
        profile.put("nickname", nickname);
        profile.put("figureurl", headImageUrl);
        profile.put("figureurl_qq_2", headImageUrl);
        return profile;
    }
}
