/*
 * Sets up app-wide services once per process, in the order written in onCreate. Preferences come
 * first, since initDeviceId reads them while package info loads; then the network session, the
 * chat and city databases, location, network state and finally the ACRA crash reporter. The
 * version name and code and a device id are kept in static fields. The id is stored under the IMEI
 * preference key, so the same value is reused on later launches. BaseFragment reads the
 * preferences through getGlobalCache.
 */
package com.pelbevio.common.base;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import com.pelbevio.R;
import com.pelbevio.common.citypicker.db.DbManager;
import com.pelbevio.common.service.ChatClientService;
import com.pelbevio.common.media.CacheDirs;
import com.pelbevio.common.util.NetworkStateManager;
import com.pelbevio.common.util.PrefsHelper;
import com.pelbevio.common.util.acra.MySenderFactory;
import com.pelbevio.common.util.location.LocationHelper;
import com.pelbevio.common.util.manager.AppDatabaseHelper;
import com.pelbevio.common.util.manager.UserSession;

import java.util.Random;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;
import org.acra.sender.HttpSender;

/**
 * ACRA shows a toast with crash_toast_text and hands each crash report to the app's own sender
 * (MySenderFactory), which posts it to the backend's errMsg path.
 */
@ReportsCrashes(
        formUri = "https://reports.example/user/errMsg.jspx",
        httpMethod = HttpSender.Method.POST,
        mode = ReportingInteractionMode.TOAST,
        reportType = HttpSender.Type.JSON,
        resToastText = R.string.crash_toast_text,
        reportSenderFactoryClasses = {MySenderFactory.class}
)
public class MyApplication extends Application {

    public static String appVersionName;
    public static int appVersionCode;

    public static String deviceId;
    public static int imeiLength = 32;
    // Used whenever no stored or generated id is available.
    public static String defaultDeviceId = "12345678901234512345678901234567";

    private PrefsHelper globalCache;

    // Falls back to defaultDeviceId while deviceId is null or empty, e.g. before onCreate has run.
    public static String getImei() {
        return !TextUtils.isEmpty(deviceId) ? deviceId : defaultDeviceId;
    }

    // Brand and model prefix, padded with random digits up to imeiLength
    private static String generateImei() {
        int i = 0;
        char[] keys = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9'};
        Random rand = new Random();
        StringBuffer sb = new StringBuffer((Build.BRAND + "_" + Build.MODEL + "_").trim());
        // Digits needed to reach imeiLength: a 12-char prefix leaves 20. If the prefix is already
        // longer, len is negative, no digits are added and the substring below cuts it to 32.
        int len = imeiLength - sb.length();
        while (i < len) {
            // nextInt(36) gives 0 to 35, and only 0 to 9 index keys. Other draws are skipped, and
            // the loop repeats until len digits are added.
            int key = Math.abs(rand.nextInt(36));
            if (key >= 0 && key < keys.length) {
                sb.append(keys[key]);
                i++;
            }
        }
        if (sb.length() > imeiLength) {
            return sb.substring(0, imeiLength);
        }
        return sb.toString();
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must precede loadPackageInfo, whose initDeviceId needs globalCache.
        initGlobalCache();
        loadPackageInfo();
        initNetwork();
        initChatDb();
        initStatistics();
        initPush();
        initCityDb();
        initCrashReporter();
    }

    protected void loadPackageInfo() {
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
            if (packageInfo != null) {
                appVersionName = packageInfo.versionName;
                appVersionCode = packageInfo.versionCode;
            }

            // Runs only if the package lookup succeeds; otherwise deviceId stays null and
            // getImei returns the default.
            initDeviceId();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    public void initDeviceId() {
        if (globalCache != null) {
            // A stored id wins. A new one is generated and stored only when none exists, and it is
            // kept only if the write reports success.
            String imei = globalCache.getString("IMEI");
            if (!TextUtils.isEmpty(imei)) {
                deviceId = imei;
            } else {
                String gimei = generateImei();
                boolean result = globalCache.put("IMEI", gimei);
                if (result) {
                    deviceId = gimei;
                } else {
                    deviceId = defaultDeviceId;
                }
            }
        } else {
            deviceId = defaultDeviceId;
        }
    }

    public PrefsHelper getGlobalCache() {
        return globalCache;
    }

    protected void initGlobalCache() {
        globalCache = PrefsHelper.getInstance(this, "pelbevio_global");
    }

    protected void initChatDb() {
        // 本地数据库写在这里
        AppDatabaseHelper.initialize(this, "chat_db.db3", ChatClientService.getSqls());
    }

    private void initCrashReporter() {
        CacheDirs.loadSettings(this);
        // Crash reporting starts last, after the CacheDirs settings are loaded.
        ACRA.init(this);
    }

    protected void initCityDb() {
        DbManager helper = new DbManager(this);

        helper.initDatabase();
    }

    protected void initNetwork() {
        UserSession.init(this);
    }

    protected void initPush() {
        NetworkStateManager.getInstance().init(this);
    }

    protected void initStatistics() {
        LocationHelper.getInstance(this).startLocating();
    }
}
