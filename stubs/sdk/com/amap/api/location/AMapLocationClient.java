// Stand-in for the AMap location SDK (com.amap.api:location): the location client. It hands its
// listener the platform's fix: the last known fix of the GPS or network provider when started,
// then each new one the LocationManager reports (once only with setOnceLocation), on the main
// thread, as the real client answers after it starts, with the place names the platform's Geocoder
// finds for the fix. With no provider on and no fix known it hands on a failure (error code 12).
package com.amap.api.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * Locates the device through the platform's LocationManager.
 */
public class AMapLocationClient {

    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    private final Context context;
    private final LocationManager manager;
    private AMapLocationListener listener;
    private AMapLocationClientOption option = new AMapLocationClientOption();
    private boolean started;

    private final LocationListener platform = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            deliver(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public AMapLocationClient(Context context) {
        this.context = context.getApplicationContext();
        manager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option;
    }

    @SuppressWarnings("MissingPermission")
    public void startLocation() {
        started = true;
        Location last = null;
        boolean enabled = false;
        for (String provider : PROVIDERS) {
            if (manager.isProviderEnabled(provider)) {
                enabled = true;
                Location known = manager.getLastKnownLocation(provider);
                if (known != null && (last == null || known.getTime() > last.getTime())) {
                    last = known;
                }
                if (!option.isOnceLocation() || last == null) {
                    manager.requestLocationUpdates(provider, option.getInterval(), 0, platform, Looper.getMainLooper());
                }
            }
        }
        final Location known = last;
        final boolean none = !enabled;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (known != null) {
                    deliver(known);
                } else if (none && started && listener != null) {
                    AMapLocation failure = new AMapLocation(LocationManager.GPS_PROVIDER);
                    failure.setErrorCode(AMapLocation.ERROR_CODE_FAILURE_LOCATION);
                    failure.setErrorInfo("没有可用的定位");
                    listener.onLocationChanged(failure);
                }
            }
        });
    }

    public void stopLocation() {
        started = false;
        manager.removeUpdates(platform);
    }

    public void onDestroy() {
        stopLocation();
        listener = null;
    }

    private void deliver(Location location) {
        if (!started || listener == null) {
            return;
        }
        if (option.isOnceLocation()) {
            stopLocation();
        }
        listener.onLocationChanged(named(new AMapLocation(location)));
    }

    /** The fix with the names of the first place the platform's Geocoder finds there, if any. */
    private AMapLocation named(AMapLocation fix) {
        try {
            java.util.List<android.location.Address> found = android.location.Geocoder.isPresent()
                    ? new android.location.Geocoder(context).getFromLocation(fix.getLatitude(), fix.getLongitude(), 1) : null;
            if (found != null && !found.isEmpty()) {
                android.location.Address place = found.get(0);
                fix.setCountry(place.getCountryName());
                fix.setProvince(place.getAdminArea());
                fix.setCity(place.getLocality());
                fix.setDistrict(place.getSubLocality());
                fix.setStreet(place.getThoroughfare());
                fix.setPoiName(place.getFeatureName());
                fix.setAddress(place.getAddressLine(0));
            }
        } catch (java.io.IOException e) {
            // no name for the place: the fix goes on without one
        }
        return fix;
    }
}
