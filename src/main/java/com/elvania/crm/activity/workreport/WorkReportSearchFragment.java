/*
 * Runs a text search over work reports and shows the results in a pull-to-refresh list. Typing
 * text and tapping the button calls loadData(true). loadData builds the request from the text, the
 * page and the type and user filters taken from the fragment arguments. It then sends the request
 * through HttpRequestProxy. A successful response replaces or extends mDatas, the list handed to
 * the adapter. Pull-down restarts at page 1 and pull-up asks for the next page. An update
 * broadcast resets the list and reruns the search, and the back button returns the delete flag to
 * the calling activity.
 */
package com.elvania.crm.activity.workreport;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;

import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.elvania.crm.adapter.workreport.WorkReportAdapter;
import com.elvania.crm.data.model.PageList;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.data.model.workreport.ScheduleWorkReport;
import com.elvania.crm.fragment.CommonFragment;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.util.Utils;
import com.elvania.crm.util.ViewHelper;
import com.elvania.crm.widget.customer.XClearEditText;
import com.elvania.crm.widget.empty.BaseEmptyView;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshBase;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshListView;
import com.elvania.crm.widget.swipeLayout.SwipeLayoutAdapter;
import com.elvania.saas.crm.R;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.RetrofitError;

public class WorkReportSearchFragment extends CommonFragment implements SwipeLayoutAdapter.ItemClickListener, PullToRefreshBase.OnRefreshListener2<ListView>, View.OnClickListener {

    private PullToRefreshListView mList;
    private List<ScheduleWorkReport> mDatas;
    private WorkReportAdapter adapter;
    private RequestResult<PageList<ScheduleWorkReport>> remoteDataRequestResult;
    /**
     * Page number from the last successful response that had items; getParams asks for the page
     * after it when loading more.
     */
    private int currentPage;
    private XClearEditText edtSearch;
    private Button btSearch;
    /**
     * Public, so code outside this class can set it; its value is sent back to the calling
     * activity as the "delete" extra when the back button is tapped.
     */
    public boolean delete;

    /**
     * Filled from the fragment arguments in initSearchFilter. A missing key leaves -1 for range,
     * type and userId and true for curUser. No arguments at all leave the field defaults: 0, false
     * and a null userId.
     */
    private int REPORT_RANGE;
    private int REPORT_TYPE;
    private String reportStartTime;
    private String reportEndTime;
    private boolean curUser;
    private Long userId;

    /**
     * Returns a new instance on every call, so no state or arguments carry over from an earlier
     * screen.
     */
    public static WorkReportSearchFragment newInstance() {

        return new WorkReportSearchFragment();
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.work_report_search;
    }

    @Override
    protected void findView(View v) {
        super.findView(v);
        mList = (PullToRefreshListView) v.findViewById(R.id.work_report_search_list);

        mList.getRefreshableView().setCacheColorHint(0);
        mList.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), false, true));
        mList.setSelected(true);

        edtSearch = (XClearEditText) v.findViewById(R.id.xSearch);
        // The layout's cancel button is relabelled and used as the search trigger; onClick matches
        // it by the btn_cancel id.
        btSearch = (Button) v.findViewById(R.id.btn_cancel);
        btSearch.setText(R.string.search);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getTopbarTitle().setText(R.string.work_report_search);
        setTvLeft(0, R.mipmap.common_back);
        // Arguments must be read before the adapter is built, because REPORT_RANGE and curUser
        // pick its third argument: true only for range 0 with curUser true.
        initSearchFilter();
        mDatas = new ArrayList<ScheduleWorkReport>();
        if (REPORT_RANGE == 0 && curUser) {
            adapter = new WorkReportAdapter(this, mDatas, true);
        } else {
            adapter = new WorkReportAdapter(this, mDatas, false);
        }

        adapter.setSearchFragment(this);
        mList.setAdapter(adapter);

    }

    private void initSearchFilter() {
        Bundle bundle = getArguments();
        if (bundle != null) {
            REPORT_RANGE = bundle.getInt("reportRange", -1);
            REPORT_TYPE = bundle.getInt("reportType", -1);
            reportStartTime = bundle.getString("reportStartTime");
            reportEndTime = bundle.getString("reportEndTime");
            userId = bundle.getLong("userId", -1);
            curUser = bundle.getBoolean("curUser", true);
        }
    }

    /**
     * set listener for the view.
     */
    @Override
    protected void setListener() {
        super.setListener();
        mList.setOnRefreshListener(this);
        mList.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }

        });
        mList.setOnHeaderScrollListener(new PullToRefreshListView.OnHeaderScrollListener() {
            @Override
            public void onHeaderScroll(boolean isRefreashing, boolean isTop, int scrollY) {
            }
        });

        // set default empty view listener
        mList.setDefaultEmptyView();
        // When the empty view shows an error, tapping it retries the search from page 1.
        mList.getEmptyView().setEmptyViewListener(new BaseEmptyView.EmptyViewListener() {
            @Override
            public void onErrorViewClick(BaseEmptyView emptyView) {
                loadData(true);
            }
        });
        mList.setFocusable(true);
        mList.setFocusableInTouchMode(true);
        btSearch.setOnClickListener(this);

    }

    @Override
    protected void onTvLeftClick() {
        Activity activity = getActivity();
        Intent intent = new Intent();
        // Tells the calling activity whether delete was set while this screen was open; RESULT_OK
        // is sent either way.
        intent.putExtra("delete", delete);
        activity.setResult(Activity.RESULT_OK, intent);
        activity.finish();
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        // Pull-down restarts at page 1 and replaces what is shown.
        loadData(true);
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        // Pull-up appends the page after currentPage, or page 1 if nothing is listed yet.
        loadData(false);
    }

    @Override
    public void onItemClick(View view, Object object, int position) {

    }

    @Override
    public void onItemLongClick(View view, Object object, int position) {

    }

    /**
     * show works to list.
     *
     * @param isRefresh replace the current items instead of appending
     * @param items
     */
    private void showData(boolean isRefresh, List<ScheduleWorkReport> items) {
        // Changes mDatas in place, the list given to the adapter when it was built, then tells the
        // adapter to redraw.
        if (isRefresh) {
            mDatas.clear();
            mDatas.addAll(items);
        } else {
            mDatas.addAll(items);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_cancel:
                // A blank query sends no request and leaves the keyboard up; getActivity can be
                // null once the fragment is detached, hence the check.
                if (edtSearch.getText().toString().trim() != null && !edtSearch.getText().toString().trim().equals("")) {
                    loadData(true);
                    FragmentActivity activity = getActivity();
                    if(activity != null) {
                        ViewHelper.retractKeyboard(activity);
                    }
                }
                break;

        }

    }

    /**
     * load data for this page.
     */
    private void loadData(final boolean isRefresh) {
        // Cancels any request still in flight, so a slow older response cannot overwrite or append
        // to the list after a newer search starts.
        if (remoteDataRequestResult != null) {
            remoteDataRequestResult.cancle();
            remoteDataRequestResult = null;
        }
        mList.showLoading(null);
        // The anonymous TypeToken subclass keeps the full generic type at runtime, so Gson can
        // parse the body into Result of PageList of ScheduleWorkReport.
        Type type = new TypeToken<Result<PageList<ScheduleWorkReport>>>() {
        }.getType();
        remoteDataRequestResult = HttpRequestProxy.getInstance().request(type,
                R.string.action_work_report_findWorkReport, getParams(isRefresh), new SubRequestCallback<PageList<ScheduleWorkReport>>() {

                    @Override
                    public void success(PageList<ScheduleWorkReport> scheduleWorkReportPageList) {
                        if (scheduleWorkReportPageList != null && scheduleWorkReportPageList.getItems() != null) {
                            showData(isRefresh, scheduleWorkReportPageList.getItems());
                            // Stored only when items arrived; getParams reads it for the next
                            // pull-up.
                            currentPage = scheduleWorkReportPageList.getCurrentPage();
                        }
                        mList.onRefreshComplete(true);
                        // Both pull directions are enabled after each successful load, with or
                        // without items.
                        mList.setMode(PullToRefreshBase.Mode.BOTH);
                        mList.showEmpty(null);
                    }

                    @Override
                    public void responseError(int errorCode, String errorMessage) {
                        mList.onRefreshComplete();
                        // Either failure shows the error view, whose click handler set in
                        // setListener retries with loadData(true).
                        mList.showError(null);
                        Utils.dismissDialog();
                    }

                    @Override
                    public void serverFailure(RetrofitError error) {
                        mList.onRefreshComplete();
                        mList.showError(null);
                        Utils.dismissDialog();
                    }
                }, true);

    }

    private Map<String, Object> getParams(final boolean isRefresh) {
        Map<String, Object> paramsMap = new HashMap<String, Object>();
        // Pages hold 20 items. A refresh or an empty list asks for page 1; otherwise the next
        // page, e.g. currentPage 2 from the last response gives currentPage 3.
        paramsMap.put("limit", String.valueOf(20));
        paramsMap.put("content", edtSearch.getText().toString().trim());
        if (!isRefresh && mDatas.size() > 0) {
            paramsMap.put("currentPage", String.valueOf(currentPage + 1));
        } else {
            paramsMap.put("currentPage", String.valueOf(1));
        }
        // The caller's type and user narrow the search as they narrow the list it came from.
        if (REPORT_TYPE >= 0) {
            paramsMap.put("type", String.valueOf(REPORT_TYPE));
        }
        // Sent only for range 0 and a real id; the -1 default from a missing argument fails the >=
        // 0 test, and a null userId from absent arguments fails the null check.
        if (REPORT_RANGE == 0 && userId != null && userId >= 0) {
            paramsMap.put("userId", String.valueOf(userId));
        }

        return paramsMap;
    }

    @Override
    protected List<String> getActionsLocal() {
        // This is the only action onBroadcastReceive handles.
        List<String> actionStrings = new ArrayList<>();
        actionStrings.add("com.action.workreport.info.update");
        return actionStrings;
    }

    @Override
    protected void onBroadcastReceive(String action, Bundle intent) {
        if ("com.action.workreport.info.update".equals(action)) {
            if (adapter != null) {
                // After another screen reports a work report change, the adapter is reset and the
                // search reruns from page 1 with the current text.
                adapter.setItems(null);
                adapter.notifyDataSetChanged();
            }
            loadData(true);
        }
    }
}
