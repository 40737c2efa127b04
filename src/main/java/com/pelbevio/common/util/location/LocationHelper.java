/*
 * Sets up a location client and writes the first GPS or network fix into the app's global
 * preferences. getInstance must run before startLocating or getClient: it stops any earlier
 * client, builds a new one with fixed options and returns the shared instance. startLocating
 * registers a receiver and starts the client. The receiver saves coordinates and address parts,
 * then stops the client after its first callback, whatever the result.
 */
package com.pelbevio.common.util.location;

import android.content.Context;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.pelbevio.common.base.MyApplication;
import com.pelbevio.common.util.PrefsHelper;

public class LocationHelper {

    private LocationHelper() {

    }

    /**
     * Set on each getInstance call; saveLocation depends on it having been set first.
     */
    private static PrefsHelper prefs;

    private static LocationClient client = null;

    private static LocationHelper instance = new LocationHelper();

    public static LocationHelper getInstance(Context context) {
        prefs= ((MyApplication) context.getApplicationContext()).getGlobalCache();
        if (client != null) {
            client.stop();
        }
        client = new LocationClient(context);
        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        option.setCoorType("bd09ll");
        // Asks for a fix every 1000 ms, but the receiver stops the client after its first
        // callback, so each start gives one reading.
        option.setScanSpan(1000);
        option.setIsNeedAddress(true);
        option.setOpenGps(true);
        option.setLocationNotify(true);
        option.setIsNeedLocationDescribe(true);
        option.setIsNeedLocationPoiList(true);
        option.setIgnoreKillProcess(false);
        option.SetIgnoreCacheException(false);
        option.setEnableSimulateGps(false);
        client.setLocOption(option);
        return instance;
    }

    public static LocationClient getClient() {
        return client;
    }

    /**
     * 定位成功（GPS或网络定位）时保存位置信息，然后停止定位
     */
    static class LocationReceiver implements BDLocationListener {

        @Override
        public void onReceiveLocation(BDLocation location) {

            // Only GPS and network fix types are saved. Any other type saves nothing, but the
            // client is still stopped.
            int locationCode = location.getLocType();

            if (locationCode == BDLocation.TypeGpsLocation) {
                saveLocation(location);
            } else if (locationCode == BDLocation.TypeNetWorkLocation) {
                saveLocation(location);
            }
            client.stop();
        }

    }

    private static void saveLocation(BDLocation location) {
        // Coordinates are stored as strings because PrefsHelper.put rejects Double values and
        // returns false for them.
        prefs.put("longitudinal", "" + location.getLongitude());
        prefs.put("latitudinal", "" + location.getLatitude());
        prefs.put("province", location.getProvince());
        prefs.put("city", location.getCity());
        prefs.put("district", location.getDistrict());
    }

    public void startLocating() {
        // Every call registers another new receiver on the same client.
        client.registerLocationListener(new LocationReceiver());
        client.start();
    }
}
