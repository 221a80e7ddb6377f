// Stand-in for AMap's search SDK (com.amap.api:search), whose servers can't be had here; its
// searches hand on to the platform's android.location.Geocoder. Geocoding: a reverse geocoding asks the
// Geocoder for the addresses around the point (getFromLocation) and answers the best one's names
// with the places within the radius; a geocoding asks it for the name (getFromLocationName). Each
// answer reaches the listener set when it arrives, on the main thread.
package com.amap.api.services.geocoder;

import android.content.Context;
import android.location.Address;

import com.amap.api.services.core.PlatformGeocoder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds the address at a point, or the places a name names.
 */
public class GeocodeSearch {

    /** The coordinates' type the callers name (the platform's own here). */
    public static final String AMAP = "autonavi";

    /** The most places a name is asked for. */
    private static final int NAMED = 10;

    public interface OnGeocodeSearchListener {
        void onRegeocodeSearched(RegeocodeResult result, int rCode);

        void onGeocodeSearched(GeocodeResult result, int rCode);
    }

    private final Context context;
    private volatile OnGeocodeSearchListener listener;

    public GeocodeSearch(Context context) {
        this.context = context.getApplicationContext();
    }

    public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
        this.listener = listener;
    }

    public void getFromLocationAsyn(final RegeocodeQuery query) {
        PlatformGeocoder.run(new PlatformGeocoder.Search<RegeocodeResult>() {
            @Override
            public RegeocodeResult ask() throws IOException {
                List<Address> found = PlatformGeocoder.around(context, query.point);
                return new RegeocodeResult(found.isEmpty() ? null
                        : new RegeocodeAddress(found.get(0), PlatformGeocoder.places(found, query.point, query.radius)));
            }

            @Override
            public void answer(RegeocodeResult found, int code) {
                if (listener != null) {
                    listener.onRegeocodeSearched(found, code);
                }
            }
        });
    }

    public void getFromLocationNameAsyn(final GeocodeQuery query) {
        PlatformGeocoder.run(new PlatformGeocoder.Search<GeocodeResult>() {
            @Override
            public GeocodeResult ask() throws IOException {
                List<GeocodeAddress> addresses = new ArrayList<>();
                for (Address address : PlatformGeocoder.named(context, query.locationName, query.city, NAMED)) {
                    addresses.add(new GeocodeAddress(address));
                }
                return new GeocodeResult(addresses);
            }

            @Override
            public void answer(GeocodeResult found, int code) {
                if (listener != null) {
                    listener.onGeocodeSearched(found, code);
                }
            }
        });
    }
}
