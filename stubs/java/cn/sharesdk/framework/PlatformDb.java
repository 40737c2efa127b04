// Stand-in for the ShareSDK share / third-party sign-in SDK (cn.sharesdk), written from this app's calls; not the SDK's code.
package cn.sharesdk.framework;

/** The signed-in account of a platform. */
public class PlatformDb {

    private String userId;

    public String getUserId() {
        return userId;
    }

    void setUserId(String userId) {
        this.userId = userId;
    }
}
