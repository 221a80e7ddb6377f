/*
 * Lets the user pick a place on an AMap map and then either uploads it for a customer, a follow-up
 * trail or a common attendance address, or hands it back to the calling screen. A one-shot
 * high-accuracy location request starts the flow; its result is reverse geocoded into nearby POIs
 * that fill the list, and the map is centred on it. Dragging the map, picking a city or tapping a
 * list item runs the same reverse geocode again, while keyword or voice input runs a paged POI
 * search into the same list and adapter. Tapping the set-address bar reverse geocodes the first
 * listed POI into a PointInfo, optionally forward geocodes its township for street coordinates,
 * and ends in processOperate. The callbacks coordinate through shared fields such as mDatas,
 * mSearchDatas, locationItem, currentPage and the isSelItemLoading and isMoveCurrentAdrr flags.
 */
package com.elvania.crm.activity.customer;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.SupportMapFragment;
import com.amap.api.maps2d.UiSettings;
import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.geocoder.GeocodeAddress;
import com.amap.api.services.geocoder.GeocodeQuery;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.umeng.analytics.MobclickAgent;
import com.elvania.crm.activity.CommonActivity;
import com.elvania.crm.activity.SelectCityActivity;
import com.elvania.crm.adapter.PoiInfoAdapter;
import com.elvania.crm.data.model.AdministrativeRegion;
import com.elvania.crm.data.model.PointInfo;
import com.elvania.crm.data.model.trail.TrailInfo;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.util.DisplayUtil;
import com.elvania.crm.util.FlyTekSpeechUtil;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.Utils;
import com.elvania.crm.util.ViewHelper;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshBase;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshListView;
import com.elvania.saas.crm.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit.RetrofitError;

/**
 * The implemented interfaces make this activity the receiver of location results, POI search
 * pages, list taps, clicks, pull-to-load-more and speech recognition results.
 */
public class CustomerLocationActivity extends CommonActivity implements AMapLocationListener,
        PoiSearch.OnPoiSearchListener, AdapterView.OnItemClickListener, View.OnClickListener,
        PullToRefreshBase.OnRefreshListener<ListView>, FlyTekSpeechUtil.FlyTekRecordListener {

    private final Logger logger = LoggerFactory.getLogger(CustomerLocationActivity.class);

    /**
     * Created once by initLocation and released by deactivate, which also nulls it so a later
     * initLocation call could build a new client.
     */
    private AMapLocationClient mlocationClient;

    private AMapLocationClientOption mLocationOption;

    /**
     * One GeocodeSearch is shared by both geoCoder overloads and getLocation; each installs its
     * own listener on it just before sending a request, so how a response is handled depends on
     * which of them ran last.
     */
    private GeocodeSearch mSearch;

    private PullToRefreshListView mList;

    /**
     * A single adapter serves both the nearby-POI list and the search results; showData and
     * showSearchData each create it on first use and swap the list it shows.
     */
    private PoiInfoAdapter<PoiItem> adapter;

    /**
     * Holds the POIs from the last successful reverse geocode; it is reassigned to the list the
     * geocoder returns rather than filled in place.
     */
    private List<PoiItem> mDatas;

    private PoiSearch poiSearch;

    private PoiSearch.Query query;

    /**
     * The POI the user tapped in the list; it keeps the map's bottom label on that POI after the
     * camera settles and is the source resetMap reads for the attendance upload, and it is cleared
     * whenever a reverse geocode runs for a plain map move.
     */
    private PoiItem locationItem;

    /**
     * The whole info window is built in getInfoWindow, inflated anew for every marker and filled
     * by renderAMapInfoWindow.
     */
    AMap.InfoWindowAdapter aMapInfoWindowAdapter = new AMap.InfoWindowAdapter() {
        @Override
        public View getInfoWindow(Marker marker) {
            View infoWindow = getLayoutInflater().inflate(R.layout.lbs_info_window, null);
            renderAMapInfoWindow(marker, infoWindow);
            return infoWindow;
        }

        @Override
        public View getInfoContents(Marker marker) {
            return null;
        }
    };

    /**
     * Last device position from onLocationChanged, both starting at 0.0; the current-address
     * button moves the camera back to this point.
     */
    private double longtitude;

    private double latitude;

    /**
     * Zero-based page index for the POI search; a new keyword resets it to 0 and each pull-up adds
     * one.
     */
    private int currentPage = 0;

    /**
     * Read from the intent: true sends the chosen point to the server, false only returns it to
     * the caller in the result intent.
     */
    private boolean isReportLocation = false;

    /**
     * Set just before the current-address button moves the camera so the camera callback hides
     * that button instead of showing it; cleared when the move finishes.
     */
    private boolean isMoveCurrentAdrr = false;

    /**
     * Set by a reverse geocode started from a list tap, so that the next camera-finish callback
     * skips one more lookup and shows the tapped POI's title instead.
     */
    private boolean isSelItemLoading = false;

    private SupportMapFragment mapFragment;

    private AMap aMap;

    private String custId;

    private RequestResult<String> updateCoordinateRequestResult;// 更新经纬度请求结果
    
    private String deptId;    //员工部门id
    
    private String status;    //员工状态
    
    private RequestResult<TrailInfo> updateTrailRequestResult;// 更新追踪经纬度请求结果

    /**
     * Any type other than these two, including the -1 default, is treated as plain customer
     * location.
     */
    public static final int TRAIL_TYPE = 100; //打卡追踪入口

    public static final int ATTENDANCE_ADDR_TYPE = 101; //常用地址管理进入

    private int type;

    private RequestResult<Object> saveAttendAddrRequestResult;//保存常用地址

    private View headerView;

    private View fragmentLayout;

    private View searchView;

    private EditText xSearch;

    private ImageView btnCacel;

    private ImageView btnClear;

    private ImageView btnMicrophone;

    private TextView setAddressTipTv;

    private TextView bottomAddressTv;

    private View setAddressLayout;

    private Button currentAddrrBtn;

    private View searchLayout;

    private View searchBtn;

    private TextView searchTip;

    /**
     * Comes from the location result or the city picker; it scopes the POI search and is shown as
     * the title outside attendance mode.
     */
    private String currentCity;

    private String currentCountry;

    /**
     * The text actually sent to the POI search, which can differ from keyword, the trimmed text
     * the watcher last saw.
     */
    private String keyString;

    private FlyTekSpeechUtil speechUtil;

    /**
     * Snapshot of the list shown before search mode opens, put back into the adapter when the
     * search back button is pressed.
     */
    private List<PoiItem> currentPoiItemList = new ArrayList<>();

    /**
     * Accumulates search pages: page 0 replaces its contents and later pages are appended.
     */
    private List<PoiItem> mSearchDatas;

    String keyword = "";

    /**
     * True only while a speech result is being inserted, so the text watcher does not pop up the
     * search tip for recognized text.
     */
    private boolean isSpeechSearch = false;

    /**
     * Full-size parameters for the list in search mode, while hideListLayoutParams shrinks it to a
     * 2-pixel-high strip when the map is shown.
     */
    private RelativeLayout.LayoutParams layoutParams;

    private RelativeLayout.LayoutParams hideListLayoutParams;

    @Override
    protected void onCreate(Bundle b) {
        // initIntentData writes to setAddressTipTv and xSearch, which findView assigns, so the
        // views must already be found by this point; mDatas must exist before any geocode callback
        // runs, and the dialog stays up until the first reverse geocode or a location error
        // dismisses it.
        super.onCreate(b);
        setTvLeft(0, R.mipmap.common_back);
        initIntentData();
        mDatas = new ArrayList<>();
        showDialog();
        initLocation();//开启定位
    }

    @Override
    protected void onTvLeftClick() {
        finish();
    }

    @Override
    protected void onTvRightNextClick() {
        MobclickAgent.onEvent(this, "ar_search");
        if (adapter != null && adapter.getItems() != null) {
            currentPoiItemList.clear();
            currentPoiItemList.addAll(adapter.getItems());
            mDatas.clear();
            adapter.setItems(mDatas);
            adapter.notifyDataSetChanged();
        }
        showSearchView();
    }

    @Override
    protected void onBtnCenterClick() {
        if (type != ATTENDANCE_ADDR_TYPE) {
            Intent i = new Intent(this, SelectCityActivity.class);
            startActivityForResult(i, 0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && requestCode == 0) {
            if (null == data) {
                return;
            }

            AdministrativeRegion city = (AdministrativeRegion) data
                    .getSerializableExtra("city");
            if (null != city && !city.getName().equals(currentCity)) {
                currentCity = city.getName();
                getTopbarTitle().setText(currentCity);
                showDialog();
                geoCoder(city.getLat(), city.getLng(), true, false);
            }
        }
    }

    /**
     * The type extra defaults to -1, which processOperate treats as plain customer location.
     */
    private void initIntentData() {
        Intent i = getIntent();
        if (null != i) {
            isReportLocation = i.getBooleanExtra("isReportLocation", false);
            custId = i.getStringExtra("custId");
            type = getIntent().getIntExtra("type", -1);
            status = getIntent().getStringExtra("status");
            deptId = getIntent().getStringExtra("deptId");
            if (type != ATTENDANCE_ADDR_TYPE) {
                setAddressTipTv.setText(getResources().getString(R.string.sel_address));
                getTopbarTitle().setText(R.string.customer_location);

            } else {
                getTopbarTitle().setText(R.string.add_address);
            }
            
            
        }
        xSearch.setHint("请输入地址");
    }

    /**
     * Runs on every location result, so the title tracks currentCity; only outside attendance mode
     * is the center city button made visible.
     */
    private void initTitleBar() {
        if (type == ATTENDANCE_ADDR_TYPE) {
            getTopbarTitle().setText(R.string.add_address);
        } else {
            getTopbarTitle().setText(currentCity);
            getBtnCenter().setVisibility(View.VISIBLE);
        }
        setTvRightNextDraw(R.mipmap.common_search);
    }

    protected void findView() {
        super.findView();
        mList = (PullToRefreshListView) findViewById(R.id.location_list);
        // Light grey dividers one dp high, converted to pixels by DisplayUtil.
        mList.getRefreshableView().setDivider(new ColorDrawable(0xffEEEEEE));
        int height = DisplayUtil.dip2px(1f);
        mList.getRefreshableView().setDividerHeight(height);
        // Pull-to-load-more starts off; onPoiSearched turns it on only when more result pages
        // exist.
        mList.setMode(PullToRefreshBase.Mode.DISABLED);
        mList.setOnItemClickListener(this);
        mList.setOnRefreshListener(this);
        fragmentLayout = findViewById(R.id.location_fragment);
        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(
                R.id.location_mapFrm);
        headerView = findViewById(R.id.common_bar);
        searchView = findViewById(R.id.common_search);
        xSearch = (EditText) findViewById(R.id.et_keywords);
        btnCacel = (ImageView) findViewById(R.id.btn_back);
        btnClear = (ImageView) findViewById(R.id.btn_clear);
        btnMicrophone = (ImageView) findViewById(R.id.btn_microphone);
        setAddressTipTv = (TextView) findViewById(R.id.location_set_address_tip_tv);
        bottomAddressTv = (TextView) findViewById(R.id.location_bottom_address_tv);
        setAddressLayout = findViewById(R.id.location_set_address_layout);
        currentAddrrBtn = (Button) findViewById(R.id.location_current_address_btn);
        searchLayout = findViewById(R.id.search_tip_layout);
        searchBtn = findViewById(R.id.search_tip_btn);
        searchTip = (TextView) findViewById(R.id.search_tip_tv);
    }

    @Override
    protected void setListener() {
        super.setListener();
        xSearch.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        // Only the IME search action is handled; a non-empty trimmed query starts a new search
        // from page 0 and consumes the action, while empty input shows a toast and returns false.
        xSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean flag = false;
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    String search = xSearch.getText().toString().trim();
                    if (!TextUtils.isEmpty(search)) {
                        keyString = search.trim();
                        keyString = TextUtils.isEmpty(keyString) ? "" : keyString;
                        if (StringUtils.hasLength(keyString)) {
                            showDialog();
                            currentPage = 0;
                            searchLocation();// 搜索地
                        }
                        flag = true;
                    } else {
                        showToast(R.string.input_search_keyword);
                    }
                }
                return flag;
            }
        });
        btnCacel.setOnClickListener(this);
        btnClear.setOnClickListener(this);
        btnMicrophone.setOnClickListener(this);
        currentAddrrBtn.setOnClickListener(this);
        setAddressLayout.setOnClickListener(this);
        searchBtn.setOnClickListener(this);
        xSearch.addTextChangedListener(new OnKeywordsChangeListener());

    }

    private void initLocation() {
        // The client is built only once; with once-location set it delivers a single result to
        // onLocationChanged.
        if (null == mlocationClient) {
            mlocationClient = new AMapLocationClient(this);
            mLocationOption = new AMapLocationClientOption();
            //设置定位监听  
            mlocationClient.setLocationListener(this);
            //设置定位模式为高精度模式  
            mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            //设置定位一次  
            mLocationOption.setOnceLocation(true);
            //设置定位参数  
            mlocationClient.setLocationOption(mLocationOption);
            //启动定位  
            mlocationClient.startLocation();
        }
    }

    /**
     * 销毁
     * <p/>
     */
    public void deactivate() {
        // Stops and destroys the client; nulling the field afterwards is what lets initLocation
        // build a new one.
        if (null != mlocationClient) {
            mlocationClient.stopLocation();
            mlocationClient.onDestroy();
        }
        mlocationClient = null;
    }

    private void showMap(final double lat, final double lng) {
        // The first call fetches the map from the fragment and installs settings and listeners;
        // later calls only clear overlays and animate the camera to the point at zoom 17.
        final LatLng ll = new LatLng(lat, lng);
        if (null == aMap) {
            aMap = mapFragment.getMap();
            UiSettings setting = aMap.getUiSettings();
            setting.setCompassEnabled(true);

            setting.setZoomGesturesEnabled(true);

            setting.setZoomControlsEnabled(false);

            setting.setScaleControlsEnabled(true);

            aMap.setInfoWindowAdapter(aMapInfoWindowAdapter);

            aMap.setOnCameraChangeListener(new AMap.OnCameraChangeListener() {
                @Override
                public void onCameraChange(CameraPosition cameraPosition) {
                    // While the camera moves the current-address button is shown for user drags
                    // but hidden for the move that button itself started, and the bottom label
                    // switches to a loading text.
                    if (!isMoveCurrentAdrr) {
                        currentAddrrBtn.setVisibility(View.VISIBLE);
                    } else {
                        if (currentAddrrBtn.getVisibility() == View.VISIBLE) {
                            currentAddrrBtn.setVisibility(View.INVISIBLE);
                        }
                    }
                    setAddressTipTv.setVisibility(View.INVISIBLE);
                    bottomAddressTv.setText(getString(R.string.attendance_isLoad_address));
                }

                @Override
                public void onCameraChangeFinish(CameraPosition cameraPosition) {
                    // The settled center is reverse geocoded with isShowMap false, so this
                    // callback does not animate the camera again and trigger itself once more.
                    isMoveCurrentAdrr = false;
                    setAddressTipTv.setVisibility(View.VISIBLE);
                    LatLng location = cameraPosition.target;
                    // After a list tap, onItemClick's reverse geocode sets isSelItemLoading and
                    // animates the camera; this branch consumes that flag once, skipping a second
                    // lookup and labelling the tapped POI.
                    if (!isSelItemLoading) {
                        showDialog();
                        geoCoder(location.latitude, location.longitude, false, false);
                    } else {
                        isSelItemLoading = false;
                        if (locationItem != null) {
                            bottomAddressTv.setText(locationItem.getTitle());
                        }
                    }
                }
            });
        }
        aMap.clear();
        aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(ll, 17f));
    }

    private void searchLocation() {
        // Hides the search tip, then builds a new query for keyString in currentCity with no
        // category, 20 results per page at currentPage; the page arrives in onPoiSearched.
        if (null != searchLayout && searchLayout.getVisibility() == View.VISIBLE) {
            searchLayout.setVisibility(View.GONE);
        }
        query = new PoiSearch.Query(keyString, "", currentCity);
        query.setPageSize(20);
        query.setPageNum(currentPage);
        poiSearch = new PoiSearch(this, query);
        poiSearch.setOnPoiSearchListener(this);
        poiSearch.searchPOIAsyn();

    }

    /**
     * Reverse geocodes a point within a 500 radius; on success the returned POIs become mDatas and
     * the list, and with isShowMap the map is centred there, while a failure only shows a toast;
     * the dialog is dismissed in both cases.
     */
    private void geoCoder(final double lat, final double lng, final boolean isShowMap,
                          final boolean isSelItem) {
        if (null == mSearch) {
            mSearch = new GeocodeSearch(this);
        }
        LatLonPoint point = new LatLonPoint(lat, lng);
        RegeocodeQuery query = new RegeocodeQuery(point, 500, GeocodeSearch.AMAP);
        mSearch.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {
            @Override
            public void onRegeocodeSearched(RegeocodeResult result, int code) {
                if (code == AMapException.CODE_AMAP_SUCCESS && null != result
                        && null != result.getRegeocodeAddress()) {
                    List<PoiItem> poiInfos = result.getRegeocodeAddress().getPois();
                    if (null != poiInfos) {
                        mDatas = poiInfos;
                        if (null != mDatas && mDatas.size() > 0) {
                            // For a list tap the tapped POI and its label are kept; otherwise
                            // locationItem is cleared and the bottom label shows the first nearby
                            // POI.
                            if (isSelItem && null != locationItem) {
                                isSelItemLoading = isSelItem;
                            } else {
                                locationItem = null;
                                bottomAddressTv.setText(mDatas.get(0).getTitle());
                            }
                        }
                        // More than five POIs drops exactly one trailing item: seven become six.
                        if (null != mDatas && mDatas.size() > 5) {
                            mDatas.remove(mDatas.size() - 1);
                        }
                        showData();
                        if (isShowMap) {
                            showMap(lat, lng);
                        }
                    }
                } else {
                    showToast(R.string.location_info_fail);
                }
                dismissDialog();
            }

            @Override
            public void onGeocodeSearched(GeocodeResult result, int rCode) {
            }
        });
        mSearch.getFromLocationAsyn(query);
    }

    /**
     * Turns a POI into a PointInfo filled from the reverse geocoded address and the country of the
     * last location result; with a township present it first looks up the township's own
     * coordinates, otherwise it goes straight to processOperate.
     */
    private void geoCoder(final PoiItem info) {
        if (null == mSearch) {
            mSearch = new GeocodeSearch(this);
        }
        LatLonPoint point = info.getLatLonPoint();
        RegeocodeQuery query = new RegeocodeQuery(point, 500, GeocodeSearch.AMAP);
        mSearch.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {
            @Override
            public void onRegeocodeSearched(RegeocodeResult result, int code) {
                if (code == AMapException.CODE_AMAP_SUCCESS && null != result
                        && null != result.getRegeocodeAddress()) {
                    PointInfo pInfo = new PointInfo(info);
                    pInfo.setAddressDetail(result.getRegeocodeAddress());
                    pInfo.country = currentCountry;
                    pInfo.regroupAddress();
                    String townShip = pInfo.townShip;//街道
                    if (StringUtils.hasLength(townShip)) {
                        getLocation(pInfo);
                    } else {
                        processOperate(pInfo);
                    }
                } else {
                    dismissDialog();
                    Utils.showToast(R.string.location_info_fail);
                }
            }

            @Override
            public void onGeocodeSearched(GeocodeResult result, int rCode) {
            }
        });
        mSearch.getFromLocationAsyn(query);
    }

    /**
     * Forward geocodes the township name within the PointInfo's city and stores the first match's
     * coordinates as the street point before processOperate; an empty match list still proceeds
     * without street coordinates.
     */
    private void getLocation(final PointInfo info) {
        if (null == mSearch) {
            mSearch = new GeocodeSearch(this);
        }
        GeocodeQuery query = new GeocodeQuery(info.townShip, info.city);
        mSearch.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {
            @Override
            public void onRegeocodeSearched(RegeocodeResult result, int rCode) {
                // This listener only expects a forward geocode result; a reverse result here just
                // closes the dialog.
                dismissDialog();
            }

            @Override
            public void onGeocodeSearched(GeocodeResult result, int rCode) {
                if (rCode == AMapException.CODE_AMAP_SUCCESS) {
                    if (null != result && null != result.getGeocodeAddressList()
                            && result.getGeocodeAddressList().size() > 0) {
                        GeocodeAddress address = result.getGeocodeAddressList().get(0);
                        if (null != address) {
                            logger.error("Location", address.getAdcode() + ","
                                    + address.getBuilding() + "," + address.getLevel() + ","
                                    + address.getNeighborhood() + "," + address.getTownship());
                            LatLonPoint latLonPoint = address.getLatLonPoint();
                            if (null != latLonPoint) {
                                info.townShipLat = latLonPoint.getLatitude();
                                info.townShipLng = latLonPoint.getLongitude();
                                processOperate(info);
                            }
                        }
                    } else {
                        processOperate(info);
                    }
                } else if (rCode == 27) {
                    dismissDialog();
                } else if (rCode == 32) {
                    dismissDialog();
                } else {
                    dismissDialog();
                }
            }
        });
        mSearch.getFromLocationNameAsyn(query);
    }

    /**
     * Ends the pick: when reporting, the type chooses a trail upload, an attendance address save
     * or a customer address update; otherwise the PointInfo and custId go back in the result
     * intent and the screen closes.
     */
    private void processOperate(PointInfo info) {
        if (isReportLocation) {
            if(type == TRAIL_TYPE){  //跟进追踪
                reportTrailLocation(info);
            }else if (type == ATTENDANCE_ADDR_TYPE) {
                saveAttendanceAddr(info);
            } else {
                reportLocation(info);
            }
        } else {
            dismissDialog();
            Intent intent = new Intent();
            intent.putExtra("location", info);
            intent.putExtra("custId", custId);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    /**
     * Puts the nearby-POI list in mDatas into the shared adapter.
     */
    private void showData() {
        if (adapter == null) {
            adapter = new PoiInfoAdapter<PoiItem>(this);
            mList.setAdapter(adapter);
        }
        adapter.setItems(mDatas);
        adapter.notifyDataSetChanged();
    }

    private void showSearchData(List<PoiItem> data) {
        if (null == mSearchDatas) {
            mSearchDatas = new ArrayList<>();
        }
        // Page 0 replaces earlier results and later pages append, so pulling up keeps the pages
        // already loaded; a null page adds nothing.
        if (currentPage == 0) {
            mSearchDatas.clear();
        }
        if (null != data) {
            mSearchDatas.addAll(data);
        }

        if (adapter == null) {
            adapter = new PoiInfoAdapter<PoiItem>(this);
            mList.setAdapter(adapter);
        }
        adapter.setItems(mSearchDatas);
        adapter.notifyDataSetChanged();
    }

    /**
     * Pending coordinate and trail uploads are cancelled when the screen is destroyed. Their
     * callbacks would otherwise finish an activity that is gone.
     */
    @Override
    protected void onDestroy() {
        // Each pending request is cancelled and nulled before super.onDestroy, and the location
        // client is released last.
        if (null != updateCoordinateRequestResult) {
            updateCoordinateRequestResult.cancle();
            updateCoordinateRequestResult = null;
        }
        if (null != updateTrailRequestResult) {
            updateTrailRequestResult.cancle();
            updateTrailRequestResult = null;
        }
        super.onDestroy();
        deactivate();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }


    @Override
    protected int getLayoutResID() {
        return R.layout.customer_location;
    }

    private void showSearchView() {
        // Search mode gives the list the full screen and hides the title bar and map, then focuses
        // the field and shows the keyboard.
        if (null == layoutParams) {
            layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        mList.setLayoutParams(layoutParams);
        headerView.setVisibility(View.GONE);
        fragmentLayout.setVisibility(View.GONE);
        searchView.setVisibility(View.VISIBLE);
        xSearch.setFocusableInTouchMode(true);
        xSearch.requestFocus();
        ViewHelper.showKeyboard(xSearch);
    }

    public void hideSearchView() {
        // Clearing the field fires the text watcher, which hides the search tip and brings the
        // microphone button back.
        if(null == hideListLayoutParams){
            hideListLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2);
        }
        mList.setLayoutParams(hideListLayoutParams);
        xSearch.setText("");
        keyString = "";
        headerView.setVisibility(View.VISIBLE);
        fragmentLayout.setVisibility(View.VISIBLE);
        searchView.setVisibility(View.GONE);
    }

    @Override
    public void onResult(String results, RecognizerResult recognizerResult, boolean b) {
        isSpeechSearch = true;
        int cursor = xSearch.getSelectionStart();
        Editable editable = xSearch.getEditableText();
        if (cursor >= 0 && cursor < editable.length()) {
            editable.insert(cursor, results);
        } else {
            editable.append(results);
        }
        keyString = xSearch.getText().toString();
        if (StringUtils.hasLength(keyString)) {
            showDialog();
            currentPage = 0;
            searchLocation();
        }
        isSpeechSearch = false;
    }

    @Override
    public void onError(SpeechError speechError) {

    }

    @Override
    public void onInitError(int i) {
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        int index = position - mList.getRefreshableView().getHeaderViewsCount();
        if (position >= 0 && index < adapter.getCount()) {
            locationItem = adapter.getItem(index);
            double latitude = locationItem.getLatLonPoint().getLatitude();
            double longtitude = locationItem.getLatLonPoint().getLongitude();
            hideSearchView();
            ViewHelper.hideKeyboard(xSearch);
            geoCoder(latitude, longtitude, true, true);
        }
    }

    /**
     * Resolves the POI at this adapter index into an address; onClick passes 0, the first listed
     * POI, and out-of-range positions or a null adapter do nothing.
     */
    private void getAddress(int position) {
        if (null != adapter && position >= 0 && position < adapter.getItems().size()) {
            PoiItem location = adapter.getItem(position);
            if (null != location) {
                showDialog();
                geoCoder(location);
            }
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.mask_layer_view:
                hideSearchView();
                ViewHelper.hideKeyboard(xSearch);
                break;
            case R.id.btn_back:
                // Puts back the list shown before search mode, as saved in onTvRightNextClick.
                if (null != currentPoiItemList && null != adapter) {
                    adapter.setItems(currentPoiItemList);
                }
                hideSearchView();
                ViewHelper.hideKeyboard(xSearch);
                break;
            case R.id.btn_microphone:
                if (speechUtil == null) {
                    speechUtil = new FlyTekSpeechUtil(this);
                }
                // The engine is set up again and given its parameters on every tap before
                // listening starts; recognized text returns through onResult.
                speechUtil.initFlyTechEngin();
                speechUtil.setParameter("vad_eos", "2000");
                speechUtil.setParameter("asr_ptt", "0");
                speechUtil.startSpeech(this);
                break;
            case R.id.btn_clear:
                xSearch.setText(null);
                break;
            case R.id.location_set_address_layout:
                MobclickAgent.onEvent(this, "ar_Set_the_common_attendance_point");
                getAddress(0);
                break;
            case R.id.location_current_address_btn:
                if (null != aMap) {
                    // moveCamera jumps to the last device position without animation, and the flag
                    // makes the camera callback keep the button hidden during this move.
                    isMoveCurrentAdrr = true;
                    currentAddrrBtn.setVisibility(View.GONE);
                    LatLng ll = new LatLng(latitude, longtitude);
                    aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(ll, 17f));
                }
                break;
            case R.id.search_tip_btn:
                ViewHelper.hideKeyboard(xSearch);
                showDialog();
                currentPage = 0;
                // Searches the field text as typed, from page 0.
                keyString = xSearch.getText().toString();
                searchLocation();
                break;
        }
    }

    /**
     * 上报经纬度
     */
    private void reportLocation(final PointInfo info) {
        // A previous update still pending is cancelled so only the latest point is sent.
        if (null != updateCoordinateRequestResult) {
            updateCoordinateRequestResult.cancle();
            updateCoordinateRequestResult = null;
        }
        showDialog();
        Map<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("id", custId);
        paramsMap.put("lat", String.valueOf(info.latitude));
        paramsMap.put("lng", String.valueOf(info.longitude));
        if (!TextUtils.isEmpty(info.country)) {
            paramsMap.put("country", String.valueOf(info.country));
        }
        paramsMap.put("province", String.valueOf(info.province));
        paramsMap.put("city", String.valueOf(info.city));
        paramsMap.put("area", String.valueOf(info.area));

        paramsMap.put("street", String.valueOf(info.townShip));
        // The address sent is the PointInfo's address followed directly by its name, and the
        // street coordinates are those from the township lookup.
        paramsMap.put("addr", info.address + info.name);
        paramsMap.put("streetLat", "" + info.townShipLat);
        paramsMap.put("streetLng", "" + info.townShipLng);

        paramsMap.put("CONSTANT_OWNERID", String.valueOf(employeeId));
        updateCoordinateRequestResult = HttpRequestProxy.getInstance().request(String.class,
                R.string.action_customer_updateAddress, paramsMap, new SubRequestCallback<String>() {

                    @Override
                    public void success(String tPage) {
                        try {
                            showToast(R.string.customer_location_success);
                            Intent intent = new Intent();
                            intent.putExtra("location", info);
                            intent.putExtra("custId", custId);
                            setResult(RESULT_OK, intent);
                            finish();
                        } catch (Exception e) {
                            logger.error("Exception: " + Utils.getStackTrace(e));
                        } finally {
                            dismissDialog();
                        }
                    }

                    @Override
                    public void responseError(int resultCode, String errorMessage) {
                        dismissDialog();
                    }

                    @Override
                    public void serverFailure(RetrofitError error) {
                        dismissDialog();
                    }
                }, true);
    }

    
    /**
     * 跟进追踪上报经纬度
     */
    private void reportTrailLocation(final PointInfo info) {
        // Same flow as reportLocation but sends to the trail action, sends the address under the
        // key address, and adds dept and status from the intent.
        if (null != updateTrailRequestResult) {
            updateTrailRequestResult.cancle();
            updateTrailRequestResult = null;
        }
        showDialog();
        Map<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("id", custId);
        paramsMap.put("lat", String.valueOf(info.latitude));
        paramsMap.put("lng", String.valueOf(info.longitude));
        if (!TextUtils.isEmpty(info.country)) {
            paramsMap.put("country", String.valueOf(info.country));
        }
        paramsMap.put("province", String.valueOf(info.province));
        paramsMap.put("city", String.valueOf(info.city));
        // Area and county are sent only when the area text is non-empty, both with the same value.
        if(StringUtils.hasLength(info.area)){
           paramsMap.put("area", String.valueOf(info.area));
           paramsMap.put("county", String.valueOf(info.area));
        }
        
        paramsMap.put("street", String.valueOf(info.townShip));
        paramsMap.put("address", info.address + info.name);
        paramsMap.put("streetLat", "" + info.townShipLat);
        paramsMap.put("streetLng", "" + info.townShipLng);
        paramsMap.put("CONSTANT_OWNERID", String.valueOf(employeeId));
        
        // Built with string concatenation, so an absent extra is sent as the text null.
        paramsMap.put("dept", ""+deptId);   //员工部门Id
        paramsMap.put("status", ""+status);  //员工状态
        updateTrailRequestResult = HttpRequestProxy.getInstance().request(TrailInfo.class,
                R.string.action_updateForMobile_trail, paramsMap, new SubRequestCallback<TrailInfo>() {

                    @Override
                    public void success(TrailInfo trailInfo) {
                        try {
                            showToast(R.string.trail_tip_location_success);
                            Intent intent = new Intent();
                            intent.putExtra("location", info);
                            intent.putExtra("custId", custId);
                            setResult(RESULT_OK, intent);
                            finish();
                        } catch (Exception e) {
                            logger.error("Exception: " + Utils.getStackTrace(e));
                        } finally {
                            dismissDialog();
                        }
                    }

                    @Override
                    public void responseError(int resultCode, String errorMessage) {
                        dismissDialog();
                    }

                    @Override
                    public void serverFailure(RetrofitError error) {
                        dismissDialog();
                    }
                }, true);
    }
    
    private void saveAttendanceAddr(final PointInfo info) {
        // Fills site, coordinates and localAddr from the PointInfo; resetMap then overwrites those
        // four keys when a list POI was tapped.
        if (null != saveAttendAddrRequestResult) {
            saveAttendAddrRequestResult.cancle();
            saveAttendAddrRequestResult = null;
        }
        showDialog();
        Map<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("site", info.address);
        paramsMap.put("latitude", String.valueOf(info.latitude));
        paramsMap.put("longitude", String.valueOf(info.longitude));
        paramsMap.put("localAddr", info.name);
        paramsMap.put("CONSTANT_OWNERID", String.valueOf(employeeId));
        resetMap(paramsMap);
        saveAttendAddrRequestResult= HttpRequestProxy.getInstance().request(Object.class,
                R.string.action_attendance_signinSetting_save, paramsMap,
                new SubRequestCallback<Object>() {

                    @Override
                    public void serverFailure(RetrofitError retrofitError) {
                        dismissDialog();
                    }

                    @Override
                    public void responseError(int errorCode, String errorMsg) {
                        dismissDialog();
                    }

                    @Override
                    public void success(Object attendAddr) {
                        try {
                            showToast(R.string.attendance_add_addr_tip);
                            // Returns the launching intent unchanged as the result.
                            setResult(RESULT_OK, getIntent());
                            finish();
                        } catch (Exception e) {
                            logger.error("Exception: " + Utils.getStackTrace(e));
                        } finally {
                            dismissDialog();
                        }
                    }
                }, true);
    }

    /**
     * Builds the site text from the tapped POI: province, city and district, each only when
     * non-empty, followed by the snippet; for example province P, city C, an empty district and
     * snippet S give PCS.
     */
    private void resetMap(Map<String, String> paramsMap) {
        if (null != paramsMap && null != locationItem) {
            String province = locationItem.getProvinceName();
            String city = locationItem.getCityName();
            String area = locationItem.getAdName();
            String site = "";
            if (StringUtils.hasLength(province)) {
                site += province;
            }
            if (StringUtils.hasLength(city)) {
                site += city;
            }
            if (StringUtils.hasLength(area)) {
                site += area;
            }
            site += locationItem.getSnippet();
            paramsMap.put("site", site);
            paramsMap.put("latitude", locationItem.getLatLonPoint().getLatitude() + "");
            paramsMap.put("longitude", locationItem.getLatLonPoint().getLongitude() + "");
            paramsMap.put("localAddr", locationItem.getTitle());
        }
    }

    @Override
    public void onPoiItemSearched(PoiItem poiItem, int code) {

    }

    @Override
    public void onPoiSearched(PoiResult result, int rCode) {
        dismissDialog();
        mList.onRefreshComplete();
        if (rCode == AMapException.CODE_AMAP_SUCCESS) {
            List<PoiItem> list = result.getPois();
                if (currentPage >= result.getPageCount() - 1) {
                    mList.setMode(PullToRefreshBase.Mode.DISABLED);
                } else {
                    mList.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
                }
            showSearchData(list);
        }
    }


    /**
     * Keeps the clear and microphone buttons and the search tip in step with the trimmed field
     * text.
     */
    private class OnKeywordsChangeListener implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            keyword = s.toString().trim();
            if (keyword.length() > 0) {
                btnClear.setVisibility(View.VISIBLE);
                btnMicrophone.setVisibility(View.GONE);
                // Non-empty text shows the clear button and the tip echoing the keyword, except
                // while a speech result is being inserted.
                if (searchLayout.getVisibility() == View.GONE && !isSpeechSearch) {
                    searchLayout.setVisibility(View.VISIBLE);
                }
                searchTip.setText(keyword);
            } else {
                btnClear.setVisibility(View.GONE);
                btnMicrophone.setVisibility(View.VISIBLE);
                if (searchLayout.getVisibility() == View.VISIBLE) {
                    searchLayout.setVisibility(View.GONE);
                }
                searchTip.setText(keyword);
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }

    }

    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        currentPage++;
        searchLocation();
    }


    @Override
    public void onLocationChanged(AMapLocation amapLocation) {
        currentCity = amapLocation.getCity();
        currentCountry = amapLocation.getCountry();
        initTitleBar();
        if (amapLocation.getErrorCode() == 0) {
            if (amapLocation != null) {
                // The new position is reverse geocoded only when both latitude and longitude
                // differ from the stored ones; the first result is compared against the 0.0 start
                // values.
                if (amapLocation.getLatitude() != latitude && amapLocation.getLongitude() != longtitude) {
                    latitude = amapLocation.getLatitude();
                    longtitude = amapLocation.getLongitude();
                    geoCoder(latitude, longtitude, true, false);
                }
            }
        } else {
            dismissDialog();
            //定位失败
            showToast(amapLocation.getErrorInfo());
        }
    }

	/**
	 * Fills the marker's info window with a fixed title and an empty snippet; the snippet is set
	 * only when the title view was found.
	 */
	private void renderAMapInfoWindow(Object marker, View view) {
        if (null == marker || null == view) {
            return;
        }

        TextView titleTv = (TextView) view.findViewById(R.id.lbs_tv_info_window_title);
        TextView snippetTv = (TextView) view.findViewById(R.id.lbs_tv_info_window_snippet);

        if (null != titleTv) {
            String title = "设为常用考勤点";
            titleTv.setText(title);

            String snippet = "";
            snippetTv.setText(snippet);
        }

    }
	
}
