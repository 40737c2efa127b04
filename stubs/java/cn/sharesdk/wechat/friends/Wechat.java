// Stand-in for the ShareSDK share / third-party sign-in SDK (cn.sharesdk), written from this app's calls; not the SDK's code.
package cn.sharesdk.wechat.friends;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.wechat.utils.WechatClientNotExistException;

import java.util.HashMap;

/** WeChat: profile keys openid, unionid, nickname, headimgurl; without an account the app is "not installed". */
public class Wechat extends Platform {

    public static final String NAME = "Wechat";

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    protected HashMap<String, Object> profile(String userId, String nickname, String headImageUrl) {
        HashMap<String, Object> profile = new HashMap<>();
        profile.put("openid", userId);
        profile.put("unionid", userId);
        profile.put("nickname", nickname);
        profile.put("headimgurl", headImageUrl);
        return profile;
    }

    @Override
    protected Throwable signInError() {
        return new WechatClientNotExistException();
    }
}
