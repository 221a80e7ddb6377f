/*
 * Shows an AMap 2D map of the device's position, turns each location fix into nearby points of
 * interest, and returns the one the user picks to the host activity. showAMap(null) sets up the
 * map once and hands it aMapLocationSource, whose activate starts a location client that reports
 * to aMapLocationListener. Each good fix is kept in aMapLocation and sent to a reverse-geocode
 * query. onRegeocodeSearched then centres the map on the first point found, keeps it in
 * aMapPoiItem and fills the list. The confirm button or a list tap puts a PointInfo under
 * "location" in a RESULT_OK intent and finishes the activity.
 */
package com.elvania.crm.fragment.lbs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.LocationSource;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.UiSettings;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.umeng.analytics.MobclickAgent;
import com.elvania.crm.activity.lbs.LBSMainActivity;
import com.elvania.crm.adapter.PoiInfoAdapter;
import com.elvania.crm.data.model.PointInfo;
import com.elvania.crm.fragment.CommonFragment;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshListView;
import com.elvania.saas.crm.R;

import java.util.List;

/**
 * Listens for clicks the host activity forwards to it and for taps on rows in the point list.
 */
public class AMapLBSFragment extends CommonFragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    private MapView mapView;
    private PullToRefreshListView listView;
    private AMap mapAMap;
    private Activity mContext;
    private PoiInfoAdapter<PoiItem> adapter;

    /**
     * Set in activate and cleared in deactivate; onLocationChanged drops fixes while it is null,
     * so no fix is handled after the source is deactivated.
     */
    private LocationSource.OnLocationChangedListener aMapOnLocationChangedListener;
    private AMapLocationClient aMapLocationClient;
    private AMapLocationClientOption aMapLocationClientOption;
    /**
     * Last fix with error code 0; its country, city and coordinates are copied into the result
     * when the user confirms.
     */
    private AMapLocation aMapLocation;
    /**
     * First point of the latest reverse-geocode; onClick re-centres on it and onTvRightNextClick
     * returns it.
     */
    private PoiItem aMapPoiItem;
    /**
     * Made on the first good fix and reused by every later query.
     */
    private GeocodeSearch aMapGeocoderSearch;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        setTvLeft(0, R.mipmap.common_back);
        setTvRightNextText(R.string.approval_sure);
        getTopbarTitle().setText(R.string.dynamic_location);
        mContext = getActivity();
        // The cast needs the host to be LBSMainActivity; onDestroy unregisters this fragment so
        // the two calls stay paired.
        if (mContext != null) {
            ((LBSMainActivity) mContext).registerOnClickListeners(this);
        }
        mapView = (MapView) v.findViewById(R.id.mapview_amap);
        listView = (PullToRefreshListView) v.findViewById(R.id.mapview_list);
        listView.setDefaultEmptyView();
        listView.setOnItemClickListener(this);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // MapView needs its onCreate, with the saved state, before showAMap calls getMap on it.
        mapView.onCreate(savedInstanceState);
        // Null only sets up the map and puts the list into loading; no marker is drawn yet.
        showAMap(null);
    }

    private void showAMap(PoiItem poiItem) {
        // Setup runs once per fragment; later calls with a point skip this block and only redraw
        // the marker.
        if (mapAMap == null) {
            mapAMap = mapView.getMap();
            mapAMap.setLocationSource(aMapLocationSource);
            UiSettings mUiSettings = mapAMap.getUiSettings();
            mUiSettings.setCompassEnabled(true);
            mUiSettings.setAllGesturesEnabled(true);
            mUiSettings.setZoomControlsEnabled(true);
            mUiSettings.setZoomGesturesEnabled(true);
            mUiSettings.setScaleControlsEnabled(true);
            mUiSettings.setScrollGesturesEnabled(true);

            // With a location source set, turning on my-location makes the map call
            // aMapLocationSource.activate, which starts location updates.
            mapAMap.setMyLocationEnabled(true);
            mapAMap.setOnMapLoadedListener(aMapOnMapLoadedListener);
            mapAMap.setInfoWindowAdapter(aMapInfoWindowAdapter);
        }

        if (poiItem != null && poiItem.getLatLonPoint() != null) {
            LatLng center = new LatLng(poiItem.getLatLonPoint().getLatitude(), poiItem.getLatLonPoint().getLongitude());
            // Clearing first keeps a single marker on the map; each new reverse-geocode replaces
            // it. Zoom 18 is close street level.
            mapAMap.clear();
            mapAMap.moveCamera(CameraUpdateFactory.newLatLngZoom(center, 18));

            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.position(center).title(poiItem.getTitle()).snippet(poiItem.getSnippet())
                    .icon(BitmapDescriptorFactory.fromResource(R.mipmap.map_marker)).draggable(false);
            Marker marker = mapAMap.addMarker(markerOptions);
            // The window is drawn by aMapInfoWindowAdapter from the marker's title and snippet.
            marker.showInfoWindow();
        }

        // Runs on every call, even one made from onRegeocodeSearched, which then calls showEmpty
        // to end the loading state.
        listView.showLoading(null);
    }

    @Override
    protected void onTvLeftClick() {
        if (mContext != null) {
            mContext.finish();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The map view writes its state into the bundle before the superclass handles it.
        mapView.onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        mapView.onResume();
        super.onResume();
    }

    @Override
    public void onPause() {
        mapView.onPause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        mapView.onDestroy();
        // deactivate stops and destroys the location client, so no more fixes start new queries.
        if (aMapLocationSource != null) {
            aMapLocationSource.deactivate();
        }
        // A reverse-geocode still in flight then reaches no listener, so it leaves the destroyed map
        // and list alone.
        if (aMapGeocoderSearch != null) {
            aMapGeocoderSearch.setOnGeocodeSearchListener(null);
        }
        if (mContext != null) {
            ((LBSMainActivity) mContext).unRegisterOnClickListeners(this);
        }
        super.onDestroy();
    }

    LocationSource aMapLocationSource = new LocationSource() {
        @Override
        public void activate(LocationSource.OnLocationChangedListener onLocationChangedListener) {
            aMapOnLocationChangedListener = onLocationChangedListener;
            // The client is made only while none exists; deactivate sets it back to null, so the
            // next activate builds a fresh one.
            if (aMapLocationClient == null) {
                aMapLocationClient = new AMapLocationClient(getActivity());
                aMapLocationClientOption = new AMapLocationClientOption();
                aMapLocationClient.setLocationListener(aMapLocationListener);
                aMapLocationClientOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
                // 20000 ms asks for a fix about every 20 seconds, and each good fix starts another
                // reverse-geocode.
                aMapLocationClientOption.setInterval(20000);
                aMapLocationClient.setLocationOption(aMapLocationClientOption);
                aMapLocationClient.startLocation();
            }
        }

        @Override
        public void deactivate() {
            aMapOnLocationChangedListener = null;
            if (aMapLocationClient != null) {
                aMapLocationClient.stopLocation();
                aMapLocationClient.onDestroy();
            }
            aMapLocationClient = null;
        }
    };

    AMapLocationListener aMapLocationListener = new AMapLocationListener() {
        @Override
        public void onLocationChanged(AMapLocation aMapLocation) {
            if (aMapOnLocationChangedListener == null || aMapLocation == null) {
                return;
            }
            // Error code 0 means a good fix; any other code is logged and the fix is dropped.
            if (aMapLocation != null && aMapLocation.getErrorCode() == 0) {
                AMapLBSFragment.this.aMapLocation = aMapLocation;
                if (aMapGeocoderSearch == null) {
                    aMapGeocoderSearch = new GeocodeSearch(mContext);
                }
                // Searches points within 500 m of the fix; "autonavi" marks the point as being in
                // AMap's coordinate system.
                RegeocodeQuery query = new RegeocodeQuery(new LatLonPoint(aMapLocation.getLatitude(), aMapLocation.getLongitude()), 500,
                        "autonavi");
                // Set again before each query because onDestroy sets the listener to null.
                aMapGeocoderSearch.setOnGeocodeSearchListener(aMapOnGeocodeSearchListener);
                aMapGeocoderSearch.getFromLocationAsyn(query);
            } else {
                logger.error("Location ERR:" + aMapLocation.getErrorCode());
            }
        }
    };

    GeocodeSearch.OnGeocodeSearchListener aMapOnGeocodeSearchListener = new GeocodeSearch.OnGeocodeSearchListener() {
        @Override
        public void onGeocodeSearched(GeocodeResult geocodeResult, int rCode) {

        }

        @Override
        public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int rCode) {
            // 1000 is the AMap services success code; any other code, or a missing address, shows
            // the failure toast.
            if (rCode == 1000 && regeocodeResult != null && regeocodeResult.getRegeocodeAddress() != null) {
                final List<PoiItem> poiInfos = regeocodeResult.getRegeocodeAddress().getPois();
                if (poiInfos != null && poiInfos.size() > 0) {
                    // The loop ends after the first point, so only it is marked and kept, while
                    // the list gets all of them.
                    for (PoiItem rs : poiInfos) {
                        aMapPoiItem = rs;
                        showAMap(rs);
                        break;
                    }
                }
                // Runs even when the list is null or empty, so the previous rows are replaced.
                showData(poiInfos);
            } else {
                showToast(R.string.location_info_fail);
            }
            // Ends the loading state on both the success and the failure branch.
            listView.showEmpty(null);
        }
    };

    AMap.OnMapLoadedListener aMapOnMapLoadedListener = new AMap.OnMapLoadedListener() {
        @Override
        public void onMapLoaded() {

        }
    };

    AMap.InfoWindowAdapter aMapInfoWindowAdapter = new AMap.InfoWindowAdapter() {
        @Override
        public View getInfoWindow(Marker marker) {
            // A non-null view replaces the whole info window, so getInfoContents, which returns
            // null, is not used then.
            View view = null;
            if (mContext != null) {
                // With no activity the method returns null and the map falls back to its default
                // window.
                view = mContext.getLayoutInflater().inflate(R.layout.lbs_info_window, null);
                renderAMapInfoWindow(marker, view);
            }
            return view;
        }

        @Override
        public View getInfoContents(Marker marker) {
            return null;
        }
    };

    /**
     * Takes Object so it can fill the window for a Tencent raster marker or an AMap marker; any
     * other type leaves the texts unchanged.
     */
    private void renderAMapInfoWindow(Object marker, View view) {
        if (marker == null || view == null) {
            return;
        }
        TextView titleTv = (TextView) view.findViewById(R.id.lbs_tv_info_window_title);
        TextView snippetTv = (TextView) view.findViewById(R.id.lbs_tv_info_window_snippet);
        if (titleTv != null) {
            if (marker instanceof com.tencent.mapsdk.raster.model.Marker) {
                titleTv.setText(((com.tencent.mapsdk.raster.model.Marker) marker).getTitle());
                snippetTv.setText(((com.tencent.mapsdk.raster.model.Marker) marker).getSnippet());
            } else if (marker instanceof Marker) {
                titleTv.setText(((Marker) marker).getTitle());
                snippetTv.setText(((Marker) marker).getSnippet());
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Does nothing until a reverse-geocode has picked a point; the marker is left as it is.
        if (mapAMap != null && aMapPoiItem != null) {
            LatLng center = new LatLng(aMapPoiItem.getLatLonPoint().getLatitude(), aMapPoiItem.getLatLonPoint().getLongitude());
            mapAMap.moveCamera(CameraUpdateFactory.newLatLngZoom(center, 18));
        }
    }

    @Override
    protected void onTvRightNextClick() {
        super.onTvRightNextClick();
        MobclickAgent.onEvent(getActivity(), "as_Determine");
        // Confirm does nothing until a point has been chosen from a reverse-geocode.
        if (aMapPoiItem != null && mContext != null) {
            // The PointInfo starts from the point, then takes the fix's place fields. Both
            // coordinate pairs come from the fix: with a point at 31.230 and a fix at 31.229,
            // latitude and townShipLat are both 31.229.
            PointInfo pointInfo = new PointInfo(aMapPoiItem);
            if (aMapLocation != null) {
                pointInfo.country = aMapLocation.getCountry();
                pointInfo.province = aMapLocation.getProvince();
                pointInfo.city = aMapLocation.getCity();
                pointInfo.area = aMapLocation.getDistrict();
                pointInfo.townShip = aMapLocation.getStreet();
                pointInfo.townShipLat = aMapLocation.getLatitude();
                pointInfo.townShipLng = aMapLocation.getLongitude();
                pointInfo.latitude = aMapLocation.getLatitude();
                pointInfo.longitude = aMapLocation.getLongitude();
            }
            Intent intent = new Intent();
            // The same "location" key is used in onItemClick, so the caller reads one extra
            // whichever path returns.
            intent.putExtra("location", pointInfo);
            mContext.setResult(Activity.RESULT_OK, intent);
            mContext.finish();
        }
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.fragment_lbs_amap;
    }

    private void showData(List<PoiItem> result) {
        if (adapter == null) {
            // The adapter is made once, on the first result; later results only replace its items.
            adapter = new PoiInfoAdapter<>(getContext());
            listView.setAdapter(adapter);
        }
        adapter.setItems(result);
        adapter.notifyDataSetChanged();
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // list positions include header views; adapter indices do not
        int index = position - listView.getRefreshableView().getHeaderViewsCount();
        // With one header view, tapping position 1 gives index 0, the first point.
        if (adapter != null) {
            PoiItem item = adapter.getItem(index);
            if (item != null) {
                // Unlike confirm, this returns the tapped point without the fix's place fields.
                PointInfo pointInfo = new PointInfo(item);
                Intent intent = new Intent();
                intent.putExtra("location", pointInfo);
                mContext.setResult(Activity.RESULT_OK, intent);
                mContext.finish();
            }
        }
    }
}
