// Stand-in for AMap's search SDK (com.amap.api:search), whose servers can't be had here; its
// searches hand on to the platform's android.location.Geocoder. A reverse geocoding's question: the
// places within the radius (metres) of the point. The coordinates' type is the platform's own.
package com.amap.api.services.geocoder;

import com.amap.api.services.core.LatLonPoint;

/**
 * Asks for the places around a point.
 */
public class RegeocodeQuery {

    final LatLonPoint point;
    final float radius;

    /**
     * The latLonType argument is dropped and the point is used as given, unlike AMap's query,
     * which reads the point as GPS or AMap coordinates by this type.
     */
    public RegeocodeQuery(LatLonPoint point, float radius, String latLonType) {
        this.point = point;
        this.radius = radius;
    }
}
