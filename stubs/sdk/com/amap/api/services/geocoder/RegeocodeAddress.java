// Stand-in for AMap's search SDK (com.amap.api:search), whose servers can't be had here; its
// searches hand on to the platform's android.location.Geocoder. The address at a point: the province,
// city, district and street (the township) of the Geocoder's best address there, and the places
// around the point, nearest first.
package com.amap.api.services.geocoder;

import android.location.Address;

import com.amap.api.services.core.PoiItem;

import java.util.List;

/**
 * The address a reverse geocoding found.
 */
public class RegeocodeAddress {

    private final Address address;
    private final List<PoiItem> pois;

    RegeocodeAddress(Address address, List<PoiItem> pois) {
        this.address = address;
        this.pois = pois;
    }

    public List<PoiItem> getPois() {
        return pois;
    }

    public String getProvince() {
        return text(address.getAdminArea());
    }

    public String getCity() {
        return text(address.getLocality());
    }

    public String getDistrict() {
        return text(address.getSubLocality());
    }

    public String getTownship() {
        return text(address.getThoroughfare());
    }

    private static String text(String value) {
        return value == null ? "" : value;
    }
}
