/*
 * Shows the approval flows available for a form and returns the one the user taps. The form id and
 * template items come from the launching intent. loadData asks the server for flows, sending each
 * template field's default value as a filter when items are present, and fills the adapter from
 * the result. The same load runs on create, on pull-to-refresh and on a tap of the error view,
 * each time unsubscribing any earlier request. A tap on a flow finishes with RESULT_OK and that
 * Flow under INTENT_PARAM_FLOW_PATH.
 */
package com.elvania.crm.activity.approval;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.elvania.crm.activity.CommonActivity;
import com.elvania.crm.adapter.approval.FlowPathListAdapter;
import com.elvania.crm.data.model.approval.Flow;
import com.elvania.crm.data.model.form.FormTemplateItem;
import com.elvania.crm.retrofit2.apiwrapper.ApprovalApiWrapper;
import com.elvania.crm.widget.empty.BaseEmptyView;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshBase;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshListView;
import com.elvania.saas.crm.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.functions.Func1;

public class ChooseFlowPathActivity extends CommonActivity implements PullToRefreshBase.OnRefreshListener<ListView>,
        AdapterView.OnItemClickListener {

    /**
     * Result extra holding the chosen Flow.
     */
    public static final String INTENT_PARAM_FLOW_PATH = "intent_param_flow_path";

    /**
     * Input extra with the form id; it defaults to 0 when absent.
     */
    public static final String INTENT_PARAM_FORM_ID = "intent_param_form_id";

    /**
     * Input extra holding a serialized list of FormTemplateItem, whose field names and defaults
     * become request parameters.
     */
    public static final String INTENT_PARAM_FORM_ITEMS = "intent_param_form_items";
    
    /**
     * Input extra holding a list of Flow, stored in items; the adapter only receives lists that
     * arrive from loadData.
     */
    public static final String INTENT_PARAM_FLOWS = "intent_param_flows";

    private PullToRefreshListView listView;

    private List<Flow> items;

    private FlowPathListAdapter mAdapter;

    /**
     * Form id sent with every flow request.
     */
    private long theId;
    private List<FormTemplateItem> formTemplateItems;

    /**
     * Current flow request, unsubscribed before each new load and on destroy.
     */
    private Subscription subscription;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTvLeft(0, R.mipmap.common_back);
        setTvRightNextDraw(R.mipmap.common_add);
        getTopbarTitle().setText(R.string.approval_flowpath_list);
        initData();
    }

    private void initData() {
        items = new ArrayList<Flow>();
        Intent intent = getIntent();
        // The right-hand add button is hidden whenever the activity has an intent.
        if (intent != null) {
            theId = intent.getLongExtra(INTENT_PARAM_FORM_ID, 0);
            formTemplateItems = (List<FormTemplateItem>) intent.getSerializableExtra(INTENT_PARAM_FORM_ITEMS);
            items = (List<Flow>) intent.getSerializableExtra(INTENT_PARAM_FLOWS);
            getTvRightNext().setVisibility(View.GONE);
        }

        // The load runs even without an intent, then with id 0 and no filter map.
        loadData(theId, formTemplateItems);
    }

    @Override
    protected void findView() {
        super.findView();
        listView = (PullToRefreshListView) findViewById(R.id.approval_choose_flowpath_list);
        listView.setDefaultEmptyView();

        listView.setOnRefreshListener(this);
        listView.setOnItemClickListener(this);

        mAdapter = new FlowPathListAdapter(this);
        listView.setAdapter(mAdapter);

    }

    @Override
    protected void setListener() {
        super.setListener();

        // A tap on the error view retries the same load with the stored id and items.
        listView.getEmptyView().setEmptyViewListener(new BaseEmptyView.EmptyViewListener() {

            @Override
            public void onErrorViewClick(BaseEmptyView emptyView) {
                loadData(theId, formTemplateItems);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 0 with RESULT_OK leads to a reload, by putting the list into its
        // refreshing state after 300 ms.
        if (resultCode == RESULT_OK && requestCode == 0) {
            listView.postDelayed(new Runnable() {

                @Override
                public void run() {
                    listView.setRefreshing(true);
                }
            }, 300);
        }
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.approval_choose_flowpath;
    }


    @Override
    protected void onTvLeftClick() {
        finish();
    }

    @Override
    protected void onTvRightNextClick() {
    }

    /**
     * 网络加载
     * 
     * @param theId
     */
    private void loadData(final long theId, List<FormTemplateItem> formTemplateItems) {
        Observable<List<Flow>> observable;
        // With template items, the map is built inside flatMap, so it is assembled when the
        // request is subscribed. The map holds isFilter=true plus each field name mapped to its
        // default, or to "" when that is empty. Example: A with default "x" and B with none give
        // {isFilter=true, A="x", B=""}. A repeated field name keeps the later item's value.
        if (formTemplateItems != null && formTemplateItems.size() > 0) {
            observable = Observable.just(formTemplateItems).flatMap(new Func1<List<FormTemplateItem>, Observable<List<Flow>>>() {

                @Override
                public Observable<List<Flow>> call(List<FormTemplateItem> formTemplateItems) {
                    Map<String, Object> paramsMap = new HashMap<String, Object>();
                    paramsMap.put("isFilter", true);
                    for (FormTemplateItem formTemplateItem : formTemplateItems) {
                        paramsMap.put(formTemplateItem.getFieldName(),
                                TextUtils.isEmpty(formTemplateItem.getDefaultValue()) ? "" : formTemplateItem.getDefaultValue());
                    }
                    return ApprovalApiWrapper.getInstance().getFlows(theId, paramsMap);
                }
            });
        } else {
            // Without items, no parameter map is sent at all.
            observable = ApprovalApiWrapper.getInstance().getFlows(theId, null);
        }
        if (observable != null) {
            // An active earlier request is unsubscribed so its results stop reaching the list once
            // a newer load starts.
            if (subscription != null && !subscription.isUnsubscribed()) {
                subscription.unsubscribe();
            }
            subscription = observable.subscribe(new Subscriber<List<Flow>>() {

                @Override
                public void onStart() {
                    super.onStart();
                    // The loading state is shown as soon as the subscription starts.
                    listView.showLoading(null);
                }

                @Override
                public void onCompleted() {
                    // Completion ends the refresh, passes the empty state to the list view and
                    // re-enables pull from the top.
                    listView.onRefreshComplete(true);
                    listView.showEmpty(null);
                    listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                }

                @Override
                public void onError(Throwable e) {
                    // Errors end the refresh and show the error view, whose tap handler retries
                    // the load.
                    listView.onRefreshComplete();
                    listView.showError(null);
                }

                @Override
                public void onNext(List<Flow> flows) {
                    // Null or empty results are skipped, so the adapter keeps whatever rows it
                    // showed before.
                    if (flows != null && flows.size() > 0) {
                        items = flows;
                        mAdapter.setItems(items);
                    }
                }
            });
            // Also added to the base activity's composite subscription.
            mCompositeSubscription.add(subscription);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Header views are subtracted from the position, and out-of-range taps are ignored.
        int index = position - listView.getRefreshableView().getHeaderViewsCount();
        if ((index >= 0) && (index <= mAdapter.getCount() - 1)) {
            Flow path = mAdapter.getItem(index);
            Intent intent = new Intent();
            intent.putExtra(INTENT_PARAM_FLOW_PATH, path);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        loadData(theId, formTemplateItems);
    }

    @Override
    protected void onDestroy() {
        // Stops the pending flow request before teardown.
        if (subscription != null && !subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }
        super.onDestroy();
    }
}
