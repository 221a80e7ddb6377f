/*
 * Lets the user pick one or several entries from a list and hands the picks back to the caller.
 * The list comes ready-made from the launching intent, or from the approval API when a module is
 * given. Customer and contact lists are fetched page by page, while opportunity, contract and lead
 * lists come in one call. Each request runs through an Rx chain that converts server records into
 * CombboxValue entries, merges paged results into the shared items list and updates the page
 * counters before RadioItemsSubscriber refreshes the adapter and the list states. Taps toggle
 * entries in the adapter's checked list, and the save bar returns that list as the result.
 */
package com.elvania.crm.activity.approval;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.elvania.crm.activity.CommonActivity;
import com.elvania.crm.adapter.approval.SelectItemAdapter;
import com.elvania.crm.data.constant.Common;
import com.elvania.crm.data.model.BusinessData;
import com.elvania.crm.data.model.DataPageList;
import com.elvania.crm.data.model.approval.CombboxValue;
import com.elvania.crm.data.model.approval.SalesData;
import com.elvania.crm.retrofit2.apiwrapper.ApprovalApiWrapper;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.ListUtil;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.Utils;
import com.elvania.crm.util.approval.ApprovalUtils;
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

public class SelectItemActivity extends CommonActivity implements AdapterView.OnItemClickListener, View.OnClickListener, PullToRefreshBase.OnRefreshListener2<ListView> {
    /**
     * Save bar, shown only while at least one entry is checked; tapping it returns the selection
     * to the caller.
     */
    private View saveView;
    private PullToRefreshListView listView;
    private SelectItemAdapter mAdapter;

    /**
     * When true, checking an entry replaces any earlier choice, so at most one entry stays
     * checked.
     */
    private boolean isRadio;
    private String title;
    /**
     * List from the launching intent; for customers and contacts the paging chain clears or
     * extends this same list in place and emits it to the subscriber.
     */
    private List<CombboxValue> items;

    /**
     * currentPage is stored from each paged response and then recomputed by showData; totalPage is
     * set only by paged responses, so it keeps its default for static lists and for the non-paged
     * modules.
     */
    private int currentPage;
    private int totalPage;

    // 加载数据类型
    private Common.Module module;

    /**
     * The request in flight, cancelled before a new one starts so a late response cannot overwrite
     * newer data.
     */
    private Subscription subscriptionFormList;

    /**
     * Shared by the opportunity, contract and lead requests, which carry no page number and are
     * shown as a whole.
     */
    private Func1<List<SalesData>, Observable<List<CombboxValue>>> salesDataFunc1 = new Func1<List<SalesData>, Observable<List<CombboxValue>>>() {

        @Override
        public Observable<List<CombboxValue>> call(List<SalesData> salesDatas) {
            // Turns one page of sales records into a single list. A null input gives one empty
            // list. Null elements become blank entries, so every position is kept and toList()
            // emits the whole list in one go.
            return salesDatas == null ? Observable.just(new ArrayList<CombboxValue>()) : Observable.from(salesDatas)
                    .flatMap(new Func1<SalesData, Observable<CombboxValue>>() {

                        @Override
                        public Observable<CombboxValue> call(SalesData salesData) {
                            return Observable.just(salesData != null ? transform(salesData) : new CombboxValue());
                        }
                    }).toList();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initData();

    }

    /**
     * Reads the extras and then fills the list, so listView must already be found when this runs;
     * with no module the intent's list is shown as is and nothing is fetched.
     */
    private void initData() {
        Intent intent = getIntent();
        if (intent != null) {
            isRadio = intent.getBooleanExtra("isRadio", false);
            title = intent.getStringExtra("label");
            items = (ArrayList<CombboxValue>) intent.getSerializableExtra("data");
            module = (Common.Module) intent.getSerializableExtra("module");
        }

        if (!TextUtils.isEmpty(title)) {
            getTopbarTitle().setText(title);
        }

        if (module != null) {
            loadData(module, true);
        } else {
            showData(items);
        }
    }

    /**
     * The adapter is built on the first call and only given new lists afterwards, so the list view
     * keeps one adapter. currentPage is recomputed here from the list and the number 15 through
     * DataUtils.getPageCount, overriding any value the paging chain just stored.
     */
    private void showData(List<CombboxValue> items) {
        currentPage = DataUtils.getPageCount(items, 15);

        if (mAdapter == null) {
            mAdapter = new SelectItemAdapter(this, items);
            listView.setAdapter(mAdapter);

        } else {
            mAdapter.setItems(items);
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void findView() {
        super.findView();
        listView = (PullToRefreshListView) findViewById(R.id.listview);
        listView.setDefaultEmptyView();
        saveView = findViewById(R.id.ll_save);

        setTvLeft(0, R.mipmap.common_back);
    }

    @Override
    protected void setListener() {
        super.setListener();
        listView.setOnRefreshListener(this);
        listView.setOnItemClickListener(this);

        // Tapping the error view shows the loading state and retries from the first page.
        listView.getEmptyView().setEmptyViewListener(new BaseEmptyView.EmptyViewListener() {

            @Override
            public void onErrorViewClick(BaseEmptyView view) {
                listView.showLoading(null);
                loadData(module, true);
            }
        });
        saveView.setOnClickListener(this);
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.select_item;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        // Adapter positions exclude the list's header views; taps outside the adapter's range are
        // ignored.
        int reslposition = position - listView.getRefreshableView().getHeaderViewsCount();
        if (reslposition < 0 || reslposition >= mAdapter.getCount()) {
            return;
        }

        List<CombboxValue> checkedItems = mAdapter.getCheckedItems();
        CombboxValue value = mAdapter.getItem(reslposition);

        // Toggles the tapped entry in the adapter's checked list, which is edited in place.
        // Example with isRadio: checked [A], tapping B gives [B], tapping B again gives [] and
        // hides the save bar. Matching relies on CombboxValue equality through contains and
        // remove.
        if (checkedItems.contains(value)) {
            checkedItems.remove(value);
        } else {
            if (isRadio) {
                checkedItems.clear();
                checkedItems.add(value);
            } else {
                checkedItems.add(value);
            }
        }

        if (checkedItems.size() == 0) {
            saveView.setVisibility(View.GONE);
        } else {
            saveView.setVisibility(View.VISIBLE);
        }

        mAdapter.notifyDataSetChanged();

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_save:
                ArrayList<CombboxValue> selectedItems = mAdapter.getCheckedItems();

                // The result reuses the launching intent, so its other extras go back too, with
                // "data" replaced by the checked entries.
                Intent intent = getIntent();
                intent.putExtra("data", selectedItems);
                setResult(Activity.RESULT_OK, intent);

                finish();

                break;
        }
    }

    @Override
    protected void onTvLeftClick() {
        finish();
    }

    /**
     * Only one request runs at a time, and a null module does nothing. Customer and contact
     * requests page with curpage: a refresh asks for page 1 and resets currentPage, while a
     * load-more asks for currentPage + 1, e.g. page 3 when currentPage is 2.
     */
    public void loadData(final Common.Module module, final boolean isRefresh) {

        if (module != null) {

            if (subscriptionFormList != null && !subscriptionFormList.isUnsubscribed()) {
                subscriptionFormList.unsubscribe();
            }

            switch (module) {
                case CUSTOMER:

                    Map<String, Object> httpParamsCustomer = new HashMap<>();
                    httpParamsCustomer.put("selectType", "0");

                    if (isRefresh) {
                        currentPage = 1;
                        httpParamsCustomer.put("curpage", String.valueOf(currentPage));
                    } else {
                        httpParamsCustomer.put("curpage", String.valueOf(currentPage + 1));
                    }

                    // A fresh accumulator list per request means each conversion starts with no
                    // records left over from an earlier call.
                    subscriptionFormList = ApprovalApiWrapper.getInstance().getFormCustomers(DataUtils.getUserId(), httpParamsCustomer)
                            .flatMap(new BusinessDataToCombboxValueFunc1(module, DataUtils.getUserId(), isRefresh, httpParamsCustomer, new ArrayList<BusinessData>()))
                            .subscribe(new RadioItemsSubscriber().setRefresh(isRefresh));

                    break;

                case CONTACT:

                    Map<String, Object> httpParams = new HashMap<>();
                    httpParams.put("selectType", "0");

                    if (isRefresh) {
                        currentPage = 1;
                        httpParams.put("curpage", String.valueOf(currentPage));
                    } else {
                        httpParams.put("curpage", String.valueOf(currentPage + 1));
                    }

                    subscriptionFormList = ApprovalApiWrapper.getInstance().getFormContacts(DataUtils.getUserId(), httpParams)
                            .flatMap(new BusinessDataToCombboxValueFunc1(module, DataUtils.getUserId(), isRefresh, httpParams, new ArrayList<BusinessData>()))
                            .subscribe(new RadioItemsSubscriber().setRefresh(isRefresh));

                    break;

                case opportunity:

                    // These requests pass null and no page number, so a pull-up fetches the same
                    // full list again.
                    subscriptionFormList = ApprovalApiWrapper.getInstance().getFormOpportunity(null).flatMap(salesDataFunc1).subscribe(new RadioItemsSubscriber().setRefresh(isRefresh));

                    break;

                case CONTRACT:

                    subscriptionFormList = ApprovalApiWrapper.getInstance().getFormContract(null).flatMap(salesDataFunc1).subscribe(new RadioItemsSubscriber().setRefresh(isRefresh));

                    break;

                case TRAIL:

                    subscriptionFormList = ApprovalApiWrapper.getInstance().getFormLeads(null).flatMap(salesDataFunc1).subscribe(new RadioItemsSubscriber().setRefresh(isRefresh));

                    break;

                default:
                    break;
            }

            // Registering with mCompositeSubscription from CommonActivity keeps this request
            // together with the activity's other subscriptions.
            if (subscriptionFormList != null) {
                mCompositeSubscription.add(subscriptionFormList);
            }
        }

    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        loadData(module, true);
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        loadData(module, false);
    }

    /**
     * Drives the list states for one request: loading on start, a toast and the error view on
     * failure, and on completion it ends the refresh and sets whether more pages can load from
     * totalPage and currentPage.
     */
    class RadioItemsSubscriber extends Subscriber<List<CombboxValue>> {

        boolean isRefresh;

        public RadioItemsSubscriber setRefresh(boolean isRefresh) {
            this.isRefresh = isRefresh;
            return this;
        }

        @Override
        public void onStart() {
            super.onStart();
            listView.showLoading(null);
        }

        @Override
        public void onCompleted() {
            listView.onRefreshComplete();
            listView.showEmpty(null);

            ListUtil.setListCanLoadMore(listView, totalPage, currentPage);
        }

        @Override
        public void onError(Throwable e) {
            ApprovalUtils.showExceptionToast(e);

            listView.onRefreshComplete();
            listView.showError(null);
        }

        @Override
        public void onNext(List<CombboxValue> combboxValues) {

            // A null list shows as empty. showData runs first and recomputes currentPage, so the
            // check below compares that value with totalPage; a load-more that leaves currentPage
            // at or past totalPage shows the no-more-data toast, and a refresh never does.
            showData(combboxValues == null ? new ArrayList<CombboxValue>() : combboxValues);

            if (isRefresh || currentPage < totalPage) {
            } else {
                Utils.showToast(R.string.common_no_more_data);
            }
        }
    }

    /**
     * Copies id, name, customer id, customer name and company name into the entry; the third
     * argument stays null.
     */
    private CombboxValue transform(BusinessData businessData) {
        CombboxValue combboxValue = new CombboxValue(Long.valueOf(businessData.getId()), businessData.getName(), null, businessData.getCust_id(), businessData.getCustomerName(),
                businessData.getCompName());

        return combboxValue;
    }

    /**
     * Uses the name, or the subject when the name is empty; e.g. name "" with subject "Renewal"
     * gives "Renewal". The id is converted with Long.valueOf.
     */
    private CombboxValue transform(SalesData salesData) {
        CombboxValue combboxValue = new CombboxValue(Long.valueOf(salesData.getId()), StringUtils.hasLength(salesData.getName()) ? salesData.getName() : salesData.getSubject(), null, null,
                null, salesData.getCompName(), salesData.getDbId(), salesData.getOwnerId());

        return combboxValue;
    }

    /**
     * Converts one page of customer or contact records and merges it into items. The page's
     * records are appended to businessDatas and that whole list is converted, so the accumulator
     * must start empty for each request, as loadData provides.
     */
    class BusinessDataToCombboxValueFunc1 implements Func1<DataPageList<BusinessData>, Observable<List<CombboxValue>>> {

        Common.Module module;

        Long userId;

        boolean isRefresh;

        Map<String, Object> httpParams;

        List<BusinessData> businessDatas;

        public BusinessDataToCombboxValueFunc1(Common.Module module, Long userId, boolean isRefresh, Map<String, Object> httpParams, List<BusinessData> businessDatas) {
            this.module = module;
            this.userId = userId;
            this.isRefresh = isRefresh;
            this.httpParams = httpParams;

            // A null list is replaced by a new one so call can always append to it.
            if (businessDatas == null) {
                this.businessDatas = new ArrayList<>();
            } else {
                this.businessDatas = businessDatas;
            }
        }

        @Override
        public Observable<List<CombboxValue>> call(final DataPageList<BusinessData> businessDataDataPageList) {

            Observable<List<CombboxValue>> combboxValueLists = null;

            if (businessDataDataPageList != null) {

                // A page with no items adds nothing but still runs the merge and updates the page
                // counters.
                if (businessDataDataPageList.getItems() != null) {
                    businessDatas.addAll(businessDataDataPageList.getItems());
                }

                combboxValueLists = businessDatas == null ? Observable.just(new ArrayList<CombboxValue>()) : Observable.from(businessDatas)
                        .flatMap(new Func1<BusinessData, Observable<CombboxValue>>() {

                            @Override
                            public Observable<CombboxValue> call(BusinessData businessData) {
                                return Observable.just(businessData != null ? transform(businessData) : new CombboxValue());
                            }
                        }).toList().flatMap(new Func1<List<CombboxValue>, Observable<List<CombboxValue>>>() {

                            @Override
                            public Observable<List<CombboxValue>> call(List<CombboxValue> combboxValues) {

                                if (items == null) {
                                    items = new ArrayList<CombboxValue>();
                                }

                                if (combboxValues == null) {
                                    combboxValues = new ArrayList<>();
                                }

                                // 判断下拉（刷新）还是上拉（分页）
                                if (isRefresh || currentPage >= businessDataDataPageList.getCurrentPage()) {
                                    items.clear();
                                    items.addAll(combboxValues);

                                } else {
                                    // The page is appended as a whole unless every one of its
                                    // entries is already present, so a repeated page is not added
                                    // twice.
                                    if (!items.containsAll(combboxValues)) {
                                        items.addAll(combboxValues);
                                    }

                                }

                                // Page counters come from the server response and are set before
                                // the subscriber's onNext runs.
                                currentPage = businessDataDataPageList.getCurrentPage();
                                totalPage = businessDataDataPageList.getTotalPages();

                                // Emits the shared items list itself rather than the converted
                                // page alone.
                                return Observable.just(items);
                            }
                        });

            }
            return combboxValueLists;
        }
    }

}
