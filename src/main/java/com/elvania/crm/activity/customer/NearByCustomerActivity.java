/*
 * Shows nearby customers through a list fragment and a map fragment that share one container;
 * switching hides one and shows or adds the other. The fragments are tagged "list" and "map" so
 * onCreate can reuse them after recreation, and it adds the list only when neither exists.
 * Positioning uses an AMap client started in onStart and stopped in onStop, and the latest good
 * fix is cached in curLocation. Fragments ask for a position through onNeedLocation; if none is
 * cached yet, the requesting fragment is remembered and onLocationChanged sends it the first good
 * fix.
 */
package com.elvania.crm.activity.customer;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.ViewGroup;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.elvania.crm.activity.CommonActivity;
import com.elvania.crm.fragment.customer.NearbyListFragment;
import com.elvania.crm.fragment.customer.NearbyMapFragment;
import com.elvania.crm.util.Utils;
import com.elvania.crm.widget.empty.BasicEmptyView;
import com.elvania.saas.crm.R;

/**
 *
 * 附近客户
 *
 */
public class NearByCustomerActivity extends CommonActivity implements INearCustomerOperate, AMapLocationListener,
                Runnable {

    private Handler handler = new Handler();

    private FragmentManager fragmentManager;

    private ViewGroup contentLayout;

    private BasicEmptyView emptyView;

    private AMapLocationClient mlocationClient;

    private AMapLocationClientOption mLocationOption;

    private NearbyListFragment listFragment;

    private NearbyMapFragment mapFragment;

    private int fragment; // 0代表列表，1代表地图，要获取位置的fragment

    private AMapLocation curLocation;

    /**
     * Set when a fragment asked for a location before any was cached, and cleared once that
     * fragment has been sent one.
     */
    private boolean shouldNotifyFragment;

    private boolean isStartLocation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragmentManager = getSupportFragmentManager();
        listFragment = (NearbyListFragment) fragmentManager.findFragmentByTag("list");
        mapFragment = (NearbyMapFragment) fragmentManager.findFragmentByTag("map");

        if (listFragment == null && mapFragment == null)
            changeToList();
    }

    @Override
    protected void findView() {
        super.findView();
        contentLayout = (ViewGroup) findViewById(R.id.nearby_layout);
    }

    @Override
    protected void onStart() {
        super.onStart();
        startLocation();
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopLocation();
    }
    
    @Override
    public void onBackPressed() {
        // While the map is visible, Back goes to the map fragment instead of closing the activity.
        if(mapFragment!=null&&!mapFragment.isHidden())
            mapFragment.onBackPressed();
        else
            super.onBackPressed();
    }

    private void startLocation() {
        // The client is created only when none exists, so onStart and onNeedLocation never start a
        // second one. The loading dialog stays up until the next location callback, and the 30000
        // ms interval asks for a fix every 30 seconds.
        if (mlocationClient == null) {
            Utils.showDialog(NearByCustomerActivity.this, getString(R.string.positioning_loading));
            mlocationClient = new AMapLocationClient(this);
            mLocationOption = new AMapLocationClientOption();
            // 设置定位监听
            mlocationClient.setLocationListener(this);
            // 设置为高精度定位模式
            mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            mLocationOption.setInterval(30000);
            // 设置定位参数
            mlocationClient.setLocationOption(mLocationOption);
            // 启动定位
            mlocationClient.startLocation();
        }
    }

    private void stopLocation() {
        if (mlocationClient != null) {
            mlocationClient.stopLocation();
            mlocationClient.onDestroy();
        }
        // Clearing the field lets the next onStart build a fresh client; curLocation is kept, so
        // fragments still receive the last fix.
        mlocationClient = null;
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.customer_nearby;
    }

    @Override
    public void onLocationChanged(AMapLocation location) {
        // Every fix closes the dialog; a successful one replaces the cached location that
        // onNeedLocation returns.
        dismissDialog();
        // A null or failed fix keeps the previous location and leaves any pending fragment request
        // waiting.
        if (location == null || location.getErrorCode() != 0)
            return;
        curLocation = location;
        if (shouldNotifyFragment) {
            // Any value other than 0 routes the fix to the map fragment.
            if (fragment == 0) {
                listFragment.setLocation(location);
            } else {
                mapFragment.setLocation(location);
            }
            shouldNotifyFragment = false;
        }
    }

    @Override
    public AMapLocation onNeedLocation(int fragment) {
        // Returns the cached fix at once; otherwise it returns null and the fix reaches the
        // requesting fragment later through setLocation.
        AMapLocation location = null;
        if (curLocation != null) {
            location = curLocation;
        } else {
            startLocation();
            this.fragment = fragment;
            this.shouldNotifyFragment = true;
        }
        return location;
    }

    @Override
    public void run() {
        // Reports failure and stops positioning only if no fix has arrived by the time this runs.
        if (curLocation == null) {
            showToast("定位失败！！");
            dismissDialog();
            stopLocation();
        }
    }
    
    @Override
    public void changeToList() {
        FragmentTransaction tra = fragmentManager.beginTransaction();
        // The map is hidden rather than removed, so its fragment instance and state stay available
        // when switching back.
        if(mapFragment!=null)
            tra.hide(mapFragment);
        if (listFragment == null) {
            listFragment = new NearbyListFragment();
            tra.add(R.id.nearby_layout, listFragment, "list");
        } else {
            tra.show(listFragment);
        }
        tra.commit();
    }

    @Override
    public void changeToMap() {
        FragmentTransaction tra = fragmentManager.beginTransaction();
        if(listFragment!=null)
            tra.hide(listFragment);
        if (mapFragment == null) {
            mapFragment = new NearbyMapFragment();
            tra.add(R.id.nearby_layout, mapFragment, "map");
        } else {
            tra.show(mapFragment);
        }
        tra.commit();
    }

    @Override
    public void OnFinish() {
        finish();
    }

}
