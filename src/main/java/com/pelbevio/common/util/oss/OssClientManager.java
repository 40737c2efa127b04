package com.pelbevio.common.util.oss;

import android.content.Context;
import android.text.TextUtils;

import com.a.a.a.a.b.a.b_2;
import com.a.a.a.a.b.a.f;
import com.a.a.a.a.c_2;
import com.a.a.a.a.d_2;
import com.pelbevio.common.util.manager.UserSession;

public class OssClientManager {
    public static String bucketName = UserSession.getOssBucketName();
    private static String endpoint = UserSession.getOssEndpoint();

    private static String accessId = UserSession.getOssAccessId();
    private static String accessKey = UserSession.getOssAccessKey();

    private static OssClientManager instance = new OssClientManager();


    private OssClientManager() {

    }

    private static c_2 ossClient;

    public static void initialize(Context context) {
        if (TextUtils.isEmpty(accessId) || TextUtils.isEmpty(accessKey)) return;
        b_2 credentialProvider = new f(accessId, accessKey);
        com.a.a.a.a.a_2 conf = new com.a.a.a.a.a_2();
        conf.c(15 * 1000);
        conf.b(15 * 1000);
        conf.a(5);
        conf.d(2);
        com.a.a.a.a.b.c.a();
        ossClient = new d_2(context, endpoint, credentialProvider, conf);
    }

    public static c_2 getOssClient() {
        return ossClient;
    }

}
