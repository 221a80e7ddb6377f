/*
 * Lets the user search the server's customer list and pick a customer to return to the caller as
 * "id" and "name" extras. Typing only updates the search text and shows a tip row; tapping the tip
 * or submitting a search loads page 1, and pulling up loads the next 20-row page. The item type
 * decides the outcome: some items are returned at once, type 3 is first claimed through a confirm
 * dialog and a second request, and others only show a toast. An empty result shows a hint with a
 * link to create a customer, and that screen's result is passed back the same way.
 */
package com.elvania.crm.activity.dynamic;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;
import com.elvania.crm.activity.CommonNoTopBarActivity;
import com.elvania.crm.activity.customer.CustomerCreateActivity;
import com.elvania.crm.adapter.customer.CustomerCheckingAdapter;
import com.elvania.crm.data.constant.RequestCode;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.data.model.customer.CustomerCheckingItem;
import com.elvania.crm.data.model.customer.HighSeaCustomerResult;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.DisplayUtil;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.Utils;
import com.elvania.crm.widget.SpeechSearchLayout;
import com.elvania.crm.widget.customer.ConfirmDialog;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshBase;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshListView;
import com.elvania.crm.widget.swipeLayout.SwipeLayoutAdapter;
import com.elvania.saas.crm.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.RetrofitError;

public class DynamicSiginAddCustmerActivity extends CommonNoTopBarActivity
        implements SpeechSearchLayout.SearchResult, SwipeLayoutAdapter.ItemClickListener<CustomerCheckingItem>,
        PullToRefreshBase.OnRefreshListener2<ListView>, View.OnClickListener {
    /**
     * Starts empty and is updated on every edit and on submit; it is sent as the "value" search
     * parameter and used as the new customer's prefilled name.
     */
    private String searchText = "";
    private SpeechSearchLayout speechSearchLayout;
    private PullToRefreshListView listView;
    private CustomerCheckingAdapter mAdapter;
    private TextView mStatusTv;
    private TextView tvHint;
    /**
     * The in-flight list request, kept so loadData can cancel it before starting another.
     */
    private RequestResult<List<CustomerCheckingItem>> dataRequest;

    private List<CustomerCheckingItem> items = new ArrayList<CustomerCheckingItem>();
    /**
     * One-based page number; reset to 1 on refresh and incremented before each load-more request.
     */
    private int currentPage = 1;

    private RequestResult<HighSeaCustomerResult> highSeaCustomerResultRequestResult;
    private View searchLayout;
    private View searchBtn;
    private TextView searchTip;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    protected void findView() {
        super.findView();
        listView = (PullToRefreshListView) findViewById(R.id.dynamic_sigin_add_custmer_listView);
        listView.setDefaultEmptyView();
        tvHint = (TextView) findViewById(R.id.dynamic_sigin_add_custmer_checking_hint);
        mStatusTv = (TextView) findViewById(R.id.dynamic_sigin_status);
        speechSearchLayout = (SpeechSearchLayout) findViewById(R.id.speech_search_layout);

        speechSearchLayout.init(this);
        speechSearchLayout.setEdHint(getString(R.string.please_input_customer_tip));
        DisplayUtil.translucentStatus(this, mStatusTv);
        searchLayout = findViewById(R.id.search_tip_layout);
        searchBtn = findViewById(R.id.search_tip_btn);
        searchTip = (TextView) findViewById(R.id.search_tip_tv);
    }

    @Override
    protected void setListener() {
        super.setListener();
        speechSearchLayout.setSearchResultListener(this);

        mAdapter = new CustomerCheckingAdapter(this);
        mAdapter.setItems(items);
        mAdapter.setDynamicSigin(true);
        listView.setAdapter(mAdapter);
        mAdapter.setItemCliclListener(this);
        listView.setOnRefreshListener(this);
        searchBtn.setOnClickListener(this);
    }

    /**
     * isRefresh true requests page 1 and replaces the list; false requests the next page and
     * appends. For example, after the first page, a pull-up sends currentPage 2.
     */
    private void loadData(final boolean isRefresh) {
        hideSearchLayout();
        if (isRefresh) {
            currentPage = 1;
        } else {
            currentPage++;
        }

        if (dataRequest != null) {
            dataRequest.cancle();
            dataRequest = null;
        }

        // The list is shown in its loading state before the request, and the no-result hint is
        // hidden until showData decides again.
        listView.setVisibility(View.VISIBLE);
        tvHint.setVisibility(View.GONE);
        listView.showLoading(null);
        // The parameters search customer names with the typed text; "limit" 20 matches the
        // page-size check in success.
        Map<String, String> parms = new HashMap<String, String>();
        parms.put("filterId", "1");
        parms.put("name", "customer.name");
        parms.put("scope", "false");
        parms.put("value", searchText);
        parms.put("currentPage", "" + currentPage);
        parms.put("limit", "20");
        dataRequest = HttpRequestProxy.getInstance().request(new TypeToken<Result<List<CustomerCheckingItem>>>() {
        }.getType(), R.string.action_customer_checking_list, parms,
                new SubRequestCallback<List<CustomerCheckingItem>>() {
                    @Override
                    public void success(List<CustomerCheckingItem> result) {
                        if (items == null) {
                            items = new ArrayList<CustomerCheckingItem>();
                        }

                        // Clearing happens only when the response arrives, so the old rows stay
                        // visible while a refresh is loading.
                        if (isRefresh) {
                            items.clear();
                        }

                        if (result != null) {
                            items.addAll(result);
                        }

                        showData();

                        // A full page suggests more data, so pull-up is enabled: 20 rows give
                        // BOTH, while 7 rows or a null result allow only pull-down refresh.
                        if (result != null && result.size() >= 20) {
                            listView.setMode(PullToRefreshBase.Mode.BOTH);
                        } else {
                            listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                        }
                    }

                    @Override
                    public void responseError(int resultCode, String errorMessage) {
                        // On either failure the list shows its error state and items are left as
                        // they were.
                        listView.showError(null);
                    }

                    @Override
                    public void serverFailure(RetrofitError error) {
                        listView.showError(null);
                    }
                });
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.dynamic_sigin_add_custmer_activity;
    }

    private void showData() {
        // With nothing to show, the list is hidden and the hint with the create-customer link
        // takes its place.
        if (items == null || items.size() == 0) {
            listView.setVisibility(View.GONE);
            setSearchNoResultTips();
        } else {
            listView.showEmpty(null);
        }

        mAdapter.notifyDataSetChanged();
    }

    /**
     * Empties the shared list before a new search, so rows from the previous query disappear
     * immediately.
     */
    private void cleanData() {
        items.clear();
        mAdapter.setItems(items);
        mAdapter.notifyDataSetChanged();
    }

    private void setSearchNoResultTips() {
        tvHint.setVisibility(View.VISIBLE);
        tvHint.setText("");
        tvHint.setText(R.string.customer_checking_no_result);
        // LinkMovementMethod is required for the ClickableSpan below to receive taps, and the
        // transparent highlight removes the colored block on press.
        tvHint.setMovementMethod(LinkMovementMethod.getInstance());
        tvHint.setHighlightColor(Color.TRANSPARENT);  
        SpannableString string = new SpannableString(getResources().getString(R.string.customer_checking_create_customer));
        // 文本点击处理
        string.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                addCustomer();
            }
            // 设置文本颜色与样式
            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setColor(getResources().getColor(R.color.dark_blue));
                ds.setUnderlineText(true);
            }
        }, 2, 6, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvHint.append(string);
    }

    private void addCustomer() {

        MobclickAgent.onEvent(this, "as_New_customers");

        // Creation requires the "add" privilege on "Customer" for the current employee; without it
        // only a toast is shown.
        if (!DataUtils.isPrivileged("Customer", "add", employeeId)) {
            Utils.showToast("没有新建客户的权限");
        } else {
            Map<String, String> entity = new HashMap<String, String>();
            Intent intent = new Intent(this, CustomerCreateActivity.class);
            // The create screen receives the current search text as the prefilled name; its result
            // arrives in onActivityResult under RequestCode.CUSTOMER_CREATE.
            entity.put("name", searchText);
            entity.put("type", "Customer");
            intent.putExtra("isSiginAddCust", true);
            intent.putExtra("name_value", (Serializable) entity);
            startActivityForResult(intent, RequestCode.CUSTOMER_CREATE);
        }
    }

    /**
     * Submitting a search clears the current rows right away and then loads page 1 for the new
     * text.
     */
    @Override
    public void onSearchResult(String searchText) {
        MobclickAgent.onEvent(this, "as_search");

        this.searchText = searchText;
        cleanData();
        loadData(true);
    }

    /**
     * Typing sends no request; it only keeps searchText current and shows the tip row echoing the
     * text while it is non-empty.
     */
    @Override
    public void onEditTextChanged(String searchText) {
        this.searchText = searchText;
        if (StringUtils.hasLength(searchText)) {
            showSearchLayout();
            searchTip.setText(searchText);
        } else {
            hideSearchLayout();
            searchTip.setText(searchText);
        }
    }

    @Override
    public void onItemClick(View contentView, CustomerCheckingItem data, int position) {
        // Types 1 and 5 are returned at once, type 3 asks for confirmation before claiming, types
        // 2 and 4 only show a toast, and any other type is ignored.
        if (data.getType() == 1 || data.getType() == 5) {
            dealActivityResult(String.valueOf(data.getCustomerid()), data.getCustomerName());
        } else if (data.getType() == 3) {
            dealTipDialog(data);
        } else if (data.getType() == 2) {
            showToast(getString(R.string.customer_other_followUp_tip), Gravity.CENTER);
        } else if (data.getType() == 4) {
            showToast(getString(R.string.customer_highSeas_unlook_tip), Gravity.CENTER);
        }
    }

    @Override
    public void onItemLongClick(View contentView, CustomerCheckingItem data, int position) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request code is not checked, so any OK result that carries data is passed back as
        // the selected customer.
        if (resultCode == RESULT_OK && data != null) {
            String id = data.getStringExtra("id");
            String name = data.getStringExtra("name");
            dealActivityResult(id, name);
        }
    }

    /**
     * Sends the chosen id and name back as string extras with RESULT_OK and closes this picker.
     */
    private void dealActivityResult(String id, String name) {
        Intent intent = new Intent();
        intent.putExtra("id", id);
        intent.putExtra("name", name);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Claiming runs only when the user confirms; dismissing the dialog leaves the list unchanged.
     */
    private void dealTipDialog(final CustomerCheckingItem customerCheckingItem) {
        String tip = getString(R.string.customer_ishighSeas_tip);

        final ConfirmDialog confirmDialog = new ConfirmDialog(this);
        confirmDialog.setMessageText(tip);
        confirmDialog.setShowConfirm(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDialog.dismiss();
                claimOrAllocateCustomer("" + customerCheckingItem.getCustomerid(), customerCheckingItem.getCustomerName());
            }
        });
        confirmDialog.show();
    }

    /**
     * Cancels any earlier claim request, then asks the server with type "0" to set the current
     * user as head of the single customer in "custIds".
     */
    private void claimOrAllocateCustomer(final String id, final String custName) {
        showDialog();

        if (highSeaCustomerResultRequestResult != null) {
            highSeaCustomerResultRequestResult.cancle();
            highSeaCustomerResultRequestResult = null;
        }

        showDialog();
        int action = R.string.action_highSeas_setCustomerHead;
        Map<String, String> parms = new HashMap<String, String>();
        parms.put("type", String.valueOf(0));
        parms.put("custIds", "" + id);

        highSeaCustomerResultRequestResult = HttpRequestProxy.getInstance()
                .request(HighSeaCustomerResult.class, action, parms, new SubRequestCallback<HighSeaCustomerResult>() {
                    @Override
                    public void success(HighSeaCustomerResult result) {
                        dismissDialog();
                        // A non-empty server message is shown before the claimed customer is
                        // returned to the caller.
                        if (!TextUtils.isEmpty(result.getResult())) {
                            showToast(result.getResult());
                        }
                        dealActivityResult(id, custName);
                    }

                    @Override
                    public void responseError(int resultCode, String errorMessage) {
                        // On failure only the progress dialog is closed, and the user stays on the
                        // list.
                        dismissDialog();
                    }

                    @Override
                    public void serverFailure(RetrofitError error) {
                        dismissDialog();
                    }
                }, new Boolean[]{true});

    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        cleanData();
        loadData(true);
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        // Appends the next page; this is reachable only after a full page has put the list in BOTH
        // mode.
        loadData(false);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.search_tip_btn:
                // The keyboard is hidden first so the results are not covered, then page 1 is
                // loaded for the current text.
                if (speechSearchLayout != null) {
                    speechSearchLayout.hideKeyboard();
                }
                loadData(true);
                break;
        }
    }

    private void hideSearchLayout() {
        // Called at the start of every loadData, so the tip row disappears as soon as a search is
        // running.
        searchLayout.setVisibility(View.GONE);
    }

    private void showSearchLayout() {
        searchLayout.setVisibility(View.VISIBLE);
    }
}
