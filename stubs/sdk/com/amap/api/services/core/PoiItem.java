// Stand-in for AMap's search SDK (com.amap.api:search), whose servers can't be had here; its
// searches hand on to the platform's android.location.Geocoder. A place found: one of the
// Geocoder's addresses, named by its feature (else its address line), its street address as the
// snippet, with its province, city, district, phone and postal code.
package com.amap.api.services.core;

import android.location.Address;

/**
 * A place a search found, made from the platform Geocoder's address.
 */
public class PoiItem {

    private final Address address;
    private final LatLonPoint point;

    /** The address's place, at the address's own point when it has one, else at the point given. */
    public PoiItem(Address address, LatLonPoint point) {
        this.address = address;
        this.point = address.hasLatitude() && address.hasLongitude()
                ? new LatLonPoint(address.getLatitude(), address.getLongitude()) : point;
    }

    public LatLonPoint getLatLonPoint() {
        return point;
    }

    /** The place's name: the address's feature, else its first address line. */
    public String getTitle() {
        return address.getFeatureName() != null ? address.getFeatureName() : text(address.getAddressLine(0));
    }

    /** The street address: the street and number, else (for a named feature) the first address line. */
    public String getSnippet() {
        if (address.getThoroughfare() != null) {
            return address.getThoroughfare() + text(address.getSubThoroughfare());
        }
        return address.getFeatureName() != null ? text(address.getAddressLine(0)) : "";
    }

    public String getProvinceName() {
        return text(address.getAdminArea());
    }

    public String getCityName() {
        return text(address.getLocality());
    }

    public String getAdName() {
        return text(address.getSubLocality());
    }

    public String getTel() {
        return address.getPhone();
    }

    public String getPostcode() {
        return address.getPostalCode();
    }

    /** The platform names no place id. */
    public String getPoiId() {
        return null;
    }

    private static String text(String value) {
        return value == null ? "" : value;
    }
}
