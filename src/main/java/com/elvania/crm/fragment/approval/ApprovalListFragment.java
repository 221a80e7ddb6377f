/*
 * Pages approval documents into a pull-to-refresh list and opens the detail screen for a tapped
 * row. newInstance writes the path and classify into the arguments, and onCreate reads them back.
 * onCreateView builds the list and an adapter over the shared items list, and onActivityCreated
 * starts the first load. Every load runs through loadData, which picks the API call in request,
 * keeps only one request alive and updates items, currentPage and totalPages from each page. items
 * lives as long as the fragment, so a recreated view shows the rows already loaded.
 */
package com.elvania.crm.fragment.approval;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.elvania.crm.activity.approval.ApprovalDetailActivity;
import com.elvania.crm.adapter.approval.ApprovalListAdapter;
import com.elvania.crm.data.constant.ApprovalConstant;
import com.elvania.crm.data.model.DataPageList;
import com.elvania.crm.data.model.approval.AprovalDocumentBean;
import com.elvania.crm.retrofit2.apiwrapper.ApprovalApiWrapper;
import com.elvania.crm.util.ListUtil;
import com.elvania.crm.widget.empty.BaseEmptyView;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshBase;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshListView;
import com.elvania.saas.crm.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.subscriptions.CompositeSubscription;

/**
 * One tab of the "my approvals" screens: the documents that the server lists under the given path
 * ("/aprv/document/myApply", "myAprv", "myAgent" or "myCc"), narrowed by the classify value when
 * there is one. Pull down reloads the first page, pull up loads the next; a tap opens the detail.
 */
public class ApprovalListFragment extends Fragment implements PullToRefreshBase.OnRefreshListener2<ListView>,
        AdapterView.OnItemClickListener {
    private final Logger logger = LoggerFactory.getLogger(ApprovalListFragment.class);

    private static final String ARG_ACTION   = "action";
    private static final String ARG_CLASSIFY = "classify";
    /**
     * Sent as "pagesize" with every request, both for the first page and for each later page.
     */
    private static final int    PAGE_SIZE    = 20;

    private PullToRefreshListView                  mList;
    private ApprovalListAdapter                    mAdapter;
    private List<AprovalDocumentBean>              items = new ArrayList<AprovalDocumentBean>();
    private String                                 action;
    private ApprovalConstant.MyDocumentClassifyEnum classify;
    /**
     * Both page values are copied from the last page the server answered. currentPage + 1 is the
     * page the next pull-up asks for.
     */
    private int                                    currentPage;
    private int                                    totalPages;
    /**
     * True while a request is outstanding. It blocks only pull-up loads, because a refresh
     * replaces whatever request is running.
     */
    private boolean                                isLoading;
    /**
     * Holds at most one request, since loadData clears it before adding a new one.
     */
    private CompositeSubscription                  mCompositeSubscription = new CompositeSubscription();

    /**
     * The path and classify travel in the arguments, so they survive recreation. A null classify
     * lists every document of the path.
     */
    public static ApprovalListFragment newInstance(String action, ApprovalConstant.MyDocumentClassifyEnum classify) {
        ApprovalListFragment fragment = new ApprovalListFragment();
        Bundle data = new Bundle();
        data.putString(ARG_ACTION, action);
        data.putSerializable(ARG_CLASSIFY, classify);
        fragment.setArguments(data);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle data = getArguments();
        if (data != null) {
            action = data.getString(ARG_ACTION);
            classify = (ApprovalConstant.MyDocumentClassifyEnum) data.getSerializable(ARG_CLASSIFY);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.approval_fragment_list, container, false);
        mList = (PullToRefreshListView) view.findViewById(R.id.lv_approval_list);
        mList.getRefreshableView().setCacheColorHint(Color.TRANSPARENT);
        mList.setDefaultEmptyView();
        mList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        mList.setOnRefreshListener(this);
        mList.setOnItemClickListener(this);
        // Tapping the error view retries from page 1.
        mList.getEmptyView().setEmptyViewListener(new BaseEmptyView.EmptyViewListener() {

            @Override
            public void onErrorViewClick(BaseEmptyView emptyView) {
                loadData(true);
            }
        });
        // The adapter is given the same items list that the callbacks fill, so a notify call is
        // enough to show new rows.
        mAdapter = new ApprovalListAdapter(getActivity(), items, classify, action);
        mList.setAdapter(mAdapter);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The first load runs here, after onCreateView, so mList exists when loadData uses it.
        loadData(true);
    }

    @Override
    public void onDestroyView() {
        // Unsubscribing stops a pending request from calling back into a list whose view is gone.
        // Resetting the flag keeps pull-up working once the view is rebuilt.
        mCompositeSubscription.clear();
        isLoading = false;
        super.onDestroyView();
    }

    /**
     * Reloads the first page; the hosting screens call it when this tab is selected. Nothing
     * happens before the view exists.
     */
    public void refreshData() {
        if (mList != null) {
            loadData(true);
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
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The pull-to-refresh list counts its header row, so the row index is shifted by the
        // header count.
        int index = position - mList.getRefreshableView().getHeaderViewsCount();
        // A tap on a header or footer row falls outside items and is ignored. For example, with
        // one header, position 1 maps to index 0 and position 0 maps to -1.
        if (index < 0 || index >= items.size()) {
            return;
        }
        AprovalDocumentBean info = items.get(index);
        // The row is marked read in the local data and redrawn before the detail opens, so it
        // already shows as read when the user comes back, with no reload.
        info.setIsRead(true);
        mAdapter.notifyDataSetChanged();
        Intent intent = new Intent(getActivity(), ApprovalDetailActivity.class);
        // A document without an id is sent as 0.
        intent.putExtra("intent_param_document_id", info.getId() == null ? 0L : info.getId().longValue());
        intent.putExtra("intent_param_action", action);
        intent.putExtra("intent_param_flow_name", info.getName());
        startActivity(intent);
    }

    private Observable<DataPageList<AprovalDocumentBean>> request(Map<String, Object> params) {
        ApprovalApiWrapper api = ApprovalApiWrapper.getInstance();
        // Any other action, including "/aprv/document/myApply" and null, falls through to
        // getMyApplyDocuments.
        if ("/aprv/document/myAprv".equals(action)) {
            return api.getMyApproveDocuments(params);
        } else if ("/aprv/document/myAgent".equals(action)) {
            return api.getMyHandleDocuments(params);
        } else if ("/aprv/document/myCc".equals(action)) {
            return api.getMyCcDocuments(params);
        }
        return api.getMyApplyDocuments(params);
    }

    /**
     * refresh=true asks for page 1 and replaces the list; false asks for the page after the last
     * one loaded and appends it.
     */
    private void loadData(final boolean refresh) {
        // A pull-up that arrives while a load is running is dropped. A refresh always goes ahead.
        if (isLoading && !refresh) {
            return;
        }
        // Clearing the subscription cancels the earlier request, so an older page cannot land
        // after the new one. For example, a refresh made while page 3 is loading discards page 3.
        mCompositeSubscription.clear();
        isLoading = true;
        Map<String, Object> params = new HashMap<String, Object>();
        // A refresh asks for page 1. A pull-up after page 3 has loaded sends curpage "4".
        params.put("curpage", String.valueOf(refresh ? 1 : currentPage + 1));
        params.put("pagesize", String.valueOf(PAGE_SIZE));
        // With no classify the parameter is left out, and the server lists everything under the
        // path.
        if (classify != null) {
            params.put("classify", String.valueOf(classify.getValue()));
        }
        // The full-screen loading view appears only when nothing is shown yet. Otherwise the pull
        // indicator alone shows progress.
        if (refresh && items.isEmpty()) {
            mList.showLoading(null);
        }
        Subscription subscription = request(params).subscribe(new Subscriber<DataPageList<AprovalDocumentBean>>() {

            @Override
            public void onCompleted() {
                isLoading = false;
                mList.onRefreshComplete(true);
                // The server's page counts are handed over here, so the list's load-more state
                // follows the last page answered.
                ListUtil.setListCanLoadMore(mList, totalPages, currentPage);
                mList.showEmpty(null);
            }

            @Override
            public void onError(Throwable e) {
                logger.error("load approval documents failed: " + e);
                isLoading = false;
                // On failure the loaded rows stay, because nothing has been cleared, and the error
                // view is shown. Tapping it reloads page 1.
                mList.onRefreshComplete();
                mList.showError(null);
            }

            @Override
            public void onNext(DataPageList<AprovalDocumentBean> page) {
                // Old rows are cleared only when the new first page arrives, so they stay visible
                // while the request is running.
                if (refresh) {
                    items.clear();
                }
                // A null page leaves the page counters as they were. A null item list adds
                // nothing, though a refresh has still cleared the old rows.
                if (page != null) {
                    currentPage = page.getCurrentPage();
                    totalPages = page.getTotalPages();
                    if (page.getItems() != null) {
                        items.addAll(page.getItems());
                    }
                }
                mAdapter.setItems(items, classify, action);
                mAdapter.notifyDataSetChanged();
            }
        });
        mCompositeSubscription.add(subscription);
    }
}
