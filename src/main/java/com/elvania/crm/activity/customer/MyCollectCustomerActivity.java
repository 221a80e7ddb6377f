/*
 * Shows the current user's collected customers in a pull-to-refresh list. Pages are loaded from
 * the server and rendered through CustomerListAdapter. loadData sends the page request, and its
 * callback sets the pull modes, records the page number and passes the items to showData, which
 * replaces or appends to mItems and pushes them into the adapter. Pull-down, the empty view's
 * retry and the update broadcast reload from page one, while pull-up fetches the next page. The
 * right top-bar button clears every collection after confirmation, and the remove broadcast drops
 * customers in place. Both requests are held in fields so a newer call or onDestroy can cancel the
 * earlier one.
 */
package com.elvania.crm.activity.customer;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.google.gson.reflect.TypeToken;
import com.elvania.crm.activity.CommonActivity;
import com.elvania.crm.activity.SearchActivity;
import com.elvania.crm.adapter.customer.CustomerListAdapter;
import com.elvania.crm.data.constant.RequestCode;
import com.elvania.crm.data.model.PageList;
import com.elvania.crm.data.model.PointInfo;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.data.model.customer.saas.Customer;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.util.Utils;
import com.elvania.crm.widget.customer.ConfirmDialog;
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

/**
 * 我收藏的客户
 *
 */
public class MyCollectCustomerActivity extends CommonActivity implements SwipeLayoutAdapter.ItemClickListener,
                PullToRefreshBase.OnRefreshListener2<ListView> {

    private PullToRefreshListView listView;

    private CustomerListAdapter mAdapter;
    
    /**
     * Handle of the page request in flight, kept so a newer load or onDestroy can cancel it.
     */
    private RequestResult<PageList<Customer>> customersRequestResult;
    
    private RequestResult<String> clearCustomerRequestResult;
    
    /**
     * Page number last reported by the server, starting at 1; pull-up requests mCurpage + 1.
     */
    private int mCurpage = 1;

    /**
     * Items currently shown, null until the first successful load and again after clearing;
     * showData, the remove broadcast and onItemClick all share it.
     */
    private List<Customer> mItems;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTvLeft(0,R.mipmap.common_back);
        getTopbarTitle().setText(R.string.customer_mycollection);
        
        loadData(true);
    }
    
    /**
     * Local broadcast actions this screen listens for, each handled in onBroadcastReceive.
     */
    @Override
    protected List<String> getActionsLocal() {
        List<String> actions = new ArrayList<String>();
        actions.add("com.action.customer.info.remove");
        actions.add("com.action.customer.info.update");
        return actions;
    }
    
    @Override
    protected void onBroadcastReceive(String action, Bundle extras) {
        if ("com.action.customer.info.remove".equals(action)) {
            // The removal broadcast carries customer ids as strings under key_customers; nothing
            // happens unless both the shown list and the ids are present.
            List<String> customers = (List<String>) extras.getSerializable("key_customers");
            if (mItems != null && customers != null) {
                List<Customer> list = new ArrayList<Customer>();
                for (int index = 0; index < customers.size(); index++) {
                    // Wraps each id in a Customer so removeAll, which compares with equals, can
                    // match shown entries; this works only if Customer equality covers the id.
                    Customer customer = new Customer(Long.valueOf(customers.get(index)));
                    list.add(customer);
                }
                mItems.removeAll(list);
                if (mAdapter != null) {
                    mAdapter.setItems(mItems);
                    // The adapter gets the trimmed list back and all checked items are cleared.
                    mAdapter.unCheckAllItems();
                }
            }
        } else if ("com.action.customer.info.update".equals(action)) {
            // An update reloads from page one rather than patching the single entry.
            loadData(true);
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK with request code 40010 refreshes the list; other codes fall through to
        // the default case and do nothing.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 40010:
                    final String customerId = data.getStringExtra("custId");
                    PointInfo pointInfo = (PointInfo) data.getSerializableExtra("location");
                    // 更新数据
                    listView.postDelayed(new Runnable() {
                        public void run() {
                            listView.setRefreshing(true);
                        }
                    }, 250);

                    listView.setRefreshing(true);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void findView() {
        super.findView();
        listView = (PullToRefreshListView) findViewById(R.id.listview);
        listView.setDefaultEmptyView();
        // mItems is normally still null here, so the adapter starts empty; list type 2 is the same
        // value sent to SearchActivity as customer_list_type.
        mAdapter = new CustomerListAdapter(MyCollectCustomerActivity.this, mItems, this,employeeId);
        mAdapter.setListType(2);
        listView.setAdapter(mAdapter);
    }
    
    @Override
    protected void setListener() {
        super.setListener();
        listView.setOnRefreshListener(this);
        // Tapping the empty view in its error state retries from page one.
        listView.getEmptyView().setEmptyViewListener(new BaseEmptyView.EmptyViewListener() {
            
            @Override
            public void onErrorViewClick(BaseEmptyView emptyView) {
                loadData(true);
            }
        });
        
        findViewById(R.id.ll_search).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MyCollectCustomerActivity.this, SearchActivity.class);
                // getItems() must return an ArrayList for this cast to succeed; the shown items
                // travel with the search type, employee id and list type, and the result returns
                // under RequestCode.CUSTOMER_SEARCH.
                intent.putExtra("search_old_data", (ArrayList<Customer>)mAdapter.getItems());
                intent.putExtra("search_type", 10006);
                intent.putExtra("search_id", employeeId);
                intent.putExtra("customer_list_type", 2);
                startActivityForResult(intent, RequestCode.CUSTOMER_SEARCH);
            }
        });
    }
    
    @Override
    protected void onTvLeftClick() {
        finish();
    }
    
    @Override
    protected void onTvRightNextClick() {
        // Clearing runs only from the dialog's confirm button, which dismisses the dialog before
        // calling clear.
        final ConfirmDialog confirmDialog = new ConfirmDialog(this);
        confirmDialog.setMessageText(getString(R.string.clear_all_collected_customer));
        confirmDialog.setShowConfirm(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                confirmDialog.dismiss();
                clear();
            }
        });
        confirmDialog.show();
    }
    
    @Override
    protected int getLayoutResID() {
        return R.layout.customer_mycollections;
    }
    
    
    /**
     * On refresh the new list replaces mItems, and the right button shows the clear label only
     * when there is something to clear; otherwise it is hidden. On load-more the page is appended,
     * or it becomes the list if none existed yet.
     */
    private void showData(boolean isRefresh, List<Customer> list) {
        if (isRefresh) {
            mItems = list;
            if(null!=list&&list.size()>0)
                setTvRightNextText(R.string.clear);
            else
                getTvRightNext().setVisibility(View.GONE);
            
        } else {
            if (mItems != null) {
                mItems.addAll(list);
            } else {
                mItems = list;
            }
        }
        // Creates an adapter if none exists yet, so the data always has a target before setItems.
        if (mAdapter == null) {
            mAdapter = new CustomerListAdapter(MyCollectCustomerActivity.this, null, this, employeeId);
            listView.setAdapter(mAdapter);
        }

        mAdapter.setItems(mItems);
        mAdapter.notifyDataSetChanged();
    }
    
    /**
     * Cancels any earlier page request first, so only the newest one is live. It then shows the
     * loading view and requests page 1 on refresh or mCurpage + 1 otherwise; for example, after
     * page 2 has loaded, a pull-up sends curpage=3.
     */
    private void loadData(final boolean isRefresh) {
        if (customersRequestResult!= null) {
            customersRequestResult.cancle();
            customersRequestResult= null;
        }
        listView.showLoading(null);
        Map<String, String> paramsMap = new HashMap<String, String>();
        if (isRefresh) {
            paramsMap.put("curpage", "1");
        } else {
            paramsMap.put("curpage", String.valueOf(mCurpage + 1));
        }
        
        // TypeToken keeps the generic type of the Result<PageList<Customer>> envelope so the
        // response can be parsed into it.
        Type type = new TypeToken<Result<PageList<Customer>>>() {
        }.getType();

        customersRequestResult= HttpRequestProxy.getInstance().request(type,R.string.action_customer_listcollection, paramsMap,new SubRequestCallback<PageList<Customer>>() {
            
            @Override
            public void success(PageList<Customer> result) {
                // Stops the pull indicator and replaces the loading view with the empty view
                // before the data is applied.
                listView.onRefreshComplete(true);
                listView.showEmpty(null);
                try {
                    List<Customer> resultDatas = result.getItems();
                    // Pull-up is turned off when the page is empty or is the last one, for example
                    // page 3 of 3. It is turned on only while currentPage is below totalPages, and
                    // any other case leaves the mode as it was.
                    if (resultDatas == null || resultDatas.size() == 0) {
                        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                    } else if (result.getCurrentPage() == result.getTotalPages()) {
                        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                    } else if (result.getCurrentPage() < result.getTotalPages()) {
                        listView.setMode(PullToRefreshBase.Mode.BOTH);
                    }
                    // Stores the page number the server reports, not the one requested, so the
                    // next pull-up continues from the page that actually arrived.
                    mCurpage = result.getCurrentPage();
                    // 数据处理
                    showData(isRefresh, resultDatas);

                } catch (Exception e) {
                    logger.error("Exception: " + Utils.getStackTrace(e));
                }
            }
            
            @Override
            public void responseError(int resultCode, String errorMessage) {
                // Both failure paths stop the pull indicator and show the error view, whose click
                // retries through loadData(true).
                listView.onRefreshComplete();
                listView.showError(null);
            }
            
            @Override
            public void serverFailure(RetrofitError error) {
                listView.onRefreshComplete();
                listView.showError(null);
            }
        },true);

    }
    
    /**
     * Asks the server to clear every collected customer; on success showData(true, null) empties
     * the list and hides the clear button.
     */
    private void clear() {

        if (clearCustomerRequestResult != null) {
            clearCustomerRequestResult.cancle();
            clearCustomerRequestResult= null;
        }

        // No parameters are sent, and the response is read as a plain String.
        clearCustomerRequestResult = HttpRequestProxy.getInstance().request(String.class,R.string.action_customer_clear_collections, null,new SubRequestCallback<String>() {
            @Override
            public void success(String result) {
                try {
                    showToast(R.string.success);
                    showData(true, null);
                } catch (Exception e) {
                    logger.error("Exception: " + Utils.getStackTrace(e));
                } finally {
                    // finally makes sure the pull indicator stops even if the toast or showData
                    // throws.
                    listView.onRefreshComplete();
                }
            }
            
            @Override
            public void responseError(int resultCode, String errorMessage) {
                listView.onRefreshComplete();
            }
            
            @Override
            public void serverFailure(RetrofitError error) {
                listView.onRefreshComplete();
            }
        },true);
        
    }

    @Override
    public void onItemClick(View contentView, Object item, int position) {
        // Ignores positions outside the shown list before opening the customer's home page.
        if (position >= 0 && position < mItems.size()) {
            Customer customer = (Customer) item;
            Intent intent = new Intent(this, CustomerHomePageActivity2.class);
            intent.putExtra("custId", String.valueOf(customer.getId()));
            intent.putExtra("custName", String.valueOf(customer.getName()));
            // A customer with no owner id is flagged isHighSea for the home page.
            if(customer.getOwnerId()==null)
                intent.putExtra("isHighSea", true);
            this.startActivityForResult(intent, RequestCode.CUSTOMER_HOMEPAGE);
        }
    }

    /**
     * Long presses do nothing on this screen.
     */
    @Override
    public void onItemLongClick(View contentView, Object item, int position) {
        
        
    }
    
    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        loadData(true);
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        // Pull-up loads the next page and appends it to mItems.
        loadData(false);
    }

    @Override
    protected void onDestroy() {
        // Cancels both outstanding requests before the activity is torn down.
        if (customersRequestResult!= null) {
            customersRequestResult.cancle();
            customersRequestResult= null;
        }
        
        if (clearCustomerRequestResult != null) {
            clearCustomerRequestResult.cancle();
            clearCustomerRequestResult= null;
        }
        super.onDestroy();
    }
    
}
