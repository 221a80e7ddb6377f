// Stand-in for AMap's search SDK (com.amap.api:search), whose servers can't be had here; its
// searches hand on to the platform's android.location.Geocoder. A reverse geocoding's answer: the
// address found at the point, or none when the Geocoder finds none there.
package com.amap.api.services.geocoder;

/**
 * The answer to a {@link RegeocodeQuery}.
 */
public class RegeocodeResult {

    private final RegeocodeAddress address;

    RegeocodeResult(RegeocodeAddress address) {
        this.address = address;
    }

    public RegeocodeAddress getRegeocodeAddress() {
        return address;
    }
}
