// Stand-in for AMap's search SDK (com.amap.api:search), whose servers can't be had here; its
// searches hand on to the platform's android.location.Geocoder. A geocoding's question: a place's name,
// in the city when one is given.
package com.amap.api.services.geocoder;

/**
 * Asks for the places a name names.
 */
public class GeocodeQuery {

    final String locationName;
    final String city;

    public GeocodeQuery(String locationName, String city) {
        this.locationName = locationName;
        this.city = city;
    }
}
