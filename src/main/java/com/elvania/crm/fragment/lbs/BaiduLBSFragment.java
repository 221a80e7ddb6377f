/*
 * Lets the user pick a place near their position using only the platform's LocationManager and
 * Geocoder. locate takes the most accurate cached fix and hands it to GeocodeTask, which turns it
 * into nearby addresses off the main thread. showData then fills points and the list adapter in
 * the same order. A confirm or a row tap sends the matching PointInfo back through choose. The
 * host activity's locate button calls onClick, because the fragment registers itself with an
 * LBSMainActivity host in onCreateView and unregisters in onDestroy.
 */
package com.elvania.crm.fragment.lbs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.elvania.crm.activity.lbs.LBSMainActivity;
import com.elvania.crm.data.model.PointInfo;
import com.elvania.crm.fragment.CommonFragment;
import com.elvania.saas.crm.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the Baidu map screen: the Baidu map and location SDK can't be had, so the place is
 * found with the platform's own location service and geocoder. Like the AMap screen it lists the
 * places around the current fix and hands the chosen one back as a PointInfo under the "location"
 * extra with RESULT_OK.
 */
public class BaiduLBSFragment extends CommonFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * The host is kept as an Activity because choose needs setResult and finish, and the listener
     * registration needs the LBSMainActivity type.
     */
    private Activity mContext;
    private ListView listView;
    /**
     * Index i of points is the item shown in row i of adapter. showData keeps the two in step.
     */
    private final List<PointInfo> points = new ArrayList<PointInfo>();
    private ArrayAdapter<String> adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        setTvLeft(0, R.mipmap.common_back);
        setTvRightNextText(R.string.approval_sure);
        getTopbarTitle().setText(R.string.dynamic_location);
        mContext = getActivity();
        if (mContext instanceof LBSMainActivity) {
            ((LBSMainActivity) mContext).registerOnClickListeners(this);
        }
        listView = (ListView) v.findViewById(R.id.mapview_list);
        // The adapter holds only the label text. The PointInfo behind each row is looked up in
        // points by the same index.
        adapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_list_item_1, new ArrayList<String>());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        locate();
    }

    @Override
    public void onDestroy() {
        if (mContext instanceof LBSMainActivity) {
            ((LBSMainActivity) mContext).unRegisterOnClickListeners(this);
        }
        super.onDestroy();
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.fragment_lbs_place;
    }

    @Override
    protected void onTvLeftClick() {
        // Back finishes without setting a result, so the caller gets its default result and no
        // location.
        if (mContext != null) {
            mContext.finish();
        }
    }

    /**
     * The locate button of the host asks for a fresh fix.
     */
    @Override
    public void onClick(View v) {
        locate();
    }

    /**
     * Confirm returns the first (nearest) place, as the AMap screen returns its selected POI.
     */
    @Override
    protected void onTvRightNextClick() {
        super.onTvRightNextClick();
        // With nothing located yet, confirm does nothing beyond the base class's handling.
        if (!points.isEmpty()) {
            choose(points.get(0));
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // With no header rows the index equals the position. The bounds check ignores taps outside
        // points.
        int index = position - listView.getHeaderViewsCount();
        if (index >= 0 && index < points.size()) {
            choose(points.get(index));
        }
    }

    private void choose(PointInfo pointInfo) {
        // setResult comes before finish so the result reaches the caller. With no host attached,
        // nothing is returned.
        if (mContext != null) {
            Intent intent = new Intent();
            intent.putExtra("location", pointInfo);
            mContext.setResult(Activity.RESULT_OK, intent);
            mContext.finish();
        }
    }

    private void locate() {
        // Only cached fixes are read and no new fix is requested, so a device that has never
        // located shows the failure toast.
        Location location = lastKnownLocation();
        if (location == null) {
            showToast(R.string.location_info_fail);
            return;
        }
        new GeocodeTask(location).execute();
    }

    private Location lastKnownLocation() {
        if (mContext == null) {
            return null;
        }
        // A missing context or service also ends in null and the failure toast.
        LocationManager manager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return null;
        }
        Location best = null;
        try {
            // Only enabled providers are checked. The smallest accuracy radius wins: a 8 m fix
            // beats a 40 m one.
            for (String provider : manager.getProviders(true)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (best == null || location.getAccuracy() < best.getAccuracy())) {
                    best = location;
                }
            }
        } catch (SecurityException e) {
            // Without location permission the loop stops at the exception and returns whatever fix
            // was best before it, which may be null.
            logger.error("Location permission missing: " + e.getMessage());
        }
        return best;
    }

    private void showData(List<PointInfo> result) {
        points.clear();
        // The old rows are cleared before new ones are added, so a repeated locate replaces the
        // list instead of appending to it.
        adapter.clear();
        for (PointInfo point : result) {
            points.add(point);
            // A place with no address line shows its name alone. Otherwise the label is the name,
            // a line break, then the address.
            adapter.add(point.address == null ? point.name : point.name + "\n" + point.address);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Turns the fix into the addresses around it off the main thread; with no geocoder the fix
     * itself is the one place offered.
     */
    private class GeocodeTask extends AsyncTask<Void, Void, List<PointInfo>> {

        private final Location location;

        GeocodeTask(Location location) {
            this.location = location;
        }

        @Override
        protected List<PointInfo> doInBackground(Void... params) {
            List<PointInfo> result = new ArrayList<PointInfo>();
            try {
                // With no geocoder service, or when the lookup throws, result stays empty and the
                // fallback below takes over.
                if (Geocoder.isPresent()) {
                    List<Address> addresses = new Geocoder(mContext, Locale.getDefault())
                            .getFromLocation(location.getLatitude(), location.getLongitude(), 10);
                    if (addresses != null) {
                        for (Address address : addresses) {
                            result.add(toPoint(address));
                        }
                    }
                }
            } catch (Exception e) {
                logger.error("Geocoder failed: " + e.getMessage());
            }
            // When nothing was found, one point named after the coordinates, such as "31.2,121.5",
            // is offered so that the list is never empty.
            if (result.isEmpty()) {
                PointInfo point = new PointInfo();
                point.name = location.getLatitude() + "," + location.getLongitude();
                point.latitude = location.getLatitude();
                point.longitude = location.getLongitude();
                result.add(point);
            }
            return result;
        }

        private PointInfo toPoint(Address address) {
            PointInfo point = new PointInfo();
            point.name = address.getFeatureName();
            point.address = address.getMaxAddressLineIndex() >= 0 ? address.getAddressLine(0) : null;
            point.country = address.getCountryName();
            point.province = address.getAdminArea();
            point.city = address.getLocality();
            point.area = address.getSubLocality();
            point.townShip = address.getThoroughfare();
            point.postCode = address.getPostalCode();
            point.phoneNum = address.getPhone();
            // The address's own coordinates are used when it has them, and the fix's otherwise.
            // townShipLat and townShipLng always carry the fix.
            point.latitude = address.hasLatitude() ? address.getLatitude() : location.getLatitude();
            point.longitude = address.hasLongitude() ? address.getLongitude() : location.getLongitude();
            point.townShipLat = location.getLatitude();
            point.townShipLng = location.getLongitude();
            return point;
        }

        @Override
        protected void onPostExecute(List<PointInfo> result) {
            // The task can finish after the fragment has been removed. The isAdded check stops a
            // stale result from touching the list.
            if (isAdded()) {
                showData(result);
            }
        }
    }
}
