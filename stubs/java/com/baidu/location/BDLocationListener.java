// Stand-in for the Baidu location SDK (com.baidu.location), written from this app's calls; not the SDK's code.
package com.baidu.location;

/** Receives the fixes of a LocationClient. */
public interface BDLocationListener {
    void onReceiveLocation(BDLocation location);
}
