// Stand-in for AMap's search SDK (com.amap.api:search), whose servers can't be had here; its
// searches hand on to the platform's android.location.Geocoder (PlatformGeocoder). The result code
// its listeners are handed on success.
package com.amap.api.services.core;

/**
 * The result codes of a search.
 */
public class AMapException extends Exception {

    /** The search was answered (its result may still hold no place). */
    public static final int CODE_AMAP_SUCCESS = 1000;
}
