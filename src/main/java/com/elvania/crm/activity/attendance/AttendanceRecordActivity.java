/*
 * Shows a paged list of daily attendance records for one employee, fetched through the
 * attendance-list action, and opens a map track for a tapped day. The employee id starts as the
 * logged-in user and can be switched from the bottom bar; the chosen date-range value in time and
 * a page number go into every request. A filter change from the inline FilterAndSortView or from
 * FilterActivity (through onActivityResult) resets time, clears the list and reloads page 0, while
 * a pull-up asks for the next page. loadData is the one request path: it cancels any pending
 * request, and its callback replaces or appends adapter rows through showData and stores the
 * server's paging state.
 */
package com.elvania.crm.activity.attendance;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.elvania.crm.activity.CommonActivity;
import com.elvania.crm.activity.FilterActivity;
import com.elvania.crm.adapter.attendance.AttendanceListAdapter;
import com.elvania.crm.data.constant.Common;
import com.elvania.crm.data.model.PageList;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.data.model.attendance.AttendanceCheckingData;
import com.elvania.crm.data.model.attendance.AttendanceDayData;
import com.elvania.crm.data.model.attendance.AttendanceTodayInfo;
import com.elvania.crm.data.model.customer.FilterItem;
import com.elvania.crm.data.model.customer.FilterItemValue;
import com.elvania.crm.data.model.customer.SortItem;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.ListUtil;
import com.elvania.crm.widget.XCommonBottom;
import com.elvania.crm.widget.customer.FilterAndSortView;
import com.elvania.crm.widget.empty.BaseEmptyView;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshBase;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshListView;
import com.elvania.saas.crm.R;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.RetrofitError;

/**
 * 签到记录
 */
public class AttendanceRecordActivity extends CommonActivity implements
        AdapterView.OnItemClickListener,
        View.OnClickListener,
        PullToRefreshBase.OnRefreshListener2<ListView>,
        XCommonBottom.OnModuleUserListener {
    /**
     * Zero-based page index last reported by the server; a next-page load requests currentPage +
     * 1.
     */
    private int currentPage;
    /**
     * Page count from the last successful response, passed with currentPage to
     * ListUtil.setListCanLoadMore.
     */
    private int totalPages;
    private PullToRefreshListView listView;
    private AttendanceListAdapter mAdapter;
    private List<FilterItem> filterItems;
    private List<SortItem> sortItems;
    private FilterAndSortView filterView;
    private String orderBy = "ud";
    private View filterHead;
    private TextView tvFiltre;
    /**
     * Rows from the most recent response; onItemClick does nothing while this is null, and filter
     * changes clear it before reloading.
     */
    private List<AttendanceTodayInfo> items;
    /**
     * Employee whose records are requested; sent as both CONSTANT_OWNERID and userId.
     */
    private Long employeeId;
    private XCommonBottom bottomBar;
    /**
     * Date-range value sent as the time parameter; it stays empty when no range is chosen.
     */
    private String time = "";
    /**
     * Handle of the pending list request, kept so that a newer load or onDestroy can cancel it.
     */
    private RequestResult<PageList<AttendanceTodayInfo>> attendanceDayDatasRequestResult;
    private TextView tvSort;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getTopbarTitle().setText(R.string.attendance_record);
        setTvLeft(0, R.mipmap.common_back);
        employeeId = DataUtils.getUserId();

        // initSortData must run first because initFilterData hands sortItems to filterView.setData
        // together with the filter list; both steps, and the tvSort text below, need the views
        // already bound in findView.
        initSortData();
        initFilterData();

        tvSort.setText("创建时间");

        loadData(true);
    }

    @Override
    protected void findView() {
        super.findView();
        listView = (PullToRefreshListView) findViewById(R.id.attendance_record_list);

        listView.setDefaultEmptyView();
        // Pull gestures start off; whether more pages can be pulled is settled later, in the
        // success callback, through ListUtil.setListCanLoadMore.
        listView.setMode(PullToRefreshBase.Mode.DISABLED);
        listView.setOnRefreshListener(this);
        mAdapter = new AttendanceListAdapter(this);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(this);
        ViewGroup rootView = (ViewGroup) findViewById(R.id.root_view);
        bottomBar = (XCommonBottom) findViewById(R.id.attendance_bottom_bar);
        // This activity is passed as the OnModuleUserListener, so an employee picked in the bottom
        // bar comes back through onModuleUser.
        bottomBar.initData(this, Common.ModuleName.SIGNIN, rootView, this);
        filterHead = findViewById(R.id.filter_head);
        tvFiltre = (TextView) findViewById(R.id.filter_head_filter);
        tvSort = (TextView) findViewById(R.id.filter_head_sort);
        filterView = (FilterAndSortView) findViewById(R.id.attendance_record_filter_layout);
        filterView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void setListener() {
        super.setListener();
        tvFiltre.setOnClickListener(this);
        tvSort.setOnClickListener(this);
        filterView.setOnDismissListener(new FilterAndSortView.OnDismissListener() {
            @Override
            public void onDismiss(FilterAndSortView view, int flag) {
                // Flag 0 means the filter panel closed and any other value means the sort list
                // closed; the matching header tab is deselected.
                if (0 == flag) {
                    tvFiltre.setSelected(false);
                } else {
                    tvSort.setSelected(false);
                }
            }
        });

        filterView.setOnChooseListener(new FilterAndSortView.OnChooseListener() {

            @Override
            public void onItemClickListener(int position,
                                            SortItem sortItem) {
                // Only the first sort entry sets orderBy; other positions leave it unchanged.
                switch (position) {
                    case 0:
                        orderBy = "cd";
                        break;

                    default:
                        break;
                }
                tvSort.setText(sortItem.getLabel());
                loadData(true);
                showData(null, true);
                listView.showLoading(null);
            }

            @Override
            public void onFilterClickListener(List<FilterItem> filterItems) {
                // Only the first FilterItem is read, the single date group built in
                // initFilterData. The loop keeps the last checked value, so with none checked time
                // stays empty and the reload has no date range; ticking the entry valued lastWeek
                // sends time=lastWeek.
                List<FilterItemValue> items = filterItems.get(0).getItems();
                time = "";
                for (FilterItemValue item : items) {
                    if (item.isChecked()) {
                        time = item.getValue();
                    }
                }
                // Clears the held rows before the adapter is reset and page 0 is fetched again.
                if (AttendanceRecordActivity.this.items != null) {
                    AttendanceRecordActivity.this.items.clear();
                }
                showData(null, true);
                listView.showLoading(null);
                loadData(true);
            }
        });

        listView.getEmptyView().setEmptyViewListener(
                new BaseEmptyView.EmptyViewListener() {

                    @Override
                    public void onErrorViewClick(BaseEmptyView view) {
                        // A tap on the error view retries from page 0.
                        loadData(true);
                    }
                });

    }

    /**
     * Builds one radio-style date group with the values week, lastWeek and lastMonth. filterItems
     * is created as an ArrayList, which onTvRightNextClick relies on when it casts it for the
     * Intent extra.
     */
    private void initFilterData() {
        List<FilterItemValue> values = new ArrayList<FilterItemValue>();// 筛选项集合
        values.add(new FilterItemValue(2l, "本周", 0l, "week"));
        values.add(new FilterItemValue(3l, "上周", 1l, "lastWeek"));
        values.add(new FilterItemValue(4l, "上月", 2l, "lastMonth"));

        FilterItem item = new FilterItem();
        item.setId(0l);
        item.setLabel("创建日期");
        item.setEnable(true);
        item.setRadio(true);
        item.setFtype(Common.CustomItemType.COMBOBOX.getValue());
        item.setItems(values);

        filterItems = new ArrayList<FilterItem>();
        filterItems.add(item);
        filterView.setData(sortItems, filterItems);
    }

    /**
     * Single sort entry, checked by default, matching the header text set in onCreate.
     */
    private void initSortData() {
        sortItems = new ArrayList<>();
        SortItem s1 = new SortItem();
        s1.setChecked(true);
        s1.setId(0l);
        s1.setLabel("创建时间");
        sortItems.add(s1);
    }

    /**
     * Stores the list, then replaces the adapter rows on a refresh or appends them for a next
     * page; callers pass null with isRefresh true to reset the adapter before a reload.
     */
    private void showData(List<AttendanceTodayInfo> items,
                          boolean isRefresh) {
        this.items = items;
        if (isRefresh) {
            mAdapter.setItems(items);
        } else {
            mAdapter.addItem(items);
        }
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.attendance_record;
    }

    @Override
    public void onBackPressed() {
        // When hideEmpList returns true the back press is consumed here and the activity stays
        // open.
        if (bottomBar != null && bottomBar.hideEmpList()) {
            bottomBar.hideEmpList();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onTvLeftClick() {
        finish();
    }

    @Override
    protected void onTvRightNextClick() {
        super.onTvRightNextClick();
        Intent intent = new Intent(this, FilterActivity.class);
        // The cast holds because filterItems is always an ArrayList: the one made in
        // initFilterData or the one FilterActivity returned. Request code 10002 is matched again
        // in onActivityResult.
        intent.putExtra("data", (ArrayList<FilterItem>) filterItems);
        intent.putExtra("flag", false);
        startActivityForResult(intent, 10002);
    }

    private void loadData(boolean isRefresh) {
        // Cancelling and dropping the previous request keeps a slower, earlier response from
        // writing over the rows of this one.
        if (attendanceDayDatasRequestResult != null) {
            attendanceDayDatasRequestResult.cancle();
            attendanceDayDatasRequestResult = null;
        }

        listView.showLoading(null);
        int page;
        Map<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("CONSTANT_OWNERID", "" + employeeId);
        paramsMap.put("userId", "" + employeeId);
        paramsMap.put("time", time);

        // A refresh resets to page 0 and records it; a next-page load leaves currentPage alone
        // until the server answers, so currentPage 2 requests page 3.
        if (isRefresh) {
            page = 0;
            currentPage = page;
            paramsMap.put("currentPage", String.valueOf(page));
        } else {
            page = currentPage + 1;
            paramsMap.put("currentPage", String.valueOf(page));
        }

        // The TypeToken keeps the generic type so the response parses as a Result wrapping a
        // PageList of AttendanceTodayInfo.
        Type type = new TypeToken<Result<PageList<AttendanceTodayInfo>>>() {
        }.getType();

        attendanceDayDatasRequestResult = HttpRequestProxy.getInstance().request(type, R.string.action_attend_getAttendList, paramsMap,
                new SubRequestCallback<PageList<AttendanceTodayInfo>>() {
                    @Override
                    public void success(PageList<AttendanceTodayInfo> result) {
                        listView.onRefreshComplete(true);
                        if (result != null) {
                            List<AttendanceTodayInfo> items = result.getItems();
                            // isRefresh is the value this load started with, so page 0 replaces
                            // the rows and later pages append.
                            showData(items, isRefresh);
                            // Paging state is taken from the response, not from the requested
                            // page, so the next pull-up follows what the server returned.
                            currentPage = result.getCurrentPage();
                            totalPages = result.getTotalPages();
                            ListUtil.setListCanLoadMore(listView, totalPages,
                                    currentPage);
                        }
                        // This runs after every success, including a null result.
                        listView.showEmpty(null);
                    }

                    @Override
                    public void responseError(int resultCode, String errorMessage) {
                        // Both failure paths end the refresh animation and switch to the error
                        // view, whose click handler in setListener retries from page 0.
                        listView.onRefreshComplete();
                        listView.showError(null);
                    }

                    @Override
                    public void serverFailure(RetrofitError error) {
                        listView.onRefreshComplete();
                        listView.showError(null);
                    }
                }, true);
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // Turns the list position into an adapter index by skipping header rows; with one header,
        // the first record at position 1 becomes index 0.
        position = position - listView.getRefreshableView().getHeaderViewsCount();
        if (items == null)
            return;
        // The day's track: its check-out, then its check-in (the track reads the last as the start).
        AttendanceTodayInfo day = mAdapter.getItem(position);
        // A point is added only for a time that is set, so a day with only a check-in yields a
        // one-point track and a day with neither yields an empty one.
        List<AttendanceCheckingData> points = new ArrayList<AttendanceCheckingData>();
        if (day.getSignoutTime() != null) {
            points.add(point(day.getSignoutTime(), day.getSignoutDimensionality(), day.getSignoutLongitude(), day.getSignoutSite()));
        }
        if (day.getSigninTime() != null) {
            points.add(point(day.getSigninTime(), day.getSigninDimensionality(), day.getSigninLongitude(), day.getSigninSite()));
        }
        AttendanceDayData data = new AttendanceDayData();
        data.setDay(day.getSignDate());
        data.setDailyData(points);
        // AttendanceDayData goes under the "data" key, which AttendanceTrackActivity reads back
        // with getSerializableExtra.
        startActivity(new Intent(this, AttendanceTrackActivity.class).putExtra("data", data));
    }

    /**
     * Copies one check-in or check-out into the signin fields of AttendanceCheckingData for both
     * kinds; those are the only fields the track screen reads.
     */
    private static AttendanceCheckingData point(long time, double latitude, double longitude, String site) {
        AttendanceCheckingData point = new AttendanceCheckingData();
        point.setSignintime(time);
        point.setSignindimensionality(latitude);
        point.setSigninlongitude(longitude);
        point.setSigninsite(site);
        return point;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.filter_head_filter:
                // The tab is marked selected only when the call reports the panel as shown; the
                // dismiss listener clears it again.
                if (filterView.showOrDismissFilterView()) {
                    tvFiltre.setSelected(true);
                }
                break;
            case R.id.filter_head_sort:
                if (filterView.showOrDismissSortList()) {
                    tvSort.setSelected(true);
                }
                break;
        }
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        loadData(true);
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        loadData(false);
    }

    @Override
    public void onModuleUser(Long employeeId, String employeeName,
                             boolean isChange) {
        // The id is stored even when unchanged; rows are cleared and reloaded only when isChange
        // is true.
        this.employeeId = employeeId;
        if (isChange) {
            showData(null, true);
            loadData(true);
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels the pending request so its callback cannot touch the list after teardown, and
        // releases the bottom bar before the superclass runs its own teardown.
        if (attendanceDayDatasRequestResult != null) {
            attendanceDayDatasRequestResult.cancle();
            attendanceDayDatasRequestResult = null;
        }
        if (bottomBar != null) {
            bottomBar.destroy();
        }
        super.onDestroy();
    }

    // 高级筛选点击确定按钮
    private void sureOnclick(List dataList) {
        // A null or empty result leaves filters and list untouched. Otherwise the returned list
        // becomes filterItems, so FilterActivity reopens with these choices. Only the first
        // selected value of the first group is used: a value whose id is 20002 leaves time empty,
        // and any other sets time to its value.
        if (dataList != null && dataList.size() > 0) {
            filterItems = dataList;
            FilterItem filterItem = (FilterItem) dataList.get(0);
            List<FilterItemValue> filterItemValueList = filterItem
                    .getSelItemValue();
            time = "";
            if (filterItemValueList != null && filterItemValueList.size() > 0) {
                FilterItemValue filterItemValue = filterItemValueList.get(0);
                if (filterItemValue.getId().intValue() != 20002) {
                    time = filterItemValue.getValue();
                }
            }
            if (items != null) {
                items.clear();
            }
            showData(null, true);
            listView.showLoading(null);
            loadData(true);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results for request 10002 that carry a non-null "data" extra reach sureOnclick;
        // cancelled results are ignored.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 10002:// 高级筛选
                    if (data != null) {
                        Serializable s = data.getSerializableExtra("data");
                        if (s != null) {
                            sureOnclick((ArrayList<FilterItem>) s);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }
}
