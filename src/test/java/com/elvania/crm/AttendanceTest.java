package com.elvania.crm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.amap.api.services.core.PlatformGeocoder;
import com.elvania.crm.activity.MainPagerIndicatorActivity;
import com.elvania.crm.activity.attendance.AttendanceAddressListActivity;
import com.elvania.crm.activity.attendance.AttendanceCheckingInActivity;
import com.elvania.crm.activity.attendance.AttendanceRecordActivity;
import com.elvania.crm.activity.attendance.AttendanceTrackActivity;
import com.elvania.crm.activity.lbs.LBSMainActivity;
import com.elvania.crm.activity.login.PreLoginActivity;
import com.elvania.crm.activity.SearchActivity;
import com.elvania.crm.activity.SettingActivity;
import com.elvania.crm.fragment.lbs.AMapLBSFragment;
import com.elvania.crm.fragment.login.WelcomeFragment;
import com.elvania.crm.service.SyncDataService;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshListView;
import com.elvania.saas.crm.R;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/**
 * Attendance, against the stand-in CRM server, with the device's position given to Robolectric's
 * LocationManager and Geocoder: a colleague checks in at the company's place and out elsewhere
 * before the working day ends (confirmed), then the administrator finds the day in the colleague's
 * records and opens its track; the company's places are listed and one is deleted; a company with
 * no rule, a late check-in (its day listed with no check-out time, in this week's records and not in
 * last week's or last month's), a position with no address, and one with no place near.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AttendanceTest.DeviceGeocoder.class)
public class AttendanceTest extends SignInSteps {

    static final String COLLEAGUE = "13900139000";
    static final String COLLEAGUE_PASSWORD = "other123";

    @Test
    public void aColleaguesCheckInAndOutShowInTheRecordsAndTheTrack() {
        long dbid = standIn.console().register(PHONE, PASSWORD, "张伟", "星河贸易");
        standIn.console().addMember(dbid, COLLEAGUE, COLLEAGUE_PASSWORD, "李娜");
        // The working day ends at the day's last second, so checking out is early; checking in is on time.
        standIn.console().setAttendanceRule(dbid, "23:59:59", "23:59:59");
        standIn.console().addAttendancePlace(dbid, "北京市东城区东长安街", "星河贸易总部", 39.9087, 116.3975, 300);

        logIn(loginPage(), COLLEAGUE, COLLEAGUE_PASSWORD);
        Activity main = walker.awaitStart(MainPagerIndicatorActivity.class, 20).activity;
        Activity check = checkingIn(main);
        assertTrue("the rule's hours show", walker.awaitText(check, "23:59", 10));
        assertTrue("the places are loaded", walker.until(() -> AttendanceCheckingInActivity.addrInfoList != null && !AttendanceCheckingInActivity.addrInfoList.isEmpty(), 10));

        // About 40 m from the place: inside its range.
        at(check, 39.9090, 116.3978, "北京市东城区正义路2号");
        walker.tap(check, R.id.attendance_cheking_in_btn_go_work_sign);
        assertTrue("checked in: " + ShadowToast.getTextOfLatestToast(), walker.until(() -> check.getString(R.string.attendance_sign_success).equals(ShadowToast.getTextOfLatestToast()), 10));
        assertFalse("the check-in button is gone", check.findViewById(R.id.attendance_cheking_in_btn_go_work_sign).isShown());
        String in = text(check, R.id.attendance_cheking_in_tv_go_work_sign_time);
        assertTrue(in, in.matches("\\d\\d:\\d\\d"));

        // 400 m away: outside the range, so the device's own address is kept.
        at(check, 39.9123, 116.3975, "北京市东城区东华门大街");
        walker.tap(check, R.id.attendance_cheking_in_btn_off_work_sign);
        assertTrue("an early check-out asks first", walker.until(() -> ScreenWalker.dialogTexts().contains(check.getString(R.string.attendance_sigout_tip)), 10));
        walker.tapInDialog(check.getString(R.string.confirm));
        assertTrue("checked out", walker.until(() -> check.getString(R.string.attendance_end_sign).equals(ShadowToast.getTextOfLatestToast()), 10));
        assertTrue(walker.until(() -> text(check, R.id.attendance_cheking_in_tv_off_work_late_time).startsWith("早退"), 10));
        walker.show(check);

        check.finish();
        logOut(main);
        Activity own = checkingIn(logInAgain());
        walker.tap(own, R.id.attendance_cheking_btn_record);
        Activity records = walker.awaitStart(AttendanceRecordActivity.class, 10, own).activity;
        walker.tap(records, R.id.common_bottom_employee);
        assertTrue("the colleague can be chosen", walker.awaitText(records, "李娜", 10));
        walker.tapText(records.findViewById(R.id.lv_pop), "李娜");
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        assertTrue("the colleague's day is listed", walker.awaitText(records, today, 10));
        assertTrue(ScreenWalker.texts(records).toString(), ScreenWalker.texts(records).contains("签到 " + in));
        assertTrue(ScreenWalker.texts(records).contains(records.getString(R.string.attendance_sign_leave_early)));
        walker.show(records);

        walker.tapItem(((PullToRefreshListView) records.findViewById(R.id.attendance_record_list)).getRefreshableView(), today);
        Activity track = walker.awaitStart(AttendanceTrackActivity.class, 10, records).activity;
        String start = text(track, R.id.attendance_track_time_start);
        String end = text(track, R.id.attendance_track_time_end);
        assertTrue(start, start.startsWith("上班时间：") && start.contains(in));
        assertTrue(end, end.startsWith("下班时间："));
        // The map draws nothing here; the point on screen is the check-in's, at the company's place.
        assertEquals(Collections.singletonList("打卡时间：" + in + "\n打卡地点：北京市东城区东长安街星河贸易总部"), points(track));
        walker.show(track);
        // The settings screen (logging out) asks its switches, which the work-report area's stand-in answers.
        java.util.List<String> unanswered = new java.util.ArrayList<>(standIn.console().unanswered());
        unanswered.remove("/userSettingSwitch/query");
        assertEquals(Collections.emptyList(), unanswered);
    }

    @Test
    public void aColleagueIsFoundByTheRecordsSearchAndChosen() {
        long dbid = standIn.console().register(PHONE, PASSWORD, "张伟", "星河贸易");
        standIn.console().addMember(dbid, COLLEAGUE, COLLEAGUE_PASSWORD, "李娜");
        standIn.console().setAttendanceRule(dbid, "09:00:00", "18:00:00");
        logIn(loginPage(), PHONE, PASSWORD);
        Activity check = checkingIn(walker.awaitStart(MainPagerIndicatorActivity.class, 20).activity);
        walker.tap(check, R.id.attendance_cheking_btn_record);
        Activity records = walker.awaitStart(AttendanceRecordActivity.class, 10, check).activity;
        walker.tap(records, R.id.common_bottom_employee);
        assertTrue("the colleagues are listed", walker.awaitText(records, "李娜", 10));
        walker.tapText(records.findViewById(R.id.et_search), "搜索");
        Activity search = walker.awaitStart(SearchActivity.class, 10, records).activity;
        walker.type(search, R.id.xSearch, "李");
        assertTrue("the search finds the colleague: " + ScreenWalker.texts(search), walker.awaitText(search, "李娜", 10));
        walker.show(search);
        walker.tapText(search.findViewById(R.id.activity_search_expand_list), "李娜");
        assertTrue("the colleague is chosen", walker.until(() -> "李娜".equals(text(records, R.id.common_bottom_employee)), 10));
        assertEquals(Collections.emptyList(), standIn.console().unanswered());
    }

    @Test
    public void theCompanysPlacesAreListedAndOneIsDeleted() {
        long dbid = standIn.console().register(PHONE, PASSWORD, "张伟", "星河贸易");
        standIn.console().setAttendanceRule(dbid, "09:00:00", "18:00:00");
        standIn.console().addAttendancePlace(dbid, "北京市东城区东长安街", "星河贸易总部", 39.9087, 116.3975, 300);
        standIn.console().addAttendancePlace(dbid, "上海市浦东新区世纪大道", "上海分部", 31.2304, 121.4737, 500);
        logIn(loginPage(), PHONE, PASSWORD);
        Activity check = checkingIn(walker.awaitStart(MainPagerIndicatorActivity.class, 20).activity);
        walker.tap(check, R.id.tv_right_next);
        Activity places = walker.awaitStart(AttendanceAddressListActivity.class, 10, check).activity;
        assertTrue("the places are listed", walker.awaitText(places, "上海分部", 10));
        assertTrue(ScreenWalker.texts(places).containsAll(java.util.Arrays.asList("星河贸易总部", "北京市东城区东长安街", "上海市浦东新区世纪大道")));
        walker.show(places);

        ListView list = ((PullToRefreshListView) places.findViewById(R.id.attendance_address_list)).getRefreshableView();
        View row = row(list, "上海分部");
        walker.tap(row, R.id.action_2);
        walker.tapInDialog(places.getString(R.string.confirm));
        assertTrue("the place is deleted", walker.until(() -> !ScreenWalker.texts(places).contains("上海分部"), 10));
        places.finish();
        walker.tap(check, R.id.tv_right_next);
        Activity again = walker.awaitStart(AttendanceAddressListActivity.class, 10, check).activity;
        assertTrue("the deletion was kept", walker.awaitText(again, "星河贸易总部", 10));
        assertFalse(ScreenWalker.texts(again).contains("上海分部"));
        assertEquals(Collections.emptyList(), standIn.console().unanswered());
    }

    @Test
    public void noRuleNoAddressAndALateCheckInOutsideThePlace() {
        long dbid = standIn.console().register(PHONE, PASSWORD, "张伟", "星河贸易");
        logIn(loginPage(), PHONE, PASSWORD);
        Activity main = walker.awaitStart(MainPagerIndicatorActivity.class, 20).activity;
        Activity check = checkingIn(main);
        assertTrue("no rule applies", walker.until(() -> "暂未应用考勤规则，请设置考勤规则".equals(ShadowToast.getTextOfLatestToast()), 10));
        assertFalse(check.findViewById(R.id.attendance_cheking_in_btn_go_work_sign).isEnabled());
        assertFalse(check.findViewById(R.id.attendance_cheking_in_btn_off_work_sign).isEnabled());
        check.finish();

        // The day begins at midnight: any check-in is late.
        standIn.console().setAttendanceRule(dbid, "00:00:00", "23:59:59");
        standIn.console().addAttendancePlace(dbid, "北京市东城区东长安街", "星河贸易总部", 39.9087, 116.3975, 300);
        Activity late = checkingIn(main);
        assertTrue(walker.awaitText(late, "00:00", 10));
        assertTrue("the places are loaded", walker.until(() -> AttendanceCheckingInActivity.addrInfoList != null && !AttendanceCheckingInActivity.addrInfoList.isEmpty(), 10));
        // No address for the position: the app asks AMap's search (its stand-in asks the same Geocoder), which finds none.
        at(late, 39.9090, 116.3978, null);
        walker.tap(late, R.id.attendance_cheking_in_btn_go_work_sign);
        assertTrue("no address, no check-in", walker.until(() -> late.getString(R.string.attendance_sign_in_fail).equals(ShadowToast.getTextOfLatestToast()), 20));
        assertTrue(late.findViewById(R.id.attendance_cheking_in_btn_go_work_sign).isShown());
        // The geocoder knows only the city there, whose point lies 2 km away: no place near, so the check-in fails and says so.
        at(late, 39.9090, 116.3978, null);
        Address city = new Address(Locale.CHINA);
        city.setLocality("北京市");
        city.setLatitude(39.9270);
        city.setLongitude(116.3978);
        DeviceGeocoder.found.add(city);
        int toasts = ShadowToast.shownToastCount();
        walker.tap(late, R.id.attendance_cheking_in_btn_go_work_sign);
        assertTrue("no place near, no check-in", walker.until(() -> ShadowToast.shownToastCount() > toasts, 20));
        assertEquals(late.getString(R.string.attendance_sign_in_fail), ShadowToast.getTextOfLatestToast());
        assertTrue(late.findViewById(R.id.attendance_cheking_in_btn_go_work_sign).isShown());

        // 400 m from the company's place: outside its range, so the device's own address is kept.
        at(late, 39.9123, 116.3975, "北京市东城区东华门大街");
        walker.tap(late, R.id.attendance_cheking_in_btn_go_work_sign);
        assertTrue("checked in late", walker.until(() -> text(late, R.id.attendance_cheking_in_tv_go_work_late_time).startsWith("迟到"), 10));
        walker.show(late);
        String in = text(late, R.id.attendance_cheking_in_tv_go_work_sign_time);
        walker.tap(late, R.id.attendance_cheking_btn_record);
        Activity records = walker.awaitStart(AttendanceRecordActivity.class, 10, late).activity;
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        assertTrue("the own day is listed", walker.awaitText(records, today, 10));
        assertTrue(ScreenWalker.texts(records).contains(records.getString(R.string.attendance_sign_late)));
        assertTrue("no check-out, no time: " + ScreenWalker.texts(records), ScreenWalker.texts(records).contains("签退"));
        range(records, "上月");
        assertTrue("last month holds no day", walker.awaitText(records, "暂无数据", 10));
        assertFalse(ScreenWalker.texts(records).contains(today));
        range(records, "本周");
        assertTrue("this week holds today", walker.awaitText(records, today, 10));
        walker.tapItem(((PullToRefreshListView) records.findViewById(R.id.attendance_record_list)).getRefreshableView(), today);
        Activity track = walker.awaitStart(AttendanceTrackActivity.class, 10, records).activity;
        assertEquals(Collections.singletonList("打卡时间：" + in + "\n打卡地点：北京市东城区东华门大街"), points(track));
        assertEquals(View.GONE, track.findViewById(R.id.attendance_track_time_end).getVisibility());
        range(records, "上周");
        assertTrue("last week holds no day", walker.awaitText(records, "暂无数据", 10));
        assertFalse(ScreenWalker.texts(records).contains(today));
        assertEquals(Collections.emptyList(), standIn.console().unanswered());
    }

    @Test
    public void placesFoundAroundTheDeviceAfterThePlacePickerIsLeftTouchNoScreen() {
        CustomerTest.deviceAt(23.1300, 113.2650);
        DeviceGeocoder.found.clear();
        DeviceGeocoder.found.add(CustomerTest.place("天河城", "天河路", "208号", 23.1305, 113.2655));
        // the map's search is slow: it finds the places around the fix only once the user has left the picker
        java.util.concurrent.CountDownLatch slow = new java.util.concurrent.CountDownLatch(1);
        PlatformGeocoder.run(new PlatformGeocoder.Search<Void>() {
            @Override
            public Void ask() {
                try {
                    slow.await();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return null;
            }

            @Override
            public void answer(Void found, int code) {
            }
        });
        ActivityController<LBSMainActivity> picker = Robolectric.buildActivity(LBSMainActivity.class).setup();
        ListView places = ((PullToRefreshListView) ScreenWalker.fragmentView(picker.get(), AMapLBSFragment.class)
                .findViewById(R.id.mapview_list)).getRefreshableView();
        shadowOf(Looper.getMainLooper()).idle();
        // the picker has the fix and asks for the places around it; the user leaves
        picker.pause().stop().destroy();
        slow.countDown();
        walker.until(() -> false, 2);
        assertEquals(null, places.getAdapter());
    }

    /** Opens the check-in screen from the work tab's attendance tile. */
    private Activity checkingIn(Activity main) {
        tab(main, "工作");
        walker.tap(main, R.id.work_checking_in);
        return walker.awaitStart(AttendanceCheckingInActivity.class, 10, main).activity;
    }

    /** Puts the device at the position: its fix, and the address its geocoder finds there (none when null). */
    private static void at(Activity activity, double latitude, double longitude, String line) {
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(fix);
        DeviceGeocoder.found.clear();
        if (line != null) {
            Address address = new Address(Locale.CHINA);
            address.setLatitude(latitude);
            address.setLongitude(longitude);
            address.setAddressLine(0, line);
            DeviceGeocoder.found.add(address);
        }
    }

    /** The device's geocoder: it finds the address the test put the device at (Robolectric's own answers per instance only). */
    @Implements(Geocoder.class)
    public static class DeviceGeocoder {
        static final java.util.List<Address> found = new java.util.concurrent.CopyOnWriteArrayList<>();

        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected java.util.List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            return new java.util.ArrayList<>(found);
        }

        /** A name finds the addresses whose line holds it, or whose city and street it names. */
        @Implementation
        protected java.util.List<Address> getFromLocationName(String name, int maxResults) {
            java.util.List<Address> named = new java.util.ArrayList<>();
            for (Address address : found) {
                if (String.valueOf(address.getAddressLine(0)).contains(name) || name.equals(address.getLocality() + address.getThoroughfare())) {
                    named.add(address);
                }
            }
            return named;
        }
    }

    /** Logs out from the settings of the main screen's "me" tab. */
    private void logOut(Activity main) {
        tab(main, "我");
        walker.tap(main, R.id.setting);
        Activity setting = walker.awaitStart(SettingActivity.class, 5, main).activity;
        walker.tap(setting, R.id.logout);
        walker.tapInDialog(setting.getString(R.string.confirm));
    }

    /** Logs in again (the registered account) on the login screen the logout opened. */
    private Activity logInAgain() {
        Activity preLogin = walker.awaitStart(PreLoginActivity.class, 10).activity;
        View welcome = ScreenWalker.fragmentView(preLogin, WelcomeFragment.class);
        if (welcome != null && welcome.isShown()) {
            walker.tap(welcome, R.id.btn_login);
            walker.until(() -> false, 1);
        }
        logIn(preLogin, PHONE, PASSWORD);
        Activity main = walker.awaitStart(MainPagerIndicatorActivity.class, 20).activity;
        ScreenWalker.runStarted(SyncDataService.class);
        return main;
    }

    /** Narrows the records to the range picked in the list's filter panel. */
    private void range(Activity records, String label) {
        walker.tap(records, R.id.filter_head_filter);
        View panel = records.findViewById(R.id.attendance_record_filter_layout);
        walker.tapItem((GridView) panel.findViewById(R.id.filter_item_gridview), label);
        walker.tap(panel, R.id.filter_sure);
    }

    /** The titles of the track's markers on the map's screen. */
    private static java.util.List<String> points(Activity track) {
        java.util.List<String> points = new java.util.ArrayList<>();
        for (com.amap.api.maps2d.model.Marker marker : ((com.amap.api.maps2d.SupportMapFragment) ((android.support.v4.app.FragmentActivity) track)
                .getSupportFragmentManager().findFragmentById(R.id.mapFrm)).getMap().getMapScreenMarkers()) {
            points.add(marker.getTitle());
        }
        return points;
    }

    private static String text(Activity activity, int id) {
        return String.valueOf(((android.widget.TextView) activity.findViewById(id)).getText());
    }

    private static View row(ListView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (ScreenWalker.texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row shows " + text);
    }
}
