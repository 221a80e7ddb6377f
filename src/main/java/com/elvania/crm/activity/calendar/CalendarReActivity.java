/*
 * Drives the calendar screen around one field, selectedDay, the local midnight of the shown day.
 * Every way of changing it (the arrow and today buttons, a pick in either grid, a month change in
 * the month grid, a result from a started screen) ends in loadData, which redraws the header and
 * both grids, asks for the month's marks through markDays and sends the day request, whose reply
 * showData turns into list rows. Only one day request is live at a time: requestResult holds it
 * and is cancelled before a new one and on destroy. The settings in userSetting travel with each
 * day request.
 */
package com.elvania.crm.activity.calendar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.calendar.bizs.calendars.DPCManager;
import com.calendar.cons.DPMode;
import com.calendar.entities.DPInfo;
import com.calendar.views.MonthView;
import com.calendar.views.WeekView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.elvania.crm.activity.CommonActivity;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.data.model.schedule.Filter;
import com.elvania.crm.data.model.schedule.Prarams;
import com.elvania.crm.data.model.schedule.ScheduleCount;
import com.elvania.crm.data.model.schedule.Sort;
import com.elvania.crm.data.model.task.ScheduleTask;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.DateUtils;
import com.elvania.crm.util.task.TaskUtils;
import com.elvania.saas.crm.R;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.RetrofitError;

/**
 * An employee's calendar: the month and week grids, each day that holds schedules marked, and below
 * them the chosen day: the schedules, the tasks due and the leave or trip approvals of that day, as
 * the server lists them under the user's display settings. A day is picked in either grid, the
 * arrows move a day back or forth, "今天" returns to today. An itemId narrows the schedules to one
 * business.
 */
public class CalendarReActivity extends CommonActivity implements View.OnClickListener, AdapterView.OnItemClickListener,
        MonthView.OnDateChangeListener, MonthView.OnDatePickedListener {

    /**
     * Request codes of the screens started from here; onActivityResult reloads the day for any of
     * them on RESULT_OK and reads new settings only for REQUEST_CODE_SETTING.
     */
    public static final int REQUEST_CODE_CREATE  = 0;
    public static final int REQUEST_CODE_DETAIL  = 1;
    public static final int REQUEST_CODE_SETTING = 2;

    private TextView          tvDate;
    private MonthView         monthView;
    private WeekView          weekView;
    private ListView          listView;
    private TextView          emptyView;
    private CalendarREAdapter adapter;

    /**
     * When non-empty, both the day list and the month marks are narrowed to this business, and new
     * schedules are created linked to it.
     */
    private String               itemId;
    private String               itemName;
    /**
     * Whose calendar is shown; isOwnCalendar compares it with the current user to decide whether
     * adding and settings are offered.
     */
    private Long                 ownerId;
    private String               ownerName;
    /**
     * Kept at a local midnight by dayStart, addDays and the parsed grid pick; loadData asks for
     * schedules starting in [selectedDay, next midnight).
     */
    private long                 selectedDay;
    /**
     * Display settings sent with each day request; starts empty and is replaced by a non-empty
     * list from a reply or by the settings screen's result.
     */
    private List<CalendarFilter> userSetting = new ArrayList<CalendarFilter>();
    /**
     * The day request in flight, if any; cancelled before a new one is sent so a late reply for an
     * earlier day cannot overwrite the list, and again on destroy.
     */
    private RequestResult<CalendarEntity> requestResult;

    /**
     * Opens the calendar of employeeId (the current user when null); createrName titles a
     * calendar that is not the user's own.
     */
    public static void create(Context context, String itemId, String itemName, Long employeeId, String createrName) {
        Intent intent = new Intent(context, CalendarReActivity.class);
        intent.putExtra("itemId", itemId);
        intent.putExtra("itemName", itemName);
        if (employeeId != null) {
            intent.putExtra("employeeId", employeeId);
        }
        intent.putExtra("createrName", createrName);
        context.startActivity(intent);
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.calendar_re_main;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        itemId = intent.getStringExtra("itemId");
        itemName = intent.getStringExtra("itemName");
        ownerName = intent.getStringExtra("createrName");
        ownerId = employeeId != null ? employeeId : DataUtils.getUserId();
        setTvLeft(0, R.mipmap.common_back);
        // Someone else's calendar gets only a titled top bar; the add and settings handlers check
        // isOwnCalendar again, so their taps do nothing there.
        if (isOwnCalendar()) {
            getTopbarTitle().setText(R.string.calendar);
            setTvRightNextDraw(R.mipmap.common_add);
            setTvRightLastText(R.string.setting);
        } else {
            getTopbarTitle().setText((ownerName == null ? "" : ownerName) + "的日程");
        }
        // A null list gives an empty adapter; the empty view shows until the first reply.
        adapter = new CalendarREAdapter(this, null);
        listView.setAdapter(adapter);
        listView.setEmptyView(emptyView);
        selectedDay = dayStart(System.currentTimeMillis());
        // WeekView is a MonthView, so one loop sets both grids to single-day picking without
        // festivals and with today marked; only the month grid also reports month changes.
        for (MonthView view : new MonthView[] { monthView, weekView }) {
            view.setDPMode(DPMode.SINGLE);
            view.setFestivalDisplay(false);
            view.setTodayDisplay(true);
            view.setOnDatePickedListener(this);
        }
        monthView.setOnDateChangeListener(this);
        loadData();
    }

    @Override
    protected void findView() {
        super.findView();
        tvDate = (TextView) findViewById(R.id.tv_calendar_re_date);
        listView = (ListView) findViewById(R.id.lv_calendar_re);
        emptyView = (TextView) findViewById(R.id.tv_calendar_re_empty);
        monthView = (MonthView) findViewById(R.id.month_calendar);
        weekView = (WeekView) findViewById(R.id.week_calendar);
    }

    @Override
    protected void setListener() {
        super.setListener();
        findViewById(R.id.btn_calendar_re_pre).setOnClickListener(this);
        findViewById(R.id.btn_calendar_re_next).setOnClickListener(this);
        findViewById(R.id.btn_calendar_re_today).setOnClickListener(this);
        listView.setOnItemClickListener(this);
    }

    @Override
    protected void onDestroy() {
        // Cancelling here keeps a reply that arrives after the screen is gone from reaching its
        // views.
        if (requestResult != null) {
            requestResult.cancle();
            requestResult = null;
        }
        super.onDestroy();
    }

    private boolean isOwnCalendar() {
        // A null owner counts as the own calendar.
        return ownerId == null || ownerId.equals(DataUtils.getUserId());
    }

    private static long dayStart(long time) {
        // Clears hour, minute, second and millisecond in the default time zone, e.g. 14:35:12.250
        // on a day becomes 00:00:00.000 of that day.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    private static long addDays(long day, int days) {
        // Adds calendar days rather than 24-hour blocks, so on a day with a daylight-saving change
        // the result is still the next midnight.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(day);
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTimeInMillis();
    }

    @Override
    public void onClick(View v) {
        // Unknown ids return before loadData, so only the three navigation buttons reload.
        int id = v.getId();
        if (id == R.id.btn_calendar_re_pre) {
            selectedDay = addDays(selectedDay, -1);
        } else if (id == R.id.btn_calendar_re_next) {
            selectedDay = addDays(selectedDay, 1);
        } else if (id == R.id.btn_calendar_re_today) {
            selectedDay = dayStart(System.currentTimeMillis());
        } else {
            return;
        }
        loadData();
    }

    /** A day picked in the month or week grid is shown. */
    @Override
    public void onDatePicked(String date) {
        try {
            // The grid reports days as "yyyy.MM.dd"; parsing gives local midnight, matching
            // selectedDay's form. A string that fails to parse is logged and the shown day stays.
            selectedDay = new SimpleDateFormat("yyyy.MM.dd").parse(date).getTime();
            loadData();
        } catch (ParseException e) {
            logger.error("picked day " + date + ": " + e);
        }
    }

    /** The month grid moved to another month, choosing one of its days. */
    @Override
    public void onDateChange(int year, int month, DPInfo chooseDay, DPInfo startDay, DPInfo endDay) {
        // Reloads only when the grid's chosen day differs from the shown one, so a grid change
        // that lands on the shown day sends no request.
        if (chooseDay.getTimeInMillis() != selectedDay) {
            selectedDay = chooseDay.getTimeInMillis();
            loadData();
        }
    }

    @Override
    protected void onTvLeftClick() {
        onBackPressed();
    }

    /**
     * A new schedule starts at 9:00 of the shown day.
     */
    @Override
    protected void onTvRightNextClick() {
        if (isOwnCalendar()) {
            // 9 * 60 * 60 * 1000L is 32,400,000 ms added to the day's midnight.
            CalendarUpdateREActivity.create(this, REQUEST_CODE_CREATE, selectedDay + 9 * 60 * 60 * 1000L, itemId, itemName);
        }
    }

    @Override
    protected void onTvRightLastClick() {
        if (isOwnCalendar()) {
            // The settings screen gets the current settings and day; its answer comes back under
            // "schedlue" in onActivityResult.
            CalendarSetActivity.CalendarSettingCreate(this, REQUEST_CODE_SETTING, userSetting, selectedDay);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Dispatches on the row's class as the adapter does; schedules open the detail for a
        // result, approvals and tasks open their own screens without one.
        Object item = adapter.getItem(position);
        if (item instanceof Schedlues) {
            Schedlues schedlue = (Schedlues) item;
            CalendarDetailREActivity.create(this, REQUEST_CODE_DETAIL, String.valueOf(schedlue.getId()), schedlue, itemId,
                    itemName, ownerId);
        } else if (item instanceof ApprovalEntity) {
            ApplyInfoActivity.createApplyInfoActivity(this, (ApprovalEntity) item);
        } else if (item instanceof ScheduleTask) {
            TaskUtils.toTaskDetail(this, ((ScheduleTask) item).getId());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Anything but RESULT_OK, including a cancelled create or edit, leaves the day as it is.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        if (requestCode == REQUEST_CODE_SETTING && data != null) {
            @SuppressWarnings("unchecked")
            List<CalendarFilter> settings = (List<CalendarFilter>) data.getSerializableExtra("schedlue");
            if (settings != null) {
                // A null extra keeps the current settings; the day is reloaded either way.
                userSetting = new ArrayList<CalendarFilter>(settings);
            }
        }
        loadData();
    }

    /**
     * Asks for the shown day: the schedules of the owner starting that day (of the business
     * only, with an itemId), with the display settings, which also decide whether tasks and
     * approvals come along.
     */
    private void loadData() {
        // Redraws the header, moves the month grid to the day's month and marks it chosen, and
        // moves the week grid, before any network work.
        tvDate.setText(DateUtils.getDateString(new Date(selectedDay), "yyyy年MM月dd日"));
        DPInfo day = new DPInfo(new Date(selectedDay));
        monthView.centerYear = day.year;
        monthView.centerMonth = day.month;
        monthView.chooseDay = day;
        monthView.invalidate();
        weekView.setDate(day.year, day.month, day.day);
        // The month marks come from a separate request with its own reply handling.
        markDays(day.year, day.month);
        if (requestResult != null) {
            requestResult.cancle();
            requestResult = null;
        }
        // For a selectedDay at midnight of day D, the filter covers startTime ≥ D 00:00 and < D+1
        // 00:00, so a schedule starting at 23:59 is in and one at the next midnight is not.
        long dayEnd = addDays(selectedDay, 1);
        List<Filter> filter = new ArrayList<Filter>();
        filter.add(new Filter("=", "a.ownerId", String.valueOf(ownerId)));
        filter.add(new Filter(">=", "a.startTime", String.valueOf(selectedDay)));
        filter.add(new Filter("<", "a.startTime", String.valueOf(dayEnd)));
        if (itemId != null && itemId.length() > 0) {
            filter.add(new Filter("=", "a.itemId", itemId));
        }
        List<Sort> sort = new ArrayList<Sort>();
        sort.add(new Sort("a.startTime", "asc"));
        // The "calendarView" method takes the filters, an ascending sort on start time and the
        // settings; the whole Prarams goes as JSON under one "data" key.
        Prarams prarams = new Prarams("calendarView", filter, sort);
        prarams.setUserSetting(userSetting);
        Map<String, Object> paramsMap = new HashMap<String, Object>();
        paramsMap.put("data", new Gson().toJson(prarams));
        // The anonymous subclass keeps the generic Result<CalendarEntity> type at runtime so the
        // reply can be parsed into it.
        Type type = new TypeToken<Result<CalendarEntity>>() {
        }.getType();
        // Until the reply, the previous day's rows stay listed and only the empty-view text
        // changes.
        emptyView.setText("加载中…");
        requestResult = HttpRequestProxy.getInstance().request(type, R.string.action_calendar_executedto, paramsMap,
                new SubRequestCallback<CalendarEntity>() {

                    @Override
                    public void success(CalendarEntity entity) {
                        showData(entity);
                    }

                    @Override
                    public void responseError(int code, String message) {
                        // Errors clear the list first, then replace the text showData set, so
                        // "加载失败" is what the empty view shows.
                        showData(null);
                        emptyView.setText("加载失败");
                    }

                    @Override
                    public void serverFailure(RetrofitError error) {
                        showData(null);
                        emptyView.setText("加载失败");
                    }
                }, true);
    }

    /**
     * Marks the days of the month's grid on which the owner's schedules (of the business, with an
     * itemId) start, from their count by day.
     */
    private void markDays(final int year, final int month) {
        // The code reads rows 0 to 5 and columns 0 to 6 of this grid, so it needs at least six
        // rows of seven cells.
        final DPInfo[][] grid = DPCManager.getInstance().obtainDPInfo(year, month);
        List<Filter> filter = new ArrayList<Filter>();
        filter.add(new Filter("=", "a.ownerId", String.valueOf(ownerId)));
        // Asks for starts from the first cell's time up to the midnight after the last cell, so
        // days of neighbouring months shown in the grid are marked too.
        filter.add(new Filter(">=", "a.startTime", String.valueOf(grid[0][0].getTimeInMillis())));
        filter.add(new Filter("<", "a.startTime", String.valueOf(addDays(grid[5][6].getTimeInMillis(), 1))));
        if (itemId != null && itemId.length() > 0) {
            filter.add(new Filter("=", "a.itemId", itemId));
        }
        Map<String, Object> paramsMap = new HashMap<String, Object>();
        paramsMap.put("data", new Gson().toJson(new Prarams("listByMobile", filter, new ArrayList<Sort>())));
        Type type = new TypeToken<Result<List<ScheduleCount>>>() {
        }.getType();
        HttpRequestProxy.getInstance().request(type, R.string.action_calendar_executedto, paramsMap,
                new SubRequestCallback<List<ScheduleCount>>() {

                    @Override
                    public void success(List<ScheduleCount> counts) {
                        // Every cell is cleared, then marked when some count for a day matching
                        // the cell is above 0; a count of 0 leaves its day unmarked, and a null
                        // list clears all marks.
                        for (DPInfo[] week : grid) {
                            for (DPInfo cell : week) {
                                cell.isTask = false;
                                for (ScheduleCount count : counts == null ? new ArrayList<ScheduleCount>() : counts) {
                                    cell.isTask |= count.getCountFm() > 0 && new DPInfo(new Date(count.getStartTimeFm())).equals(cell);
                                }
                            }
                        }
                        monthView.invalidate();
                        weekView.invalidate();
                    }

                    // On failure the grids keep the marks they had.
                    @Override
                    public void responseError(int code, String message) {
                    }

                    @Override
                    public void serverFailure(RetrofitError error) {
                    }
                }, true);
    }

    /**
     * Rows are appended schedules first, then tasks, then approvals, each in the order the server
     * sent, not merged by time.
     */
    private void showData(CalendarEntity entity) {
        List<Object> rows = new ArrayList<Object>();
        if (entity != null) {
            // An empty or missing settings list in the reply leaves userSetting unchanged.
            if (entity.getUserSetting() != null && !entity.getUserSetting().isEmpty()) {
                userSetting = new ArrayList<CalendarFilter>(entity.getUserSetting());
            }
            if (entity.getCalendarList() != null) {
                rows.addAll(entity.getCalendarList());
            }
            if (entity.getTaskList() != null) {
                rows.addAll(entity.getTaskList());
            }
            if (entity.getAprvList() != null) {
                rows.addAll(entity.getAprvList());
            }
        }
        // Set before the rows so the empty view reads "当天没有日程" whenever a reply has no rows.
        emptyView.setText("当天没有日程");
        adapter.setItems(rows);
        adapter.notifyDataSetChanged();
    }
}
