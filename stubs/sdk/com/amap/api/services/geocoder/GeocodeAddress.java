// Stand-in for AMap's search SDK (com.amap.api:search), whose servers can't be had here; its
// searches hand on to the platform's android.location.Geocoder. A place a name names: the Geocoder's
// address and its point. The platform names no administrative code, match level or neighbourhood.
package com.amap.api.services.geocoder;

import android.location.Address;

import com.amap.api.services.core.LatLonPoint;

/**
 * One place a geocoding found.
 */
public class GeocodeAddress {

    private final Address address;

    GeocodeAddress(Address address) {
        this.address = address;
    }

    public String getAdcode() {
        return "";
    }

    public String getBuilding() {
        return address.getPremises();
    }

    public String getLevel() {
        return "";
    }

    public String getNeighborhood() {
        return "";
    }

    public String getTownship() {
        return address.getThoroughfare();
    }

    public LatLonPoint getLatLonPoint() {
        return new LatLonPoint(address.getLatitude(), address.getLongitude());
    }
}
