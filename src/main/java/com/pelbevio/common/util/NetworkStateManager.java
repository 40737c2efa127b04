/*
 * Reports whether the device has a usable network, through static methods that share one
 * ConnectivityManager. init(Context) on the lazily created singleton must run first, because the
 * static queries use connectivityManager without checking it. Each query refreshes the cached
 * networkInfo.
 */
package com.pelbevio.common.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 负责检测当前手机的网络状态
 */
public class NetworkStateManager {

    private static NetworkStateManager instance = null;
    private static ConnectivityManager connectivityManager;
    private static NetworkInfo networkInfo;

    private NetworkStateManager(){
    }

    public static NetworkStateManager getInstance(){
        if(instance == null){
            instance = new NetworkStateManager();
        }
        return instance;
    }

    public static boolean isNetworkAvailable(){
        networkInfo = connectivityManager.getActiveNetworkInfo(); //获取当前手机上激活的网络
        // The network must be present, connected and available for this to return true.
        if(networkInfo != null && networkInfo.isConnected() && networkInfo.isAvailable()){ //手机连接到网络
            return true;
        }
        return false;
    }

    public static NetworkInfo fetchActiveNetworkInfo(){
        networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo;
    }

    public void init(Context context){
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        networkInfo = connectivityManager.getActiveNetworkInfo();
    }
}
