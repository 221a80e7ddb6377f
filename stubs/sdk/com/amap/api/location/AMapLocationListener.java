// Stand-in for the AMap location SDK (com.amap.api:location): the listener the client hands each
// fix to. The real SDK's client can't deliver a fix under Robolectric (its GPS path uses the
// GpsStatus calls Robolectric refuses, its network path needs AMap's servers), so
// AMapLocationClient hands on the platform's fix instead.
package com.amap.api.location;

/**
 * Hears each fix (or failure) of an {@link AMapLocationClient}.
 */
public interface AMapLocationListener {

    void onLocationChanged(AMapLocation location);
}
