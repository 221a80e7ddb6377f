// Stand-in for AMap's search SDK (com.amap.api:search), whose servers can't be had here; its
// searches hand on to the platform's android.location.Geocoder. A geocoding's answer: the places the
// name names.
package com.amap.api.services.geocoder;

import java.util.List;

/**
 * The answer to a {@link GeocodeQuery}.
 */
public class GeocodeResult {

    private final List<GeocodeAddress> addresses;

    GeocodeResult(List<GeocodeAddress> addresses) {
        this.addresses = addresses;
    }

    public List<GeocodeAddress> getGeocodeAddressList() {
        return addresses;
    }
}
