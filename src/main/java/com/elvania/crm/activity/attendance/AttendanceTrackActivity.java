/*
 * Draws one day's attendance track on an AMap map from the AttendanceDayData passed under the
 * "data" extra. initData walks the check list from its last entry to its first, building mPoints
 * in that reversed order, and takes the start time from the last entry and the end time from the
 * first. initLocation must run after it: it places one marker per point, joins the points with a
 * polyline when there are at least two, and centres the camera on the first point. Index i in
 * mPoints corresponds to dataList entry size - 1 - i.
 */
package com.elvania.crm.activity.attendance;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.SupportMapFragment;
import com.amap.api.maps2d.UiSettings;
import com.amap.api.maps2d.model.BitmapDescriptor;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.maps2d.model.PolylineOptions;
import com.elvania.crm.activity.CommonActivity;
import com.elvania.crm.data.model.attendance.AttendanceCheckingData;
import com.elvania.crm.data.model.attendance.AttendanceDayData;
import com.elvania.crm.util.DateUtils;
import com.elvania.saas.crm.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AttendanceTrackActivity extends CommonActivity {

    private AMap aMap;
    private SupportMapFragment mapFragment;
    /**
     * Map positions in drawing order, the reverse of dataList; empty when no data arrived, so
     * initLocation draws nothing.
     */
    private List<LatLng> mPoints = new ArrayList<LatLng>();
    private AttendanceDayData data;
    private List<AttendanceCheckingData> dataList;
    private TextView tvTimeStart;
    private TextView tvTimeEnd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getTopbarTitle().setText(R.string.attendance_track);
        setTvLeft(0, R.mipmap.common_back);
        Intent i = getIntent();
        if (i != null) {
            // With no extra, data stays null and the time labels keep their layout state.
            data = (AttendanceDayData) i.getSerializableExtra("data");
        }
        // initData must come first because initLocation reads the mPoints and dataList it builds.
        initData();
        initLocation();
    }

    @Override
    protected void onDestroy() {
        if (aMap != null) {
            // Removes the markers and polyline added in initLocation before the activity is
            // destroyed.
            aMap.clear();
        }
        super.onDestroy();
    }

    @Override
    protected void findView() {
        super.findView();
        tvTimeStart = (TextView) findViewById(R.id.attendance_track_time_start);
        tvTimeEnd = (TextView) findViewById(R.id.attendance_track_time_end);
    }

    @Override
    protected void setListener() {
        super.setListener();
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.attendance_track;
    }

    @Override
    protected void onTvLeftClick() {
        finish();
    }

    private void initData() {
        if (data != null) {
            dataList = data.getDailyData();
            mPoints = new ArrayList<LatLng>();
            String timeStart = null;
            String timeEnd = null;
            if (dataList != null) {
                // Reverse walk: with dataList [check-out, check-in], mPoints becomes [check-in,
                // check-out], timeStart comes from index 1 and timeEnd from index 0. With one
                // entry, index 0 is also size - 1, so only the start label is filled and the end
                // label is hidden.
                for (int i = dataList.size() - 1; i >= 0; i--) {
                    AttendanceCheckingData item = dataList.get(i);
                    LatLng p = new LatLng(item.getSignindimensionality(),
                            item.getSigninlongitude());
                    mPoints.add(p);
                    if (i == dataList.size() - 1) {
                        // 打卡数组最后一个为上班时间
                        timeStart = "上班时间：  "
                                + DateUtils.getTimeString(new Date(item
                                .getSignintime()));
                    } else if (i == 0) {
                        // 打卡数组第一个为下班时间
                        timeEnd = "下班时间： "
                                + DateUtils.getTimeString(new Date(item
                                .getSignintime()));
                    }
                }
            }

            // A label with no matching entry is hidden rather than left blank; an empty list hides
            // both.
            if (timeStart == null) {
                tvTimeStart.setVisibility(View.GONE);
            } else {
                tvTimeStart.setText(timeStart);
            }
            if (timeEnd == null) {
                tvTimeEnd.setVisibility(View.GONE);
            } else {
                tvTimeEnd.setText(timeEnd);
            }
        }
    }

    private void initLocation() {
        mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.mapFrm);
        aMap = mapFragment.getMap();
        UiSettings uiSettings = aMap.getUiSettings();
        uiSettings.setCompassEnabled(true);// 设置罗盘标识可视.
        uiSettings.setZoomGesturesEnabled(true);// 设置是否可缩放手势

        //添加marker
        for (int i = 0; i < mPoints.size(); i++) {
            // Picks the dataList entry that produced mPoints[i], so each marker's title describes
            // the same check as its position.
            AttendanceCheckingData data = dataList.get(mPoints.size() - 1 - i);
            if (i == 0) {// 根据第一个经纬度确定地图中心
                // Zoom level 16 around the first point, the start of the day.
                aMap.animateCamera(CameraUpdateFactory.newLatLngZoom(mPoints.get(i), 16));
            }
            BitmapDescriptor bitmap;
            // The first point gets the start icon, the last the stop icon and the rest the plain
            // marker; a single point is drawn only as a start.
            if (i == 0) {
                bitmap = BitmapDescriptorFactory
                        .fromResource(R.mipmap.map_marker_start);
            } else if (i == mPoints.size() - 1) {
                bitmap = BitmapDescriptorFactory
                        .fromResource(R.mipmap.map_marker_stop);
            } else {
                bitmap = BitmapDescriptorFactory
                        .fromResource(R.mipmap.map_marker);
            }
            MarkerOptions option = new MarkerOptions().position(mPoints.get(i)).icon(bitmap);
            option.title("打卡时间：" + DateUtils.getTimeString(new Date(data.getSignintime())) + "\n打卡地点：" + data.getSigninsite());
            aMap.addMarker(option);
        }

        //添加polyline
        if (mPoints != null && mPoints.size() > 1) {
            PolylineOptions polylineOption = new PolylineOptions().width(5).color(Color.BLUE);
            for (int j = 0; j < mPoints.size(); j++) {
                polylineOption.add(mPoints.get(j));
            }
            aMap.addPolyline(polylineOption);
        }

        aMap.setOnMarkerClickListener(new AMap.OnMarkerClickListener() {

            @Override
            public boolean onMarkerClick(Marker arg0) {
                showToast(arg0.getTitle());
                // Returning true marks the click as handled once the title has been shown as a
                // toast.
                return true;
            }
        });
    }
}
