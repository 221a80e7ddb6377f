/*
 * Runs the daily attendance screen: it shows today's start and end times and sign state, and signs
 * the user in or out at the current location. onCreate prepares a one-shot, high-accuracy location
 * client, requests the configured sign-in addresses into the static addrInfoList and loads today's
 * status. A sign button stores type, sure and showToast in fields, shows a progress dialog and
 * starts one location fix. onLocationChanged, or geoCoder when the fix has no address text, then
 * fills site and the coordinate strings and calls distance, which may snap them to a configured
 * address before commitSign posts them. A 707 reply opens a confirm dialog that reruns the whole
 * flow, and onDestroy clears the static list, releases the location client and cancels the two
 * load requests.
 */
package com.elvania.crm.activity.attendance;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps2d.AMapUtils;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.geocoder.GeocodeResult;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.amap.api.services.geocoder.RegeocodeResult;
import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;
import com.elvania.crm.activity.CommonActivity;
import com.elvania.crm.activity.dynamic.DynamicCreateActivity;
import com.elvania.crm.data.constant.Common;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.data.model.attendance.AttendanceAddressInfo;
import com.elvania.crm.data.model.attendance.AttendanceTodayInfo;
import com.elvania.crm.data.model.customer.CboValue;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.task.FunctionUpgradeTask;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.DateUtils;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.Utils;
import com.elvania.crm.util.attendance.AttendanceUtil;
import com.elvania.crm.widget.customer.ConfirmDialog;
import com.elvania.crm.widget.empty.BaseEmptyView;
import com.elvania.crm.widget.empty.BasicEmptyView;
import com.elvania.crm.widget.guide.AttendanceGuideView;
import com.elvania.saas.crm.R;

import java.util.HashMap;
import java.util.List;

import retrofit.RetrofitError;

/**
 * 考勤签到
 */
public class AttendanceCheckingInActivity extends CommonActivity implements View.OnClickListener, AMapLocationListener {

    /**
     * Created on the first reverse-geocode and reused afterwards; geoCoder replaces its listener
     * on every call.
     */
    private GeocodeSearch geocoderSearch;

    TextView tvWeek; // 星期

    TextView tvDate; // 日期

    Button btnRecord; // 签到记录

    TextView tvGoWorkTime; // 上班时间

    TextView tvGoWorkLateTime; // 上班迟到时间

    TextView tvGoWorkSignTime; // 上班签到时间

    Button btnGoWorkSign; // 上班签到按钮

    TextView tvOffWorkTime; // 下班时间

    TextView tvOffWorkLateTime; // 下班早退时间

    TextView tvOffWorkSignTime; // 下班签到时间

    Button btnOffWorkSign; // 下班签到按钮

    /**
     * Handle of the latest sign submission made by commitSign; each submission overwrites it.
     */
    RequestResult signInRequestResult;

    private RequestResult<AttendanceTodayInfo> attendanceRequestResult; // 获取签到时间

    private boolean isLocatComplete;

    BasicEmptyView emptyView; // 空页面

    private Context mContext;

    /**
     * Sign kind of the pending request: 0 for going to work, 1 for leaving. signIn sets it, and
     * commitSign and its success callback read it later to build the request and choose the toast.
     */
    private int type;

    /**
     * Value sent as "sure"; both sign buttons pass 1 and the late or early confirmation dialog
     * passes 0.
     */
    private int sure;

    /**
     * True for the go-work button and the confirm retry, false for the off-work button. It is
     * forwarded to the request proxy, and when it is false commitSign's error callback shows the
     * server message itself.
     */
    private boolean showToast;

    /**
     * Static, so every instance of this screen shares it. getAddressList fills it, onDestroy sets
     * it to null, and distance treats null or empty as no configured addresses.
     */
    public static List<AttendanceAddressInfo> addrInfoList;

    private AMapLocationClient mlocationClient;

    private AMapLocationClientOption mLocationOption;

    /**
     * Handle of the address list request; it is cancelled before a new one starts and in
     * onDestroy.
     */
    private RequestResult<List<AttendanceAddressInfo>> request;

    /**
     * Address text of the current fix. Together with longitudes and latitudes it must be non-empty
     * for commitSign to submit.
     */
    String site;

    /**
     * Coordinates are kept as strings because they go straight into the request map; distance
     * parses them back to doubles.
     */
    String longitudes;

    String latitudes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The back icon finishes the screen and the settings icon opens the sign-in address list.
        setTvLeft(0, R.mipmap.common_back);
        setTvRightNext(0, R.mipmap.common_setting);
        getTopbarTitle().setText(R.string.attendance_checking);
        // The location client is ready before any click, and the address request starts here,
        // ahead of any sign attempt; if it has not returned when distance runs, the raw location
        // is submitted.
        initLocation();
        getAddressList();
        loadData();
        mContext = this;
    }

    @Override
    protected void findView() {
        super.findView();

        tvWeek = (TextView) findViewById(R.id.attendance_cheking_in_tv_week);

        tvDate = (TextView) findViewById(R.id.attendance_cheking_in_tv_date);
        btnRecord = (Button) findViewById(R.id.attendance_cheking_btn_record);

        tvGoWorkTime = (TextView) findViewById(R.id.attendance_cheking_in_tv_go_work_time);
        tvGoWorkLateTime = (TextView) findViewById(R.id.attendance_cheking_in_tv_go_work_late_time);
        tvGoWorkSignTime = (TextView) findViewById(R.id.attendance_cheking_in_tv_go_work_sign_time);
        btnGoWorkSign = (Button) findViewById(R.id.attendance_cheking_in_btn_go_work_sign);

        tvOffWorkTime = (TextView) findViewById(R.id.attendance_cheking_in_tv_off_work_time);
        tvOffWorkLateTime = (TextView) findViewById(R.id.attendance_cheking_in_tv_off_work_late_time);
        tvOffWorkSignTime = (TextView) findViewById(R.id.attendance_cheking_in_tv_off_work_sign_time);
        btnOffWorkSign = (Button) findViewById(R.id.attendance_cheking_in_btn_off_work_sign);

        emptyView = (BasicEmptyView) findViewById(R.id.emptyview);
    }

    @Override
    protected void setListener() {
        super.setListener();

        btnRecord.setOnClickListener(this);
        btnGoWorkSign.setOnClickListener(this);
        btnOffWorkSign.setOnClickListener(this);
        // The generic check-in entry shares one click handler with the three buttons above.
        findViewById(R.id.attendance_cheking_in_sign).setOnClickListener(this);
        // Tapping the error state retries only the today-status request, not the address list.
        emptyView.setEmptyViewListener(new BaseEmptyView.EmptyViewListener() {

            @Override
            public void onErrorViewClick(BaseEmptyView emptyView) {
                loadData();
            }
        });
    }

    @Override
    protected void onTvLeftClick() {
        finish();
    }

    /**
     * 规则管理
     */
    @Override
    protected void onTvRightNextClick() {
        // Opens the list of configured sign-in addresses.
        Intent intent = new Intent(AttendanceCheckingInActivity.this, AttendanceAddressListActivity.class);
        startActivity(intent);
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.attendance_cheking_in;
    }

    /**
     * 初始化定位
     */
    private void initLocation() {
        // Prevents building a second client; deactivate nulls the field so that the next signIn
        // rebuilds it here.
        if (mlocationClient == null) {
            mlocationClient = new AMapLocationClient(this);
            mLocationOption = new AMapLocationClientOption();
            // 设置定位监听
            mlocationClient.setLocationListener(this);
            // 设置为高精度定位模式
            mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
            // 设置只定位一次
            mLocationOption.setOnceLocation(true);
            // 设置定位参数
            mlocationClient.setLocationOption(mLocationOption);
        }
    }

    /**
     * 位置搜索
     * 
     * @param latitude
     * @param longitude
     */
    private void geoCoder(double latitude, double longitude) {
        // Fallback used when the location fix has no address text: it reverse-geocodes the
        // coordinates and, on success, hands over to distance just as onLocationChanged does.
        logger.debug("geoCoder ==>");
        if (geocoderSearch == null)
            geocoderSearch = new GeocodeSearch(this);
        // Searches within 500 meters of the point; the last argument names the coordinate system
        // of the input point.
        RegeocodeQuery query = new RegeocodeQuery(new LatLonPoint(latitude, longitude), 500F, "autonavi");
        geocoderSearch.setOnGeocodeSearchListener(new GeocodeSearch.OnGeocodeSearchListener() {

            @Override
            public void onRegeocodeSearched(RegeocodeResult regeocodeResult, int rCode) {
                logger.debug("onRegeocodeSearched -->" + rCode + "getRegeocodeAddress -->"
                        + (regeocodeResult != null ? regeocodeResult.getRegeocodeAddress() : null));
                // The geocoder reports success with code 1000. Any other code, a null result or a
                // null address closes the progress dialog and shows a failure toast.
                if (rCode == 1000 && regeocodeResult != null && regeocodeResult.getRegeocodeAddress() != null) {
                    List<PoiItem> poiInfos = regeocodeResult.getRegeocodeAddress().getPois();
                    // When the result is code 1000 but has no POIs, the progress dialog is closed
                    // and the failure message is shown.
                    if (poiInfos != null && poiInfos.size() > 0) {
                        logger.debug("onRegeocodeSearched -->success");
                        PoiItem poiItem = poiInfos.get(0);
                        // Only the first POI is used. Its snippet and title form the site, and its
                        // own coordinates replace those of the fix, so the point submitted is the
                        // POI's location rather than the device's.
                        site = poiItem.getSnippet() + poiItem.getTitle();
                        longitudes = String.valueOf(poiItem.getLatLonPoint().getLongitude());
                        latitudes = String.valueOf(poiItem.getLatLonPoint().getLatitude());
                        isLocatComplete = true;
                        distance();
                    } else {
                        dismissDialog();
                        Utils.showToast("签到失败");
                    }
                } else {
                    logger.debug("onRegeocodeSearched -fail->");
                    dismissDialog();
                    Utils.showToast("签到失败");
                }
            }

            @Override
            public void onGeocodeSearched(GeocodeResult geocodeResult, int rCode) {}
        });
        // The search runs asynchronously; its result arrives in the listener set above.
        geocoderSearch.getFromLocationAsyn(query);
    }

    /**
     * 获取数据
     */
    private void loadData() {
        // Shows the loading state and cancels any earlier status request, so only one callback can
        // fill the views, then asks for today's status.
        logger.debug("loadData --->");
        emptyView.showLoading();
        if (attendanceRequestResult != null) {
            attendanceRequestResult.cancle();
            attendanceRequestResult = null;
        }
        HashMap<String, String> map = new HashMap<String, String>();

        attendanceRequestResult =
                HttpRequestProxy.getInstance().request(AttendanceTodayInfo.class,
                        R.string.action_attend_todayAttendStatus, map, new SubRequestCallback<AttendanceTodayInfo>() {

                            @Override
                            public void success(AttendanceTodayInfo attendanceTodayInfo) {
                                // The attendance guide view is shown on every successful load,
                                // before the returned data is checked.
                                AttendanceGuideView attendanceGuideView =
                                        new AttendanceGuideView(AttendanceCheckingInActivity.this);
                                attendanceGuideView.showAttendance();
                                if (attendanceTodayInfo != null) {
                                    emptyView.showContent();
                                    // Both rule times must be present to render the sign state.
                                    // Without them the user is told that no rule applies, both
                                    // sign buttons are disabled, and only the date and weekday are
                                    // shown.
                                    if (StringUtils.hasLength(attendanceTodayInfo.getBeginTime())
                                            && StringUtils.hasLength(attendanceTodayInfo.getEndTime())) {
                                        logger.debug("loadData --success->");
                                        initViewData(attendanceTodayInfo);
                                    } else {
                                        showToast("暂未应用考勤规则，请设置考勤规则");
                                        logger.debug("loadData --暂未应用考勤规则，请设置考勤规则->");
                                        btnGoWorkSign.setEnabled(false);
                                        btnOffWorkSign.setEnabled(false);
                                        setWeekAndDate(attendanceTodayInfo.getSignDate());
                                    }
                                }
                            }

                            // A response error and a server failure both switch to the error view,
                            // whose tap calls loadData again.
                            @Override
                            public void responseError(int resultCode, String errorMessage) {
                                logger.debug("loadData --responseError->");
                                emptyView.showError();
                            }

                            @Override
                            public void serverFailure(RetrofitError error) {
                                logger.debug("loadData --serverFailure->");
                                emptyView.showError();
                            }
                        }, true);
    }

    /**
     * 获取签到位置信息
     */
    private void getAddressList() {
        // Requests the configured sign-in locations. The result is only stored here; distance
        // reads it later.
        HashMap<String, String> map = new HashMap<String, String>();
        if (request != null) {
            request.cancle();
            request = null;
        }
        // A Gson TypeToken is needed because the reply is a generic Result wrapping a list, which
        // a plain class literal cannot express.
        request =
                HttpRequestProxy.getInstance().request(
                        new TypeToken<Result<List<AttendanceAddressInfo>>>() {}.getType(),
                        R.string.action_attendance_signinSetting_list, map,
                        new SubRequestCallback<List<AttendanceAddressInfo>>() {

                            @Override
                            public void success(List<AttendanceAddressInfo> addressInfoList) {
                                addrInfoList = addressInfoList;
                            }

                            @Override
                            public void responseError(int resultCode, String errorMessage) {
                                // Code 999666 starts FunctionUpgradeTask with the server message.
                                // Other error codes and server failures are ignored and leave
                                // addrInfoList as it was.
                                if (resultCode == 999666) {
                                    new FunctionUpgradeTask(mContext, errorMessage)
                                            .execute();
                                }
                            }

                            @Override
                            public void serverFailure(RetrofitError error) {}
                        }, true);
    }

    /**
     * Chooses which location to submit. For each configured address it measures the straight-line
     * distance in meters from the fix, and the first address closer than its radius wins: that
     * address's site plus local address, and its own coordinates, replace the values of the fix.
     * Example: a fix 80 m from an address with radius 100 is replaced by that address, while at
     * 120 m the loop moves on. With no match, or no configured addresses, the fix is submitted
     * unchanged, so commitSign runs exactly once on every path.
     */
    private void distance() {
        if (addrInfoList != null && addrInfoList.size() > 0) {
            logger.debug("distance -addressSize->" + addrInfoList.size());
            for (AttendanceAddressInfo addressInfo : addrInfoList) {
                LatLng latLng = new LatLng(addressInfo.getLatitude(), addressInfo.getLongitude());
                // The fix is parsed again on each iteration from the strings set by
                // onLocationChanged or geoCoder.
                LatLng local = new LatLng(Double.parseDouble(latitudes), Double.parseDouble(longitudes));
                float distance = AMapUtils.calculateLineDistance(local, latLng);
                // The comparison is strict, so a fix exactly on the radius does not match.
                if (distance < addressInfo.getRadius()) {
                    logger.debug("distance -find address->");
                    site = addressInfo.getSite() + addressInfo.getLocalAddr();
                    longitudes = String.valueOf(latLng.longitude);
                    latitudes = String.valueOf(latLng.latitude);
                    commitSign();
                    return;
                }
            }
            logger.debug("distance -no find add commitSign ->");
            commitSign();
        } else {
            logger.debug("distance -no find add commitSign ->");
            commitSign();
        }
    }

    /**
     * 填充数据
     * 
     * @param attendanceTodayInfo
     */
    private void initViewData(AttendanceTodayInfo attendanceTodayInfo) {
        // Fills the time labels, the date and both sign sections from a status object. It is used
        // after loadData and again after a successful sign submission.
        String beginTime = attendanceTodayInfo.getBeginTime();
        String endTime = attendanceTodayInfo.getEndTime();
        if (StringUtils.hasLength(beginTime)) {
            // The server's times carry a date prefix, and removing it turns "1970-01-01 09:00:00"
            // into "09:00:00" before AttendanceUtil.subSting shortens it for display. replaceAll
            // treats the pattern as a regex, which matches literally here because it contains no
            // special characters.
            beginTime = beginTime.replaceAll("1970-01-01 ", "");
            tvGoWorkTime.setText(AttendanceUtil.subSting(beginTime, 5));
        }
        if (StringUtils.hasLength(endTime)) {
            endTime = endTime.replaceAll("1970-01-01 ", "");
            tvOffWorkTime.setText(AttendanceUtil.subSting(endTime, 5));
        }

        String signDate = attendanceTodayInfo.getSignDate();
        // Date and weekday both come from the sign date string, through AttendanceUtil and
        // DateUtils.
        setWeekAndDate(signDate);

        int islate = attendanceTodayInfo.getIslate();
        changeGoWorkSignBtn(islate, attendanceTodayInfo);

        int isleftearly = attendanceTodayInfo.getIsleftearly();
        changeOffWorkSignBtn(isleftearly, attendanceTodayInfo);
    }

    /**
     * Does nothing when the date is null or empty, so the previous labels stay.
     */
    private void setWeekAndDate(String signDate) {
        if (StringUtils.hasLength(signDate)) {
            tvDate.setText(AttendanceUtil.subSting(signDate, 10));
            tvWeek.setText(DateUtils.getWeekday(signDate));
        }
    }

    /**
     * 上班打卡
     * 
     * @param islate
     * @param attendanceTodayInfo
     */
    private void changeGoWorkSignBtn(int islate, AttendanceTodayInfo attendanceTodayInfo) {
        // With islate 0 the button and the late label are hidden and the sign-in time is shown.
        // With 1 the button is hidden but the late label stays, filled with the formatted late
        // time. Any other value leaves the views unchanged, so the button stays visible.
        if (islate == 0) {
            btnGoWorkSign.setVisibility(View.GONE);
            tvGoWorkLateTime.setVisibility(View.GONE);
            String signinTime = AttendanceUtil.getSignInTime(attendanceTodayInfo.getSigninTime());
            tvGoWorkSignTime.setText(signinTime);
        } else if (islate == 1) {
            btnGoWorkSign.setVisibility(View.GONE);
            String signinTime = AttendanceUtil.getSignInTime(attendanceTodayInfo.getSigninTime());
            tvGoWorkSignTime.setText(signinTime);
            tvGoWorkLateTime.setText(String.format(getString(R.string.attendance_late_time),
                    DateUtils.getFormatTime(attendanceTodayInfo.getLatetime())));
        }
    }

    /**
     * 下班打卡
     * 
     * @param isleftearly
     * @param attendanceTodayInfo
     */
    private void changeOffWorkSignBtn(int isleftearly, AttendanceTodayInfo attendanceTodayInfo) {
        // Handles leaving in the same three ways: 0 hides the button and the early label, 1 shows
        // the early-leave time, and other values keep the button.
        if (isleftearly == 0) {
            btnOffWorkSign.setVisibility(View.GONE);
            tvOffWorkLateTime.setVisibility(View.GONE);
            String signinTime = AttendanceUtil.getSignInTime(attendanceTodayInfo.getSignoutTime());
            tvOffWorkSignTime.setText(signinTime);
        } else if (isleftearly == 1) {
            btnOffWorkSign.setVisibility(View.GONE);
            String signinTime = AttendanceUtil.getSignInTime(attendanceTodayInfo.getSignoutTime());
            tvOffWorkSignTime.setText(signinTime);
            tvOffWorkLateTime.setText(String.format(getString(R.string.attendance_leave_early_time),
                    DateUtils.getFormatTime(attendanceTodayInfo.getLefttime())));
        }
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.attendance_cheking_btn_record: // 签到记录
                // Each branch first records a Umeng analytics event named for the action.
                MobclickAgent.onEvent(this, "ar_subordinate");
                intent = new Intent(AttendanceCheckingInActivity.this, AttendanceRecordActivity.class);
                startActivity(intent);
                break;
            case R.id.attendance_cheking_in_btn_go_work_sign: // 上班签到
                MobclickAgent.onEvent(this, "ar_Sign");
                // Going to work submits type 0 with showToast true; leaving submits type 1 with
                // showToast false. Both start with sure 1.
                signIn(0, 1, true);
                break;
            case R.id.attendance_cheking_in_btn_off_work_sign: // 下班签到
                MobclickAgent.onEvent(this, "ar_Sign_out");
                signIn(1, 1, false);
                break;
            case R.id.attendance_cheking_in_sign: // 签到
                MobclickAgent.onEvent(this, "ar_Check_in");
                // Only users with the Customer query privilege may open the check-in composer;
                // everyone else sees the no-privilege tip.
                if (DataUtils.isPrivileged("Customer","query", DataUtils.getUserId())) {
                    // The composer opens in the customer item group with the face, image and file
                    // buttons visible and a preset category labelled with the call-sign string.
                    Intent checkInIntent = new Intent(this, DynamicCreateActivity.class);
                    checkInIntent.putExtra("actionType", 2);
                    checkInIntent.putExtra("groupTypeId", Common.ItemTypeEnum.Customer.getValue());
                    checkInIntent.putExtra("mDynamicType", 18);
                    checkInIntent.putExtra("topBarTitle", getResources().getString(R.string.call_sign));
                    checkInIntent.putExtra("isBtnFaceVisible", true);
                    checkInIntent.putExtra("isBtnImageVisible", true);
                    checkInIntent.putExtra("isEmpty2Visible", true);
                    checkInIntent.putExtra("isBtnFileVisible", true);
                    checkInIntent.putExtra("isEmpty3Visible", true);
                    CboValue cboValue = new CboValue();
                    cboValue.setLabel(getResources().getString(R.string.call_sign));
                    cboValue.setValue("66");
                    checkInIntent.putExtra("cboValue", cboValue);
                    startActivity(checkInIntent);
                } else {
                    Utils.showNoPrivilegesTips();
                }
                break;
            default:
                break;
        }
    }

    /**
     * 签到
     * 
     * @param type
     * @param sure 是否确认强制签到
     */
    private void signIn(int type, int sure, boolean showToast) {
        // Starting point of every sign attempt, including the confirm retry.
        logger.debug("signIn -->" + type);
        // Rebuilds the client if deactivate has released it.
        if (mlocationClient == null) {
            initLocation();
        }
        // These fields carry the request through the asynchronous location and geocode callbacks
        // to commitSign, so a second click before the fix arrives overwrites them.
        this.type = type;
        this.sure = sure;
        this.showToast = showToast;
        // The progress dialog opened here is closed on every exit path: in commitSign's callbacks,
        // in its missing-address branch, and in each failure branch of the location and geocode
        // callbacks.
        Utils.showDialog(this, "正在定位中");
        // In one-shot mode each start delivers a single onLocationChanged callback.
        mlocationClient.startLocation();
    }

    /**
     * Posts the sign request only when site and both coordinate strings are non-empty; otherwise
     * it shows the sign-in failure toast.
     */
    private void commitSign() {
        if (StringUtils.hasLength(site) && StringUtils.hasLength(longitudes) && StringUtils.hasLength(latitudes)) {
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("type", String.valueOf(type));
            map.put("sure", String.valueOf(sure));
            map.put("site", site);
            // name falls back to an empty string when no login is stored.
            map.put("name", DataUtils.getLogin() == null ? "" : DataUtils.getLogin().getUserName());
            map.put("longitude", String.valueOf(longitudes));
            // The latitude is sent under the key "dimensionality", and employeeId becomes the
            // owner field.
            map.put("dimensionality", String.valueOf(latitudes));
            map.put("CONSTANT_OWNERID", "" + employeeId);

            // showToast is passed as the proxy's last argument, where the load requests pass true.
            signInRequestResult =
                    HttpRequestProxy.getInstance().request(AttendanceTodayInfo.class,
                            R.string.action_attend_addAttendance, map, new SubRequestCallback<AttendanceTodayInfo>() {

                                @Override
                                public void success(AttendanceTodayInfo attendanceTodayInfo) {
                                    logger.debug("commitSign success ->");
                                    dismissDialog();
                                    // The toast depends on the type stored by signIn: 0 gives the
                                    // sign-in message and any other value the sign-out message.
                                    // The returned status, if present, refreshes the screen
                                    // without a reload.
                                    if (type == 0) {
                                        showToast(R.string.attendance_sign_success);
                                    } else {
                                        showToast(R.string.attendance_end_sign);
                                    }
                                    if (attendanceTodayInfo != null) {
                                        initViewData(attendanceTodayInfo);
                                    }
                                }

                                @Override
                                public void responseError(int resultCode, String errorMessage) {
                                    logger.debug("commitSign responseError ->" + resultCode + "errorMessage"
                                            + errorMessage);
                                    dismissDialog();
                                    // Code 707 asks the user to confirm a late or early sign.
                                    // Confirming calls signIn(type, 0, true), which resubmits
                                    // the same type with sure 0.
                                    if (resultCode == 707) {
                                        sureSingInDialog();
                                    } else if (!showToast) {
                                        showToast(errorMessage);
                                    }
                                }

                                // A server failure only closes the dialog; any message to the user
                                // depends on the proxy and the showToast flag passed below.
                                @Override
                                public void serverFailure(RetrofitError error) {
                                    dismissDialog();
                                    logger.debug("commitSign serverFailure ->");
                                }
                            }, showToast);
        } else {
            // Reached when site or one of the coordinate strings is empty.
            logger.debug("commitSign get addrss fail ->");
            showToast(R.string.attendance_sign_in_fail);
            dismissDialog();
        }
    }

    /**
     * 定位回调
     */
    @Override
    public void onLocationChanged(AMapLocation aMapLocation) {
        // Receives the single fix started by signIn.
        logger.debug("onLocationChanged -->" + (aMapLocation != null));
        if (aMapLocation != null) {
            // Error code 0 is success. If the fix carries address text it is used directly;
            // otherwise the coordinates go to geoCoder, which supplies a POI address.
            if (aMapLocation.getErrorCode() == 0) {
                site = aMapLocation.getAddress();
                logger.debug("onLocationChanged -success->" + site);
                if (StringUtils.hasLength(site)) {
                    longitudes = String.valueOf(aMapLocation.getLongitude());
                    latitudes = String.valueOf(aMapLocation.getLatitude());
                    isLocatComplete = true;
                    distance();
                } else {
                    geoCoder(aMapLocation.getLatitude(), aMapLocation.getLongitude());
                }
            } else if (aMapLocation.getErrorCode() == 12) {
                dismissDialog();
                Utils.showToast("请在设备的设置中开启定位权限");
                logger.debug("onLocationChanged -->请在设备的设置中开启定位权限");
            } else {
                dismissDialog();
                Utils.showToast(aMapLocation.getErrorInfo());
                logger.debug("onLocationChanged -->" + aMapLocation.getErrorInfo());
            }
        } else {
            dismissDialog();
            Utils.showToast("定位失败");
            logger.debug("onLocationChanged -->定位失败");
        }
    }

    /**
     * 迟到，早退提示框
     */
    private void sureSingInDialog() {
        // Confirming starts a fresh location fix through signIn with the stored type, so the retry
        // may submit a different position than the first attempt. Cancel only dismisses the
        // dialog, and the dismiss listener does nothing.
        final ConfirmDialog confirmDialog = new ConfirmDialog(this);
        confirmDialog.setMessageText(getString(R.string.attendance_sigout_tip));
        confirmDialog.setShowConfirm(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                confirmDialog.dismiss();
                signIn(type, 0, true);
            }
        });
        confirmDialog.setmCancelClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                confirmDialog.dismiss();
            }
        });
        confirmDialog.setDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {

            }
        });
        confirmDialog.show();
    }

    /**
     * 停止定位并释放定位客户端
     */
    public void deactivate() {
        // The null check turns repeat calls into no-ops, and nulling the field lets signIn rebuild
        // the client later.
        if (mlocationClient != null) {
            mlocationClient.stopLocation();
            mlocationClient.onDestroy();
        }
        mlocationClient = null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the static list stops a later instance from matching against this instance's
        // addresses before its own request returns.
        addrInfoList = null;
        deactivate();
        if (request != null) {
            request.cancle();
            request = null;
        }
        if (attendanceRequestResult != null) {
            attendanceRequestResult.cancle();
            attendanceRequestResult = null;
        }
    }

}
