// Stand-in for the Baidu location SDK (com.baidu.location), written from this app's calls; not the SDK's code.
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Locates the device at a fixed place. start() delivers one GPS fix, on the main looper, to every
 * registered listener. The place comes from the system property
 * {@code stub.location=lat,lon,province,city,district} (default: Beijing, Dongcheng), the nearby
 * places from {@code stub.location.pois=name;name;...} (default: two places in the district).
 * Address parts and places are filled in only when the option asks for them.
 */
public class LocationClient {

    static final String DEFAULT_PLACE = "39.9151,116.4039,北京市,北京市,东城区";

    private final List<BDLocationListener> listeners = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private LocationClientOption option = new LocationClientOption();
    private boolean started;

    public LocationClient(Context context) {
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void registerLocationListener(BDLocationListener listener) {
        listeners.add(listener);
    }

    public void unRegisterLocationListener(BDLocationListener listener) {
        listeners.remove(listener);
    }

    public void start() {
        started = true;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!started) {
                    return;
                }
                BDLocation location = locate();
                for (BDLocationListener listener : new ArrayList<>(listeners)) {
                    listener.onReceiveLocation(location);
                }
            }
        });
    }

    public void stop() {
        started = false;
    }

    private BDLocation locate() {
        String[] place = System.getProperty("stub.location", DEFAULT_PLACE).split(",", -1);
        if (place.length < 5) {
            place = DEFAULT_PLACE.split(",");
        }
        BDLocation location = new BDLocation();
        location.setLocType(BDLocation.TypeGpsLocation);
        location.setLatitude(Double.parseDouble(place[0].trim()));
        location.setLongitude(Double.parseDouble(place[1].trim()));
        if (option.isNeedAddress) {
            location.setAddress("中国", place[2].trim(), place[3].trim(), place[4].trim());
        }
        if (option.isNeedLocationPoiList) {
            String district = place[4].trim();
            String pois = System.getProperty("stub.location.pois", district + "政府;" + district + "图书馆");
            List<Poi> poiList = new ArrayList<>();
            int rank = 0;
            for (String name : pois.split(";")) {
                if (!name.trim().isEmpty()) {
                    poiList.add(new Poi("poi" + (++rank), name.trim(), rank));
                }
            }
            location.setPoiList(poiList);
        }
        return location;
    }
}
