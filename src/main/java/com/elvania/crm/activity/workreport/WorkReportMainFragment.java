/*
 * Lists work reports page by page from the server. Two radio rows and a bottom employee bar set
 * the filter, and each real change clears the list and reloads page 1. Pull down reloads, and pull
 * up asks for the page after currentPage. Only one request runs at a time: loadData cancels the
 * previous one, and onDestroyView cancels the pending one. A result from the create or detail
 * screens, a deletion reported by search, and an ACTION_UPDATE broadcast all trigger a full
 * reload.
 */
package com.elvania.crm.activity.workreport;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.google.gson.reflect.TypeToken;
import com.elvania.crm.adapter.workreport.WorkReportAdapter;
import com.elvania.crm.data.constant.Common;
import com.elvania.crm.data.model.PageList;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.data.model.workreport.ScheduleWorkReport;
import com.elvania.crm.fragment.CommonFragment;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.widget.XCommonBottom;
import com.elvania.crm.widget.empty.BaseEmptyView;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshBase;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshListView;
import com.elvania.saas.crm.R;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.RetrofitError;

/**
 * Main work-report list. The range row picks whose reports are listed (0 the reports I wrote or
 * those of the employee chosen in the bottom bar, 1 those copied to me, 2 those waiting for my
 * review, 3 those I have reviewed), the type row narrows them to daily (0), weekly (1) or monthly
 * (2) reports. Pages of 20; pull down reloads, pull up appends the next page.
 */
public class WorkReportMainFragment extends CommonFragment implements PullToRefreshBase.OnRefreshListener2<ListView>,
        XCommonBottom.OnModuleUserListener {

    /**
     * Local broadcast action registered through getActionsLocal; receiving it reloads the list
     * from page 1.
     */
    public static final String ACTION_UPDATE = "com.action.workreport.info.update";

    /**
     * Request code of the search screen; the create screen uses 1, and onActivityResult treats the
     * two differently.
     */
    private static final int REQUEST_SEARCH = 2;

    private PullToRefreshListView                    mList;
    private RadioGroup                               rgRange;
    private RadioGroup                               rgType;
    private XCommonBottom                            listBottom;
    private ViewGroup                                rootView;
    private WorkReportAdapter                        adapter;
    /**
     * The one list the adapter also shows; success clears it only on a refresh, so a pull up
     * appends to it.
     */
    private List<ScheduleWorkReport>                 mDatas = new ArrayList<ScheduleWorkReport>();
    /**
     * Pending request, kept so the next loadData or onDestroyView can cancel it.
     */
    private RequestResult<PageList<ScheduleWorkReport>> remoteDataRequestResult;
    /**
     * Paging state taken from the last successful page; it decides the next page number and
     * whether pull up is offered.
     */
    private int                                      currentPage;
    private int                                      totalPages;

    /**
     * reportRange is 0 to 3 as mapped from rgRange; reportType -1 means no type filter, so no
     * "type" parameter is sent.
     */
    private int    reportRange = 0;
    private int    reportType  = -1;
    /**
     * Starts as the logged-in user in onActivityCreated and is later replaced from the bottom bar;
     * null counts as the current user and sends no userId.
     */
    private Long   userId;
    private String userName;

    /**
     * The employee bar at the bottom, or null before the view exists. The hosting activity asks it
     * to close its employee list on back.
     */
    public XCommonBottom getListBottom() {
        return listBottom;
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.work_report_main_fragment;
    }

    @Override
    protected void findView(View v) {
        super.findView(v);
        rootView = (ViewGroup) v;
        mList = (PullToRefreshListView) v.findViewById(R.id.work_report_main_list);
        // A zero cache colour hint is fully transparent, so the list does not paint a solid
        // backdrop while scrolling.
        mList.getRefreshableView().setCacheColorHint(0);
        rgRange = (RadioGroup) v.findViewById(R.id.work_report_main_range);
        rgType = (RadioGroup) v.findViewById(R.id.work_report_main_type);
        listBottom = (XCommonBottom) v.findViewById(R.id.work_report_main_bottom);
    }

    @Override
    protected void setListener() {
        super.setListener();
        mList.setOnRefreshListener(this);
        mList.setDefaultEmptyView();
        // Tapping the error view retries with a full reload.
        mList.getEmptyView().setEmptyViewListener(new BaseEmptyView.EmptyViewListener() {
            @Override
            public void onErrorViewClick(BaseEmptyView emptyView) {
                loadData(true);
            }
        });
        rgRange.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any id not matched below, including the own-reports button or -1 after the group
                // is cleared, maps to range 0.
                int range = 0;
                if (checkedId == R.id.work_report_range_copy) {
                    range = 1;
                } else if (checkedId == R.id.work_report_range_unread) {
                    range = 2;
                } else if (checkedId == R.id.work_report_range_read) {
                    range = 3;
                }
                // Checking the range already in effect does nothing, which avoids a duplicate
                // request.
                if (range != reportRange) {
                    reportRange = range;
                    // Only the own range follows the employee chosen in the bottom bar.
                    listBottom.setVisibility(range == 0 ? View.VISIBLE : View.GONE);
                    resetList();
                    loadData(true);
                }
            }
        });
        rgType.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // An unmatched id gives -1, so every report type is listed.
                int type = -1;
                if (checkedId == R.id.work_report_type_daily) {
                    type = 0;
                } else if (checkedId == R.id.work_report_type_weekly) {
                    type = 1;
                } else if (checkedId == R.id.work_report_type_monthly) {
                    type = 2;
                }
                if (type != reportType) {
                    reportType = type;
                    resetList();
                    loadData(true);
                }
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getTopbarTitle().setText(R.string.work_report);
        setTvLeft(0, R.mipmap.common_back);
        setTvRightNextText(R.string.work_report_write_report);
        setTvRightLastText(R.string.search);
        userId = DataUtils.getUserId();
        // The adapter wraps mDatas itself, so changes made by success and resetList show up after
        // notifyDataSetChanged.
        adapter = new WorkReportAdapter(this, mDatas, true);
        mList.setAdapter(adapter);
        // This fragment is the bar's listener, so onModuleUser may reload; the adapter must exist
        // before that and before the first load, because success uses it.
        listBottom.initData(getActivity(), Common.ModuleName.WORK_REPORT, rootView, this);
        loadData(true);
    }

    @Override
    public void onDestroyView() {
        // Cancels the request so no callback touches the list views after they are gone.
        if (remoteDataRequestResult != null) {
            remoteDataRequestResult.cancle();
            remoteDataRequestResult = null;
        }
        if (listBottom != null) {
            listBottom.destroy();
        }
        super.onDestroyView();
    }

    @Override
    protected void onTvLeftClick() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    @Override
    protected void onTvRightNextClick() {
        Intent intent = new Intent(getActivity(), WorkReportCreateActivity.class);
        // The current type is passed on only when one is chosen; with -1 the extra is absent.
        if (reportType >= 0) {
            intent.putExtra("reportType", reportType);
        }
        // Any RESULT_OK for request code 1 reloads the list.
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onTvRightLastClick() {
        Intent intent = new Intent(getActivity(), WorkReportSearchActivity.class);
        intent.putExtra("reportRange", reportRange);
        intent.putExtra("reportType", reportType);
        // -1L stands for no chosen employee.
        intent.putExtra("userId", userId == null ? -1L : userId.longValue());
        intent.putExtra("curUser", isCurrentUser());
        startActivityForResult(intent, REQUEST_SEARCH);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results never reload.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        // The search screen reports whether it deleted anything; the create and detail screens
        // always mean the list may have changed.
        if (requestCode != REQUEST_SEARCH || (data != null && data.getBooleanExtra("delete", false))) {
            loadData(true);
        }
    }

    @Override
    public void onModuleUser(Long employeeId, String employeeName, boolean isChange) {
        this.userId = employeeId;
        this.userName = employeeName;
        if (isChange) {
            resetList();
            loadData(true);
        }
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        loadData(true);
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        // Passing false makes getParams ask for currentPage + 1.
        loadData(false);
    }

    @Override
    protected List<String> getActionsLocal() {
        List<String> actionStrings = new ArrayList<>();
        actionStrings.add(ACTION_UPDATE);
        return actionStrings;
    }

    @Override
    protected void onBroadcastReceive(String action, Bundle intent) {
        if (ACTION_UPDATE.equals(action)) {
            loadData(true);
        }
    }

    private boolean isCurrentUser() {
        // Long.equals compares values, so equal ids in different Long objects still match; a null
        // userId always counts as the current user.
        Long current = DataUtils.getUserId();
        return userId == null || userId.equals(current);
    }

    private void resetList() {
        // Emptying the list first makes the next loadData show the loading view instead of the old
        // rows.
        mDatas.clear();
        adapter.notifyDataSetChanged();
    }

    /**
     * Maps the range to the string resource naming the server action; 0 and any unknown value ask
     * for the user's own reports.
     */
    private int getAction() {
        switch (reportRange) {
        case 1:
            return R.string.action_work_report_copy_me;
        case 2:
            return R.string.action_work_report_unread;
        case 3:
            return R.string.action_work_report_hadread;
        default:
            return R.string.action_work_report_find_my;
        }
    }

    private Map<String, Object> getParams(boolean isRefresh) {
        Map<String, Object> paramsMap = new HashMap<String, Object>();
        // All values are sent as strings, with a page size of 20.
        paramsMap.put("limit", String.valueOf(20));
        // Example: currentPage 2 with 40 rows shown, pull up → "3"; a refresh, or any load while
        // the list is empty, → "1".
        paramsMap.put("currentPage", String.valueOf(!isRefresh && mDatas.size() > 0 ? currentPage + 1 : 1));
        if (reportType >= 0) {
            paramsMap.put("type", String.valueOf(reportType));
        }
        // The employee filter applies only to the own range; the other ranges ignore userId.
        if (reportRange == 0 && userId != null) {
            paramsMap.put("userId", String.valueOf(userId));
        }
        return paramsMap;
    }

    private void loadData(final boolean isRefresh) {
        // Cancelling first means only the latest request can fill the list, for example when the
        // user switches range quickly.
        if (remoteDataRequestResult != null) {
            remoteDataRequestResult.cancle();
            remoteDataRequestResult = null;
        }
        // The loading view appears only when nothing is shown, so a pull to refresh keeps the old
        // rows visible until the answer arrives.
        if (mDatas.isEmpty()) {
            mList.showLoading(null);
        }
        // The anonymous TypeToken subclass keeps the full generic type,
        // Result<PageList<ScheduleWorkReport>>, which a plain class literal cannot carry.
        Type type = new TypeToken<Result<PageList<ScheduleWorkReport>>>() {
        }.getType();
        remoteDataRequestResult = HttpRequestProxy.getInstance().request(type, getAction(), getParams(isRefresh),
                new SubRequestCallback<PageList<ScheduleWorkReport>>() {

                    @Override
                    public void success(PageList<ScheduleWorkReport> page) {
                        // A refresh replaces the rows; otherwise the new page is appended.
                        if (isRefresh) {
                            mDatas.clear();
                        }
                        // A null page leaves the rows and paging state unchanged apart from the
                        // clear above.
                        if (page != null) {
                            if (page.getItems() != null) {
                                mDatas.addAll(page.getItems());
                            }
                            currentPage = page.getCurrentPage();
                            totalPages = page.getTotalPages();
                        }
                        adapter.setItems(mDatas);
                        adapter.notifyDataSetChanged();
                        mList.onRefreshComplete(true);
                        // Example: page 1 of 3 gives BOTH, so pull up is allowed; page 3 of 3
                        // allows only pull down.
                        mList.setMode(currentPage < totalPages ? PullToRefreshBase.Mode.BOTH
                                : PullToRefreshBase.Mode.PULL_FROM_START);
                        mList.showEmpty(null);
                    }

                    @Override
                    public void responseError(int errorCode, String errorMessage) {
                        // An error keeps the rows and paging state already loaded; only the
                        // refresh indicator and the error view change.
                        mList.onRefreshComplete();
                        mList.showError(null);
                    }

                    @Override
                    public void serverFailure(RetrofitError error) {
                        mList.onRefreshComplete();
                        mList.showError(null);
                    }
                }, true);
    }
}
