/*
 * Activity that searches customers on the server for the "keyString" intent extra and shows the
 * paged results in a pull-to-refresh list. loadData builds its parameters with
 * getLoadDataParamsField, cancels any pending search, and merges the returned page into
 * mSearchCustomers. notifyDataSetChanged then pushes that shared list into the adapter, creating
 * the adapter on its first call. Pull-down reloads page 1, and pull-up asks for the page after
 * mCurrentPage. Tapping a row opens the customer home screen, and a RESULT_OK coming back removes
 * that row from the list.
 */
package com.elvania.crm.activity.customer;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;

import com.google.gson.reflect.TypeToken;
import com.elvania.crm.activity.CommonActivity;
import com.elvania.crm.adapter.customer.CustomerListAdapter;
import com.elvania.crm.data.model.PageList;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.data.model.customer.saas.Customer;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.storage.dao.customer.CustomerDaoImpl;
import com.elvania.crm.util.ListUtil;
import com.elvania.crm.util.Utils;
import com.elvania.crm.util.ViewHelper;
import com.elvania.crm.widget.empty.BaseEmptyView;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshBase;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshListView;
import com.elvania.crm.widget.swipeLayout.SwipeLayoutAdapter;
import com.elvania.saas.crm.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit.RetrofitError;

public class SearchCustomerActivity extends CommonActivity implements SwipeLayoutAdapter.ItemClickListener,
        PullToRefreshBase.OnRefreshListener2<ListView> {
    /**
     * onActivityResult matches this code to know the result came from the customer home screen
     * opened by toCustomerPreviewActivity.
     */
    private static final int REQUEST_CODE_CUSTOMER_ACTIVITY = 40003;

    /**
     * for log
     */
    Logger logger = LoggerFactory.getLogger(SearchCustomerActivity.class);

    /**
     * Page numbers taken from the last successful response, both starting at 1; they set the next
     * "curpage" and whether pull-up may load more.
     */
    int mCurrentPage = 1;
    int mTotalPage = 1;

    /**
     * This list is shared with the adapter and changed in place; every change is followed by
     * notifyDataSetChanged.
     */
    private List<Customer> mSearchCustomers = new ArrayList<Customer>();
    private boolean canLoadMore = true;
    /**
     * Handle to the in-flight search, kept so that a new load or onDestroy can call cancle on it.
     */
    private RequestResult<PageList<Customer>> remoteDataRequestResult;
    private CustomerListAdapter mAdapter;
    private PullToRefreshListView mList;
    private RequestResult<Object> deleteCustomerRequestResult;
    private CustomerDaoImpl custCustomerDao;
    private String keyString;
    /**
     * Row index of the customer last opened, -1 until a row is tapped.
     */
    private int mCurrentPosition = -1;

    @Override
    public void finish() {
        // Every exit returns RESULT_OK with the launching intent, including the early finish in
        // onCreate when the keyword is empty.
        Intent data = getIntent();
        setResult(Activity.RESULT_OK, data);
        super.finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setTvLeft(Color.TRANSPARENT, R.mipmap.common_back);
        getTopbarTitle().setText(R.string.customer_search);
        keyString = getIntent().getStringExtra("keyString");
        // Without a keyword there is nothing to search, so the screen closes at once and sends no
        // request.
        if (!TextUtils.isEmpty(keyString)) {
            loadData(true);
        } else {
            finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
            case REQUEST_CODE_CUSTOMER_ACTIVITY:
                // The bounds check keeps the removal from throwing if a refresh has shrunk the
                // list since the row was opened.
                if (mCurrentPosition >= 0 && mCurrentPosition < mSearchCustomers.size()) {
                    mSearchCustomers.remove(mCurrentPosition);
                    notifyDataSetChanged();
                }
                break;

            default:
                break;
            }

        }
    }

    @Override
    protected void findView() {
        super.findView();
        mList = (PullToRefreshListView)findViewById(R.id.list);
        mList.setDefaultEmptyView();
    }

    @Override
    protected void setListener() {
        super.setListener();
        mList.setOnRefreshListener(this);
        mList.getEmptyView().setEmptyViewListener(new BaseEmptyView.EmptyViewListener() {
            @Override
            public void onErrorViewClick(BaseEmptyView view) {
                loadData(true);
            }
        });

    }

    @Override
    protected void onTvLeftClick() {
        ViewHelper.retractKeyboard(this);
        finish();
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.search_from_service;
    }

    private void notifyDataSetChanged() {
        // The adapter is built lazily on the first redraw; later calls give it the same list again
        // and notify it.
        if (null == mAdapter) {
            mAdapter = new CustomerListAdapter(this, mSearchCustomers, this, employeeId);
            mList.setAdapter(mAdapter);
        } else {
            mAdapter.setItems(mSearchCustomers);
            mAdapter.notifyDataSetChanged();
        }
    }

    public void toCustomerPreviewActivity(Customer customer, int position) {
        mCurrentPosition = position;

        Intent intent = new Intent(this, CustomerHomePageActivity2.class);
        intent.putExtra("custId", String.valueOf(customer.getId()));
        intent.putExtra("custName", String.valueOf(customer.getName()));
        // A customer with no owner is flagged with isHighSea for the home screen.
        if (customer.getOwnerId() == null) {
            intent.putExtra("isHighSea", true);
        }
        startActivityForResult(intent, REQUEST_CODE_CUSTOMER_ACTIVITY);

    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        loadData(true);
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        loadData(false);
    }

    private Map<String, String> getLoadDataParamsField(boolean isRefresh) {
        Map<String, String> paramsMap = new HashMap<String, String>();
        // A refresh, or a pull-up on an empty list, asks for page 1; otherwise it asks for the
        // next page, e.g. mCurrentPage 2 gives curpage "3".
        if (isRefresh || (mSearchCustomers == null || mSearchCustomers.size() == 0)) {
            paramsMap.put("curpage", String.valueOf(1));
        } else {
            paramsMap.put("curpage", String.valueOf(mCurrentPage + 1));
        }

        if (!TextUtils.isEmpty(keyString)) {
            paramsMap.put("name", keyString);
        }
        // The owner parameter always carries the current employeeId.
        paramsMap.put("CONSTANT_OWNERID", String.valueOf(employeeId));

        return paramsMap;
    }

    private void loadData(final boolean isRefresh) {
        // With no keyword the list is only redrawn and nothing is fetched.
        if(TextUtils.isEmpty(keyString)) {
            notifyDataSetChanged();
        } else {
            // Any earlier search is cancelled first, so a late response cannot mix with this one.
            if (null != remoteDataRequestResult) {
                remoteDataRequestResult.cancle();
                remoteDataRequestResult = null;
            }
            mList.showLoading(null);
            remoteDataRequestResult = HttpRequestProxy.getInstance().request(
                    new TypeToken<Result<PageList<Customer>>>() {
                    }.getType(), R.string.action_getCustomers,
                    getLoadDataParamsField(isRefresh),
                    new SubRequestCallback<PageList<Customer>>() {

                        @Override
                        public void success(PageList<Customer> result) {
                            try {
                                //请求成功
                                List<Customer> customersOriginal = result.getItems();
                                // The page's items are copied into a new list, so a null item list
                                // becomes an empty one.
                                List<Customer> customers = new ArrayList<Customer>();
                                if (customersOriginal != null) {
                                    for (Customer customer : customersOriginal) {
                                        customers.add(customer);
                                    }
                                }
                                // A refresh drops the old rows before the new page is merged; an
                                // empty page then shows a "no data" toast on refresh or a "no more
                                // data" toast on pull-up.
                                if (isRefresh) {
                                    mSearchCustomers.clear();
                                }
                                if (null == customers || customers.size() == 0) {
                                    if (isRefresh) {
                                        showToast(R.string.common_no_data_tips);
                                    } else {
                                        showToast(R.string.common_no_more_data);
                                    }
                                } else {
                                    // Rows are merged by id string, e.g. existing ids 5 and 7 with
                                    // a page of 7 and 9 append only 9.
                                    ArrayList<String> tempKey = new ArrayList<String>();
                                    for (Customer custCustomer : mSearchCustomers) {
                                        tempKey.add(custCustomer.getId().toString());
                                    }
                                    for (Customer custCustomer : customers) {
                                        if (!tempKey.contains(custCustomer.getId().toString())) {
                                            mSearchCustomers.add(custCustomer);
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                // A null result throws at getItems, which lands here; the finally
                                // block then keeps the old page numbers.
                                logger.error("Exception: " + Utils.getStackTrace(e));
                            } finally {
                                // The finally block runs on every success path: it ends the
                                // refresh, updates paging and redraws even after an exception.
                                mList.onRefreshComplete(true);
                                mList.showEmpty(null);
                                if (result != null) {
                                    mCurrentPage = result.getCurrentPage();
                                    mTotalPage = result.getTotalPages();
                                }
                                // Recomputes whether pull-up may fetch more from the stored total
                                // and current page.
                                ListUtil.setListCanLoadMore(mList, mTotalPage, mCurrentPage);
                                notifyDataSetChanged();
                            }

                        }

                        @Override
                        public void responseError(int resultCode, String errorMessage) {
                            // On an error the error view is shown; tapping it runs loadData(true)
                            // through the listener set in setListener.
                            mList.onRefreshComplete();
                           //请求失败
                            mList.showError(null);
                            notifyDataSetChanged();
                        }

                        @Override
                        public void serverFailure(RetrofitError error) {// 失败
                            mList.onRefreshComplete();
                            mList.showError(null);
                            notifyDataSetChanged();
                        }
                    }, true);
        }
    }

    @Override
    public void onItemClick(View contentView, Object data, int position) {
        // The position is checked against the list before it is used, and it is kept so the row
        // can be removed when the customer screen returns.
        if (position >= 0 && position < mSearchCustomers.size()) {
            Customer item = mSearchCustomers.get(position);
            toCustomerPreviewActivity(item, position);
        }
    }

    @Override
    public void onItemLongClick(View contentView, Object data, int position) {
        // nothing to do
    }

    @Override
    protected void onDestroy() {
        // Both pending request handles are cancelled before the activity goes away, so their
        // callbacks do not update views that no longer exist.
        if (null != remoteDataRequestResult) {
            remoteDataRequestResult.cancle();
            remoteDataRequestResult = null;
        }

        if (null != deleteCustomerRequestResult) {
            deleteCustomerRequestResult.cancle();
            deleteCustomerRequestResult = null;
        }

        super.onDestroy();
    }
}
