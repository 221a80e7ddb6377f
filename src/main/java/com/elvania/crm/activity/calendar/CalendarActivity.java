/*
 * Shows the current user's schedule as a month grid and a week strip, with a list of the chosen
 * day's entries below. Changing the displayed month, by the arrow buttons, the today button or
 * MonthView itself, arrives in onDateChange. That call asks the server for per-day counts across
 * the whole visible grid to mark busy days, and it reloads the chosen day's list. Picking a single
 * day only reloads the list. Both requests use the same action and a JSON filter on owner and
 * start time, plus the item id when one was passed in. CalendarAdapter calls getScheduleCount
 * after a delete so the markers stay in step.
 */
package com.elvania.crm.activity.calendar;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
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
import com.elvania.crm.data.model.schedule.Schedlue;
import com.elvania.crm.data.model.schedule.ScheduleCount;
import com.elvania.crm.data.model.schedule.Sort;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.task.FunctionUpgradeTask;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.DateUtils;
import com.elvania.crm.util.DisplayUtil;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.widget.NoScrollListView;
import com.elvania.saas.crm.R;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.RetrofitError;

public class CalendarActivity extends CommonActivity implements MonthView.OnDateChangeListener,
		MonthView.OnDatePickedListener, View.OnClickListener {

	private ImageButton preImgBtn, nextImgBtn;
	private TextView monthText;
	private TextView btnToday;

	private MonthView monthView;
	private WeekView weekView;
	private NoScrollListView listView;
	private CalendarAdapter calendarAdapter;

	/**
	 * Captured once in onCreate and used as the reference for "today", both to seed the two views
	 * and in isCurrenMonth.
	 */
	private Calendar now;

	private Context mContext;

	private RelativeLayout emptyView;

	/**
	 * Optional. When non-empty it narrows both server queries to this item and is passed on to the
	 * create, edit and detail screens.
	 */
	private String itemId;

	private String itemName;
	/**
	 * Matched in onActivityResult, where create and edit take the same refresh path.
	 */
	public final int REQUEST_CODE_CREATE = 0;

	public final int REQUEST_CODE_EDIT = 1;
	

	public String getItemId() {
		return itemId;
	}

	public String getItemName() {
		return itemName;
	}

	/**
	 * Either extra may be null; a null or empty itemId simply drops the item filter from the
	 * queries.
	 */
	public static void create(Context context, String itemId, String itemName) {
		Intent intent = new Intent(context, CalendarActivity.class);
		intent.putExtra("itemId", itemId);
		intent.putExtra("itemName", itemName);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTvLeft(0, R.mipmap.common_back);
		setTvRightNextDraw(R.mipmap.common_add);
		getTopbarTitle().setText("日程");
		itemId = getIntent().getStringExtra("itemId");
		itemName = getIntent().getStringExtra("itemName");

		preImgBtn = (ImageButton) findViewById(R.id.btnPreMonth);
		nextImgBtn = (ImageButton) findViewById(R.id.btnNextMonth);
		monthText = (TextView) findViewById(R.id.tvCurrentMonth);
		preImgBtn.setOnClickListener(this);
		nextImgBtn.setOnClickListener(this);
		btnToday = (TextView) findViewById(R.id.tv_today);
		btnToday.setOnClickListener(this);

		monthView = (MonthView) findViewById(R.id.month_calendar);
		weekView = (WeekView) findViewById(R.id.week_calendar);

		now = Calendar.getInstance();

		monthView.setDPMode(DPMode.SINGLE);
		monthView.setFestivalDisplay(false);
		monthView.setTodayDisplay(true);
		monthView.setOnDateChangeListener(this);
		monthView.setOnDatePickedListener(this);
		// MonthView takes a 1-based month while Calendar.MONTH is 0-based, hence the +1. For
		// example, Calendar.MONTH 2 becomes month 3.
		monthView.setDate(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH));

		weekView.setDPMode(DPMode.SINGLE);
		weekView.setDate(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH));
		weekView.setFestivalDisplay(false);
		weekView.setTodayDisplay(true);
		weekView.setOnDatePickedListener(this);

		emptyView = (RelativeLayout) View.inflate(this, R.layout.calendar_empty, null);
		emptyView.findViewById(R.id.ll_create).setOnClickListener(this);
		// 设置大小占满空间
		int viewHight = DisplayUtil.getWindowHight() - DisplayUtil.getStatusHeight(this)
				- DisplayUtil.dip2px(123) - DisplayUtil.getWindowWidth() / 7;
		// The empty view's height is the window height minus the status bar, a fixed 123dp and one
		// seventh of the window width. For example, a 1920 px tall, 1080 px wide window with a 60
		// px status bar, at a density where 123dp is 369 px, gives 1920 - 60 - 369 - 154 = 1337
		// px.
		AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT, viewHight);
		emptyView.setLayoutParams(layoutParams);

		listView = (NoScrollListView) findViewById(R.id.listview);
		ViewGroup parentView = (ViewGroup) listView.getParent();
		// The placeholder is inserted as the third child of the list's parent. This lets
		// ListView.setEmptyView swap visibility between it and the list whenever the adapter is
		// empty.
		parentView.addView(emptyView, 2);
		listView.setEmptyView(emptyView);
		mContext = CalendarActivity.this;

		// Installs the adapter with an empty list so the placeholder shows until a real day's
		// entries arrive through loadData.
		initData();
	}

	private void initData() {
		showData(new ArrayList<Schedlue>());
	}

	@Override
	protected int getLayoutResID() {
		return R.layout.calendar_main;
	}

	@Override
	protected void onTvLeftClick() {
		onBackPressed();
	}

	@Override
	protected void onTvRightNextClick() {
		CalendarReActivity.create(this, itemId, itemName, employeeId, "");
		finish();
	}

	/**
	 * Expects a 1-based month, as MonthView reports it, and compares it against the moment
	 * captured in now.
	 */
	private boolean isCurrenMonth(int year, int month) {
		return year == now.get(Calendar.YEAR) && month == now.get(Calendar.MONTH) + 1;
	}

	/**
	 * The today button is hidden only while the shown month contains now. The grid's first and
	 * last cells bound the count query, and the chosen day drives the list.
	 */
	@Override
	public void onDateChange(int year, int month, DPInfo chooseDay, DPInfo startDay, DPInfo endDay) {
		monthText.setText(year + "年" + month + "月");
		if (isCurrenMonth(year, month)) {
			btnToday.setVisibility(View.INVISIBLE);
		} else {
			btnToday.setVisibility(View.VISIBLE);
		}
		getScheduleCount(year, month, startDay, endDay);

		loadData(chooseDay.getDate());
	}

	/**
	 * The picked day arrives as a yyyy.MM.dd string. A parse failure is only logged, and the list
	 * keeps what it showed.
	 */
	@Override
	public void onDatePicked(String date) {
		try {
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd");
			Date choosedate = dateFormat.parse(date);
			loadData(choosedate);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Refreshes only when the child screen returned RESULT_OK with a schedule that has a start
	 * time. The grid for the month MonthView currently centres on is fetched from DPCManager. Its
	 * first cell infos[0][0] and last cell infos[5][6] of the 6x7 grid bound the recount, and then
	 * the chosen day's list is reloaded.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			Schedlue schedlue = (Schedlue) data.getSerializableExtra("schedlue");
			if (schedlue != null && schedlue.getStartTime() != null) {
				switch (requestCode) {
				case REQUEST_CODE_CREATE:
				case REQUEST_CODE_EDIT:
					DPInfo[][] infos = DPCManager.getInstance()
							.obtainDPInfo(monthView.centerYear, monthView.centerMonth);
					getScheduleCount(monthView.centerYear, monthView.centerMonth, infos[0][0], infos[5][6]);
					loadData(monthView.chooseDay.getDate());
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * Both bounds are built from a DPInfo's year, 1-based month and day number strG, set to
	 * midnight. The end is moved one day forward so the half-open range [start, end) covers the
	 * whole last cell. For example, a grid from day 26 of the previous month to day 8 of the next
	 * month queries from day 26 at 00:00 up to, but not including, day 9 at 00:00.
	 */
	public void getScheduleCount(final int year, final int month, DPInfo startDay, DPInfo endDay) {
		logger.debug("=================获取数量===================");
		Calendar calendar = Calendar.getInstance();

		calendar.set(startDay.year, startDay.month - 1, Integer.valueOf(startDay.strG), 0, 0, 0);
		String start = String.valueOf(calendar.getTimeInMillis());
		logger.debug("start:" + DateUtils.convert2String(calendar.getTimeInMillis(), "yyyy-MM-dd HH:mm:ss"));

		calendar.set(endDay.year, endDay.month - 1, Integer.valueOf(endDay.strG), 0, 0, 0);
		calendar.add(Calendar.DAY_OF_MONTH, 1);
		String end = String.valueOf(calendar.getTimeInMillis());
		logger.debug("end:" + DateUtils.convert2String(calendar.getTimeInMillis(), "yyyy-MM-dd HH:mm:ss"));

		List<Filter> filter = new ArrayList<Filter>();
		// Each Filter is operator, field, value. Times travel as millisecond strings, so the
		// server compares raw epoch values.
		filter.add(new Filter("=", "a.ownerId", String.valueOf(DataUtils.getUserId())));
		filter.add(new Filter(">=", "a.startTime", start));
		filter.add(new Filter("<", "a.startTime", end));
		if (StringUtils.hasLength(itemId)) {
			filter.add(new Filter("=", "a.itemId", itemId));
		}
		// The "listByMobile" query returns per-day counts and needs no sort order.
		Prarams prarams = new Prarams("listByMobile", filter, new ArrayList<Sort>());

		Map<String, Object> paramsMap = new HashMap<String, Object>();
		paramsMap.put("data", new Gson().toJson(prarams));
		paramsMap.toString();
		// TypeToken keeps the generic type so Gson can rebuild Result<List<ScheduleCount>> from
		// the reply.
		Type type = new TypeToken<Result<List<ScheduleCount>>>() {
		}.getType();

		HttpRequestProxy.getInstance().request(type, R.string.action_calendar_executedto, paramsMap,
				new SubRequestCallback<List<ScheduleCount>>() {

					@Override
					public void success(List<ScheduleCount> countList) {

						// A reply is applied only if MonthView still shows the requested month. A
						// late reply for a month the user already left is dropped.
						if (monthView.centerYear == year && monthView.centerMonth == month) {
							// Mutates the cached DPInfo cells for this year and month in place,
							// then calls invalidate() on MonthView to redraw. If the cache has no
							// entry for the year, nothing changes.
							HashMap<Integer, DPInfo[][]> monthMap = DPCManager.DATE_CACHE.get(year);
							if (monthMap != null) {
								DPInfo[][] dpInfos = monthMap.get(month);
								for (int i = 0; i < 6; i++) {
									for (int j = 0; j < 7; j++) {
										DPInfo dpInfo = dpInfos[i][j];
										// Every cell is cleared first so a day whose count fell to
										// zero loses its marker. A cell is then marked if any
										// entry with countFm > 0 falls on the same day by
										// DPInfo.equals; that is 42 cells times the number of
										// entries.
										dpInfo.isTask = false;
										for (ScheduleCount count : countList) {
											if (count.getCountFm() > 0) {
												Date date = new Date(count.getStartTimeFm());
												Calendar calendar = Calendar.getInstance();
												calendar.setTime(date);
												if (new DPInfo(date).equals(dpInfo)) {
													dpInfo.isTask = true;
												}
											}
										}
									}
								}
								monthView.invalidate();
							}
						}

					}

					@Override
					public void responseError(int resultCode, String errorMessage) {
						// Only result code 999666 gets a response, which starts
						// FunctionUpgradeTask with the server's message. Any other error, like a
						// server failure, leaves the markers as they were.
						if (resultCode == 999666) {
							new FunctionUpgradeTask(mContext, errorMessage).execute();
						}
					}

					@Override
					public void serverFailure(RetrofitError error) {
					}
				}, true);
	}

	/**
	 * Queries the one local day containing choosedate, from 00:00:00 to the next midnight. Adding
	 * one DAY_OF_MONTH rolls across month ends, so day 31 ends at day 1 of the next month, 00:00.
	 * Results are sorted by start time, ascending.
	 */
	private void loadData(final Date choosedate) {
		logger.debug("=================获取列表===================");
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(choosedate);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		String start = String.valueOf(calendar.getTimeInMillis());
		logger.debug("start:" + DateUtils.convert2String(calendar.getTimeInMillis(), "yyyy-MM-dd HH:mm:ss"));

		calendar.add(Calendar.DAY_OF_MONTH, 1);
		String end = String.valueOf(calendar.getTimeInMillis());
		logger.debug("end:" + DateUtils.convert2String(calendar.getTimeInMillis(), "yyyy-MM-dd HH:mm:ss"));

		List<Filter> filter = new ArrayList<Filter>();
		filter.add(new Filter("=", "a.ownerId", String.valueOf(DataUtils.getUserId())));
		filter.add(new Filter(">=", "a.startTime", start));
		filter.add(new Filter("<", "a.startTime", end));
		if (StringUtils.hasLength(itemId)) {
			filter.add(new Filter("=", "a.itemId", itemId));
		}
		List<Sort> sort = new ArrayList<Sort>();
		sort.add(new Sort("a.startTime", "asc"));

		Prarams prarams = new Prarams("listView", filter, sort);

		Map<String, Object> paramsMap = new HashMap<String, Object>();
		paramsMap.put("data", new Gson().toJson(prarams));
		paramsMap.toString();
		Type type = new TypeToken<Result<List<Schedlue>>>() {
		}.getType();

		HttpRequestProxy.getInstance().request(type, R.string.action_calendar_executedto, paramsMap,
				new SubRequestCallback<List<Schedlue>>() {

					@Override
					public void success(List<Schedlue> list) {
						showData(list);
					}

					@Override
					public void responseError(int resultCode, String errorMessage) {
						// Errors and failures show an empty list so the previous day's entries do
						// not linger under the new date.
						showData(new ArrayList<Schedlue>());
					}

					@Override
					public void serverFailure(RetrofitError error) {
						showData(new ArrayList<Schedlue>());
					}
				}, true);
	}

	/**
	 * The adapter is built on the first call and reused after that. setItems swaps in the new list
	 * reference, and notifyDataSetChanged redraws it, showing the placeholder when the list is
	 * empty.
	 */
	private void showData(List<Schedlue> items) {
		if (calendarAdapter == null) {
			calendarAdapter = new CalendarAdapter(this, items);
			listView.setAdapter(calendarAdapter);
		} else {
			calendarAdapter.setItems(items);
			calendarAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_create:
			// Opens the create screen preset to the day currently selected in the month grid, as
			// epoch milliseconds.
			CalendarUpdateActivity.create(this, 0, monthView.chooseDay.getTimeInMillis(), itemId, itemName);
			break;
		case R.id.btnPreMonth:
			// Month and week views are moved together so they stay on the same month, and day 1 of
			// the new month becomes the selection.
			monthView.moveBack();
			weekView.moveBack();
			monthView.seletFirstDayOfMonth();
			break;
		case R.id.btnNextMonth:
			monthView.moveForwad();
			weekView.moveForwad();
			monthView.seletFirstDayOfMonth();
			break;
		case R.id.tv_today:
			currentMonth();
			break;
		default:
			break;
		}
	}

	/**
	 * Returns both views to the present and then selects today's day of the month, read from a
	 * fresh Calendar rather than from now.
	 */
	private void currentMonth() {
		weekView.currentWeek();
		monthView.currentMonth();
		// 重置选中日期
		monthView.seletDay(Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
	}

}
