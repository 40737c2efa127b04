/*
 * Builds a shared object-storage client from the endpoint, bucket and credentials held by
 * UserSession. These static fields are read once, when the class is first loaded, so
 * loadThirdParams must already have run by then. Otherwise the fields stay null and initialize
 * returns without a client. getOssClient returns null until initialize succeeds.
 */
package com.pelbevio.common.util.oss;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.sdk.android.oss.common.auth.OSSCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSPlainTextAKSKCredentialProvider;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.pelbevio.common.util.manager.UserSession;

public class OssClientManager {
    public static String bucketName = UserSession.getOssBucketName();
    private static String endpoint = UserSession.getOssEndpoint();

    private static String accessId = UserSession.getOssAccessId();
    private static String accessKey = UserSession.getOssAccessKey();

    private static OssClientManager instance = new OssClientManager();


    private OssClientManager() {

    }

    private static OSS ossClient;

    public static void initialize(Context context) {
        // With a missing credential no client is built, and getOssClient keeps returning its
        // previous value.
        if (TextUtils.isEmpty(accessId) || TextUtils.isEmpty(accessKey)) return;
        OSSCredentialProvider credentialProvider = new OSSPlainTextAKSKCredentialProvider(accessId, accessKey);
        com.alibaba.sdk.android.oss.ClientConfiguration conf = new com.alibaba.sdk.android.oss.ClientConfiguration();
        // Sets 15-second connection and socket timeouts, at most five requests at once and two
        // retries for each failed request.
        conf.setConnectionTimeout(15 * 1000);
        conf.setSocketTimeout(15 * 1000);
        conf.setMaxConcurrentRequest(5);
        conf.setMaxErrorRetry(2);
        com.alibaba.sdk.android.oss.common.OSSLog.enableLog();
        ossClient = new OSSClient(context, endpoint, credentialProvider, conf);
    }

    public static OSS getOssClient() {
        return ossClient;
    }

}
