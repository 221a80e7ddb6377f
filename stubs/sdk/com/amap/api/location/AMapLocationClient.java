// Stand-in for the AMap location SDK's client (com.amap.api.location.AMapLocationClient): the real
// one (com.amap.api:location, still on the class path for AMapLocation and the option) needs the
// cell and Wi-Fi scan and AMap's network, and can't deliver a fix here. This one hands on the
// device's own fix: the platform LocationManager's (its last known fix, then its updates) goes to
// the listener as an AMapLocation, with the address parts the platform Geocoder finds for it.
package com.amap.api.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

public class AMapLocationClient {

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AMapLocationClientOption option = new AMapLocationClientOption();
    private AMapLocationListener listener;
    private boolean started;

    private final LocationListener updates = new LocationListener() {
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
    }

    public void setLocationOption(AMapLocationClientOption option) {
        this.option = option;
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    /** Hands on the device's last known fix at once, else its next one; a denied permission is error 12. */
    public void startLocation() {
        stopLocation();
        started = true;
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            Location last = null;
            for (String provider : manager.getProviders(true)) {
                Location known = manager.getLastKnownLocation(provider);
                if (known != null && (last == null || known.getTime() > last.getTime())) {
                    last = known;
                }
                manager.requestLocationUpdates(provider, Math.max(option.getInterval(), 1000L), 0f, updates, Looper.getMainLooper());
            }
            if (last != null) {
                final Location fix = last;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        deliver(fix);
                    }
                });
            }
        } catch (SecurityException e) {
            AMapLocation denied = new AMapLocation("");
            denied.setErrorCode(12);
            denied.setErrorInfo("缺少定位权限");
            send(denied);
        }
    }

    public void stopLocation() {
        started = false;
        handler.removeCallbacksAndMessages(null);
        ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(updates);
    }

    public void onDestroy() {
        stopLocation();
        listener = null;
    }

    private void deliver(Location location) {
        if (!started) {
            return;
        }
        AMapLocation fix = new AMapLocation(location);
        fix.setErrorCode(0);
        if (option.isNeedAddress() && Geocoder.isPresent()) {
            try {
                List<Address> found = new Geocoder(context).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                if (found != null && !found.isEmpty()) {
                    Address address = found.get(0);
                    fix.setCountry(address.getCountryName());
                    fix.setProvince(address.getAdminArea());
                    fix.setCity(address.getLocality());
                    fix.setDistrict(address.getSubLocality());
                    fix.setStreet(address.getThoroughfare());
                    fix.setPoiName(address.getFeatureName());
                    fix.setAddress(address.getAddressLine(0));
                }
            } catch (java.io.IOException e) {
                // no address for the fix: the fix goes on without one, as the SDK's does
            }
        }
        if (option.isOnceLocation()) {
            stopLocation();
        }
        send(fix);
    }

    private void send(AMapLocation location) {
        if (listener != null) {
            listener.onLocationChanged(location);
        }
    }
}
