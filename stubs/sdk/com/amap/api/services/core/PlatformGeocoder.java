// Stand-in for AMap's search SDK (com.amap.api:search), whose servers can't be had here: the
// stand-in's own part, which asks the platform's android.location.Geocoder on a background thread
// (it may go to the network) and hands the answer to the listener on the main thread, as the
// callers touch their views there.
package com.amap.api.services.core;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The platform Geocoder's answers for the searches.
 */
public final class PlatformGeocoder {

    /** The code a listener is handed when the platform has no geocoder or it fails. */
    public static final int FAILED = -1;

    /** The most addresses asked of the Geocoder around a point. */
    private static final int AROUND = 20;

    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "amap-search");
        thread.setDaemon(true);
        return thread;
    });

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /** A search run by the worker, whose answer is handed on on the main thread. */
    public interface Search<T> {
        T ask() throws IOException;

        void answer(T found, int code);
    }

    private PlatformGeocoder() {
    }

    public static <T> void run(final Search<T> search) {
        WORKER.execute(() -> {
            T found = null;
            int code = AMapException.CODE_AMAP_SUCCESS;
            try {
                found = search.ask();
            } catch (IOException | RuntimeException e) {
                code = FAILED;
            }
            final T answer = found;
            final int rCode = code;
            MAIN.post(() -> search.answer(answer, rCode));
        });
    }

    /** The addresses the Geocoder finds around the point, nearest first (one with no point of its own lies at it). */
    public static List<Address> around(Context context, final LatLonPoint point) throws IOException {
        List<Address> found = geocoder(context).getFromLocation(point.getLatitude(), point.getLongitude(), AROUND);
        List<Address> sorted = found == null ? new ArrayList<Address>() : new ArrayList<>(found);
        Collections.sort(sorted, new Comparator<Address>() {
            @Override
            public int compare(Address a, Address b) {
                return Float.compare(metres(point, new PoiItem(a, point).getLatLonPoint()), metres(point, new PoiItem(b, point).getLatLonPoint()));
            }
        });
        return sorted;
    }

    /** The addresses the Geocoder finds by the name, within the city when one is given. */
    public static List<Address> named(Context context, String name, String city, int most) throws IOException {
        String asked = city != null && !city.isEmpty() && !name.startsWith(city) ? city + name : name;
        List<Address> found = geocoder(context).getFromLocationName(asked, Math.max(most, 1));
        List<Address> placed = new ArrayList<>();
        if (found != null) {
            for (Address address : found) {
                if (address.hasLatitude() && address.hasLongitude()) {
                    placed.add(address);
                }
            }
        }
        return placed;
    }

    /** The places of the addresses (found around the point) within the radius (metres) of it. */
    public static List<PoiItem> places(List<Address> addresses, LatLonPoint point, float radius) {
        List<PoiItem> places = new ArrayList<>();
        for (Address address : addresses) {
            PoiItem place = new PoiItem(address, point);
            if (metres(point, place.getLatLonPoint()) <= radius) {
                places.add(place);
            }
        }
        return places;
    }

    private static float metres(LatLonPoint from, LatLonPoint to) {
        float[] result = new float[1];
        Location.distanceBetween(from.getLatitude(), from.getLongitude(), to.getLatitude(), to.getLongitude(), result);
        return result[0];
    }

    private static Geocoder geocoder(Context context) throws IOException {
        if (!Geocoder.isPresent()) {
            throw new IOException("no geocoder on this device");
        }
        return new Geocoder(context);
    }
}
