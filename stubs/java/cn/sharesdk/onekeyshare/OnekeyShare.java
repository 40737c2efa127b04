// Stand-in for the ShareSDK share / third-party sign-in SDK (cn.sharesdk), written from this app's calls; not the SDK's code.
package cn.sharesdk.onekeyshare;

import android.content.Context;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;

import java.util.HashMap;

/**
 * Shares a title, text, links and an image to one platform: the one set with setPlatform, or else
 * the one named by the system property {@code stub.share.platform} (default Wechat, standing for
 * the user's choice in the share menu). The callback is told onComplete.
 */
public class OnekeyShare {

    private final HashMap<String, Object> params = new HashMap<>();
    private String platformName;
    private PlatformActionListener callback;
    private ShareContentCustomizeCallback customizeCallback;

    public void disableSSOWhenAuthorize() {
    }

    public void setPlatform(String platformName) {
        this.platformName = platformName;
    }

    public void setCallback(PlatformActionListener callback) {
        this.callback = callback;
    }

    public void setShareContentCustomizeCallback(ShareContentCustomizeCallback callback) {
        this.customizeCallback = callback;
    }

    public void setTitle(String title) {
        params.put("title", title);
    }

    public void setTitleUrl(String titleUrl) {
        params.put("titleUrl", titleUrl);
    }

    public void setText(String text) {
        params.put("text", text);
    }

    public void setImageUrl(String imageUrl) {
        params.put("imageUrl", imageUrl);
    }

    public void setUrl(String url) {
        params.put("url", url);
    }

    public void setComment(String comment) {
        params.put("comment", comment);
    }

    public void setSite(String site) {
        params.put("site", site);
    }

    public void setSiteUrl(String siteUrl) {
        params.put("siteUrl", siteUrl);
    }

    public void show(Context context) {
        String name = platformName != null ? platformName : System.getProperty("stub.share.platform", "Wechat");
        Platform platform = ShareSDK.getPlatform(context, name);
        if (platform == null) {
            return;
        }
        Platform.ShareParams shareParams = new Platform.ShareParams(params);
        if (customizeCallback != null) {
            customizeCallback.onShare(platform, shareParams);
        }
        platform.share(shareParams, callback);
    }
}
