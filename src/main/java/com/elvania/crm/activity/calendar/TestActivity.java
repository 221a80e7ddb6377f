/*
 * Screen with a pull-to-refresh list for calendar entries. onCreate inflates the layout, finds the
 * list and calls initData, which hands the empty mList to showData. loadData builds a filtered and
 * sorted query, sends it as JSON through HttpRequestProxy, and on success forwards the parsed list
 * to showData.
 */
package com.elvania.crm.activity.calendar;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.data.model.schedule.Filter;
import com.elvania.crm.data.model.schedule.Prarams;
import com.elvania.crm.data.model.schedule.Schedlue;
import com.elvania.crm.data.model.schedule.Sort;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshListView;
import com.elvania.saas.crm.R;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.RetrofitError;

public class TestActivity extends FragmentActivity {

	private PullToRefreshListView listView;

	/**
	 * Starts empty; it is the list initData passes to showData.
	 */
	private List<Schedlues> mList = new ArrayList<Schedlues>();

	private CalendarREAdapter calendarAdapter = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.test);
		listView = (PullToRefreshListView) findViewById(R.id.task_tasklist);
		initData();
	}

	private void initData() {
		showData(mList);
	}

	/**
	 * Parses "yyyy-MM-dd HH:mm:ss" in the default time zone and returns epoch milliseconds. A
	 * string such as "2016/12/13 09:30:00" fails to parse, so the method prints the stack trace
	 * and returns 0.
	 */
	private long compareTims(String time) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date d1;

		long time1 = 0;
		try {
			d1 = sdf.parse(time);
			time1 = d1.getTime();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return time1;
	}

	private void loadData() {
		List<Filter> filter = new ArrayList<Filter>();
		// The filters select one owner and a startTime range that includes the lower bound and
		// excludes the upper one, so an entry starting exactly at the upper value is left out.
		filter.add(new Filter("=", "a.ownerId", "100000049799"));
		filter.add(new Filter(">=", "a.startTime", "1481558400000"));
		filter.add(new Filter("<", "a.startTime", "1481644800000"));
		List<Sort> sort = new ArrayList<Sort>();
		sort.add(new Sort("a.startTime", "asc"));
		// The filters and the ascending startTime sort are wrapped in one Prarams object,
		// serialized to a single JSON string and sent under the "data" key.
		Prarams prarams = new Prarams("listView", filter, sort);
		Map<String, Object> paramsMap = new HashMap<String, Object>();
		paramsMap.put("data", new Gson().toJson(prarams));
		// The anonymous TypeToken subclass keeps the generic response type, so Gson can parse the
		// body.
		Type type = new TypeToken<Result<List<Schedlue>>>() {
		}.getType();
		HttpRequestProxy.getInstance().request(type, R.string.action_calendar_executedto,
				paramsMap, new SubRequestCallback<List<Schedlues>>() {

					@Override
					public void success(List<Schedlues> schedlues) {
						// Only success has an effect; responseError and serverFailure leave the
						// screen unchanged.
						showData(schedlues);
					}

					@Override
					public void responseError(final int code, final String message) {
					}

					@Override
					public void serverFailure(RetrofitError error) {
					}
				}, true);
	}

	private void showData(List<Schedlues> schedlues) {
		if (calendarAdapter == null) {
		}
	}
}
