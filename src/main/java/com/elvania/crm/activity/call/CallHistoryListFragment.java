/*
 * Shows the user's call history as a paged list loaded from the server, and starts a call when a
 * row is tapped. Each load runs in an AsyncTask that asks for one page of 20 rows: a refresh asks
 * for page 1 and replaces the rows, while pulling up asks for the page after curPage and appends.
 * A refresh is started by pull-down, by a tap on the error view, by the add-contact action, and by
 * a local call broadcast with status 2. Starting a load cancels the previous task and its request.
 * When a ScrollTabHolder is set, it gets this list's scroll events tagged with the fragment
 * position, and it sets the height of a blank list header.
 */
package com.elvania.crm.activity.call;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.gson.reflect.TypeToken;
import com.elvania.crm.adapter.call.CallHistoryListAdapter;
import com.elvania.crm.data.constant.Common;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.data.model.call.CallHistoryPage;
import com.elvania.crm.data.model.call.CallRecord;
import com.elvania.crm.data.model.call.CallRecordDetail;
import com.elvania.crm.listener.pagescroll.ScrollTabHolder;
import com.elvania.crm.receiver.call.CallBroadcastReceiver;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.storage.MainApplication;
import com.elvania.crm.util.PhoneUtils;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.call.CallUtil;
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

public class CallHistoryListFragment extends BaseCallFragment implements ViewPager.OnPageChangeListener, com.elvania.crm.widget.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2<ListView>, SwipeLayoutAdapter.ItemClickListener<CallRecord> {
    /**
     * Rows the adapter shows. They are changed only in onPostExecute, on the UI thread, and the
     * same list object is handed to the adapter each time.
     */
    private List<CallRecord> dataList = new ArrayList<>();

    private Context mContext;

    /**
     * Task for the latest load. It is replaced on every load, and set to null in onCancelled only
     * while the cancelled task is still the current one.
     */
    private AsyncTask<Void, Void, Integer> remoteDataTask;
    /**
     * Pending HTTP result, shared between the background thread and onCancelled. It is cancelled
     * before a new request is sent.
     */
    private RequestResult<CallHistoryPage> remoteDataRequestResult;
    /**
     * Page number last reported by the server. A pull-up asks for curPage + 1, so after page 1 has
     * loaded it asks for page 2.
     */
    private int curPage = 1;

    /**
     * Last page that came back with a success code. It is written on the background thread and
     * read in onPostExecute to choose the pull mode.
     */
    private CallHistoryPage callHistory;
    private CallHistoryListAdapter callHistoryListAdapter;
    private PullToRefreshListView callHistoryListView;
    private int iconId;

    private CallStatusReceiver callStatusReceiver;
    private IntentFilter intentFilter;

    /** 第几个fragment */
    private int fragmentPosition;
    private ScrollTabHolder mHolder;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        init();

        callStatusReceiver = new CallStatusReceiver();
        intentFilter = new IntentFilter("intent.action.call");
        // The receiver is registered with LocalBroadcastManager, so it only gets broadcasts sent
        // in-process through that manager. It needs mContext, which init sets first. onDestroy
        // unregisters it.
        LocalBroadcastManager.getInstance(mContext).registerReceiver(callStatusReceiver, intentFilter);
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.call_history_list;
    }

    @Override
    protected void findView(View contentView) {
        super.findView(contentView);
        callHistoryListView = (PullToRefreshListView) contentView.findViewById(R.id.xlv_call_history);
        callHistoryListView.setDefaultEmptyView();

        // A cache color hint of 0 makes it transparent.
        callHistoryListView.getRefreshableView().setCacheColorHint(0);
        // Both pull directions start enabled. onPostExecute narrows this to pull-down only once
        // the server reports there is no next page.
        callHistoryListView.setMode(PullToRefreshBase.Mode.BOTH);
        callHistoryListView.setOnRefreshListener(this);
        callHistoryListView.setSelected(true);

        callHistoryListView.getEmptyView().setEmptyViewListener(new BaseEmptyView.EmptyViewListener() {
            @Override
            public void onErrorViewClick(BaseEmptyView baseEmptyView) {
                // Retrying from the error view always reloads from page 1.
                loadRemoteData(true);
            }
        });

        callHistoryListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (mHolder != null) {
                    // The fragment position lets the holder tell which tab's list scrolled.
                    mHolder.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount, getFragmentPosition());
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }
        });

        callHistoryListView.setOnHeaderScrollListener(new PullToRefreshListView.OnHeaderScrollListener() {
            @Override
            public void onHeaderScroll(boolean isRefreashing, boolean istop, int value) {
                // Header scroll is forwarded only while the list is at its top.
                if (mHolder != null && istop) {
                    mHolder.onHeaderScroll(isRefreashing, value, getFragmentPosition());
                }
            }
        });

        // The spacer header is added only if the holder was set before this point.
        setListHeader();
    }

    private void init() {
        mContext = getActivity();
        loadRemoteData(true);
    }

    /**
     * The first call creates the adapter over dataList, with this fragment as the click listener.
     * Later calls pass the same list to setItems.
     */
    private void setData() {

        if (callHistoryListAdapter == null) {
            callHistoryListAdapter = new CallHistoryListAdapter((Activity) mContext, dataList, this);
            callHistoryListView.setAdapter(callHistoryListAdapter);
        } else {
            callHistoryListAdapter.setItems(dataList);
        }

    }

    /**
     * With isRefresh true, page 1 is requested and the old rows are dropped on success. With
     * false, page curPage + 1 is requested and its rows are appended.
     */
    private void loadRemoteData(final boolean isRefresh) {
        if (remoteDataTask != null) {
            // A cancelled task gets onCancelled instead of onPostExecute, so its rows never reach
            // dataList.
            remoteDataTask.cancel(true);
        }

        remoteDataTask = new AsyncTask<Void, Void, Integer>() {
            // Rows fetched by this task only. They are merged into dataList on the UI thread.
            private final List<CallRecord> loadedRows = new ArrayList<>();

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                callHistoryListView.showLoading(null);
            }

            @Override
            protected Integer doInBackground(Void... params) {

                // Drops any request still held from an earlier task before sending a new one.
                if (remoteDataRequestResult != null) {
                    remoteDataRequestResult.cancle();
                    remoteDataRequestResult = null;
                }

                final Map<String, String> paramsMap = new HashMap<>();
                // For example, when curPage is 3, a refresh sends "1" and a pull-up sends "4".
                paramsMap.put("currentPage", String.valueOf(isRefresh ? 1 : curPage + 1));
                paramsMap.put("limit", String.valueOf(20));

                // 请求获取数据
                Type type = new TypeToken<Result<CallHistoryPage>>() {
                }.getType();

                remoteDataRequestResult = HttpRequestProxy.getInstance().request(type, R.string.action_call_history, paramsMap, null, true);

                try {
                    // Any exception while checking or reading the result is caught below and
                    // reported as -1.
                    if (remoteDataRequestResult != null && Common.HttpStatusCode.SUCCESS_OK.equals(Common.HttpStatusCode.valueOf(remoteDataRequestResult.getResultCode()))) {
                        callHistory = remoteDataRequestResult.getResultData();
                        curPage = callHistory.getCurpage();

                        if (callHistory != null) {
                            List<CallRecordDetail> callRecordList = callHistory.getResultList();
                            if (callRecordList != null && callRecordList.size() > 0) {
                                loadedRows.addAll(callRecordList);
                            }
                            // Returns the row count, or 0 for a null or empty list. Returning -1
                            // marks a failure, so onPostExecute can tell an empty page apart from
                            // an error.
                            return callRecordList != null ? callRecordList.size() : 0;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return -1;
            }

            @Override
            protected void onPostExecute(Integer result) {
                super.onPostExecute(result);

                // A successful page with 0 rows still takes this branch, clears the list on
                // refresh and shows the empty view.
                if (result >= 0) {
                    // The old rows are cleared only after a refresh succeeds, so a failed
                    // refresh keeps the list that is already on screen. The list the adapter
                    // reads changes here, on the UI thread.
                    if (isRefresh) {
                        dataList.clear();
                    }
                    dataList.addAll(loadedRows);
                    callHistoryListView.onRefreshComplete(true);
                    callHistoryListView.showEmpty(null);
                    setData();
                } else {
                    // On failure dataList is left as it was and the error view is shown.
                    callHistoryListView.onRefreshComplete();
                    callHistoryListView.showError(null);
                }

                // callHistory keeps the last successful page, so after a failed load the mode
                // still follows that earlier page.
                if (callHistory != null) {
                    if (callHistory.isHasNext()) {
                        callHistoryListView.setMode(PullToRefreshBase.Mode.BOTH);
                    } else {
                        // With no next page, pull-up is turned off so no page past the last one is
                        // requested.
                        callHistoryListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                    }
                }
            }

            @Override
            protected void onCancelled() {
                super.onCancelled();
                // onCancelled is posted after loadRemoteData has already stored the next task.
                // This check stops a stale task from cancelling the new task's request or clearing
                // its reference.
                if (remoteDataTask == this) {
                    if (remoteDataRequestResult != null) {
                        remoteDataRequestResult.cancle();
                        remoteDataRequestResult = null;
                    }
                    remoteDataTask = null;
                }
            }

        }.execute();
    }

    @Override
    public String getTitle() {
        // The title is read through the application context rather than the fragment's activity.
        return MainApplication.getInstance().getContext().getString(R.string.call_history_record_title);
    }

    @Override
    public int getIconId() {
        return iconId;
    }

    @Override
    public void setIconId(int iconId) {
        this.iconId = iconId;
    }

    /**
     * The page-change callbacks are required by the interface but do nothing here.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPullDownToRefresh(com.elvania.crm.widget.pulltorefresh.library.PullToRefreshBase<ListView> refreshView) {
        loadRemoteData(true);
    }

    @Override
    public void onPullUpToRefresh(com.elvania.crm.widget.pulltorefresh.library.PullToRefreshBase<ListView> refreshView) {
        loadRemoteData(false);
    }

    /**
     * An outgoing call dials the callee and an incoming call dials the caller; an empty number
     * does nothing. comeFrom types 1 to 3 pass only their type, and types 2 and 3 also pass
     * calleeName. Any other type passes the lead, customer and linker details.
     */
    @Override
    public void onItemClick(View contentView, CallRecord data, int position) {
        if (data != null) {
            String callNumber = null;
            if (data.isCallOut()) {
                callNumber = data.getCalleeNbr();
            } else {
                callNumber = data.getCallerNbr();
            }

            if (!StringUtils.hasLength(callNumber)) {
                return;
            }
            Intent intent = new Intent(mContext, DialingActivity.class);
            if (data.getComeFrom() == CallUtil.CALL_COMEFROM_TYPE_1) {
                intent.putExtra("comeFrom", CallUtil.CALL_COMEFROM_TYPE_1);
            } else if (data.getComeFrom() == CallUtil.CALL_COMEFROM_TYPE_2) {
                intent.putExtra("calleeName", data.getCalleeName());
                intent.putExtra("comeFrom", CallUtil.CALL_COMEFROM_TYPE_2);
            } else if (data.getComeFrom() == CallUtil.CALL_COMEFROM_TYPE_3) {
                intent.putExtra("calleeName", data.getCalleeName());
                intent.putExtra("comeFrom", CallUtil.CALL_COMEFROM_TYPE_3);
            } else {
                // IDs are passed as strings, and an ID of 0 or less becomes a null extra. For
                // example, leadId 0 gives a null "leadId".
                intent.putExtra("leadId", data.getLeadId() > 0 ? String.valueOf(data.getLeadId()) : null);
                intent.putExtra("leadName", data.getLeadName());
                if (data.getLeadInfo() != null) {
                    // identity is 0 when the number equals the lead's company tel, 1 when it
                    // equals the mobile or tel, and -1 otherwise. It is left out when there is no
                    // lead info.
                    if (callNumber.equals(data.getLeadInfo().getCompTel())) {
                        intent.putExtra("identity", 0);
                    } else if (callNumber.contentEquals(StringUtils.hasLength(data.getLeadInfo().getMobile()) ? data.getLeadInfo().getMobile() : "") || callNumber.contentEquals(StringUtils.hasLength(data.getLeadInfo().getTel()) ? data.getLeadInfo().getTel() : "")) {
                        intent.putExtra("identity", 1);
                    } else {
                        intent.putExtra("identity", -1);
                    }
                }
                intent.putExtra("customerId", data.getCustomerId() > 0 ? String.valueOf(data.getCustomerId()) : null);
                intent.putExtra("customerName", data.getCustomerName());
                if (data.getLinkerId() > 0) {
                    intent.putExtra("linkerId", data.getLinkerId() > 0 ? String.valueOf(data.getLinkerId()) : null);
                    intent.putExtra("linkerName", data.getContactName());
                }
            }
            // The dialed number is added for every comeFrom type.
            intent.putExtra("calleeNbr", callNumber);
            // mContext is cast to FragmentActivity, so the fragment must be hosted by one.
            PhoneUtils.callHbyPhone((FragmentActivity) mContext, intent);
        }
    }

    @Override
    public void onItemLongClick(View root, CallRecord dataModel, int position) {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (callStatusReceiver != null) {
            // Unregisters with the same mContext that was used to register.
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(callStatusReceiver);
        }

        if (remoteDataTask != null) {
            // Cancelling makes sure the running task's onPostExecute never touches this fragment's
            // views after destroy.
            remoteDataTask.cancel(true);
        }
    }

    @Override
    protected void onBroadcastReceive(String action, Bundle extras) {
        super.onBroadcastReceive(action, extras);
        if (StringUtils.hasLength(action)) {
            switch (action) {
                case "com.elvania.crm.ACTION_ADD_CONTACT":
                    // Adding a contact reloads from page 1.
                    loadRemoteData(true);
                    break;
            }
        }
    }

    @Override
    protected List<String> getActionsLocal() {
        List<String> actions = new ArrayList<>();
        actions.add("com.elvania.crm.ACTION_ADD_CONTACT");
        return actions;
    }

    @Override
    public void adjustScroll(int scrollHeight) {
        // 滚动高度为0时，列表回到顶部
        if (scrollHeight == 0 && callHistoryListView != null) {
            // setSelection(0) runs from the view's message queue after 10 ms, not during this
            // call.
            callHistoryListView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    callHistoryListView.getRefreshableView().setSelection(0);
                }
            }, 10);
        }
    }

    @Override
    public void setFragmentPosition(int position) {
        this.fragmentPosition = position;
    }

    @Override
    public int getFragmentPosition() {
        return fragmentPosition;
    }

    @Override
    public void setScrollTabHolder(ScrollTabHolder scrollTabHolder) {
        this.mHolder = scrollTabHolder;
    }

    @Override
    public void setListHeader() {
        if (mHolder != null) {
            // 添加listview的头部占位的view, 高度=头部高度
            View placeHolderView = new LinearLayout(getActivity());
            // The spacer's height equals the holder's header height, so the first real row starts
            // below the shared header.
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, mHolder.getHeaderHeight());
            placeHolderView.setLayoutParams(params);
            // The spacer becomes a list item, so the positions reported by the list, such as
            // getFirstVisiblePosition, count it.
            callHistoryListView.getRefreshableView().addHeaderView(placeHolderView);
        }
    }

    @Override
    public int getFirstVisiblePosition() {
        return callHistoryListView.getRefreshableView().getFirstVisiblePosition();
    }

    class CallStatusReceiver extends CallBroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String callAction = intent.getAction();
                if ("intent.action.call".equals(callAction)) {
                    // A broadcast without the status extra defaults to 2, so it also triggers a
                    // refresh.
                    int status = intent.getIntExtra("call_status_key", 2);
                    switch (status) {
                        case 2:
                            // 通话状态为2时刷新数据
                            loadRemoteData(true);
                            break;
                    }
                }
            }
        }
    }
}
