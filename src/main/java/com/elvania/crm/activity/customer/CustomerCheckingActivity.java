/*
 * Runs a customer duplicate-check screen. It fetches the list of filter types from the server and
 * makes the first one active, then sends the validated input with that filter to the server and
 * lists the matches. Each row can be claimed, allocated to an employee picked in ContactsActivity,
 * or moved to a pool; after a successful action the list is cleared and the last search runs
 * again. An empty result shows a hint with a tappable link that opens customer creation prefilled
 * with the search text. Each request kind is held in its own field, cancelled before it is
 * reissued, and cancelled in onDestroy.
 */
package com.elvania.crm.activity.customer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;
import com.elvania.crm.activity.CommonActivity;
import com.elvania.crm.activity.ContactsActivity;
import com.elvania.crm.adapter.DialogItemWithColorAdapter;
import com.elvania.crm.adapter.customer.CustomerCheckingAdapter;
import com.elvania.crm.data.constant.Common;
import com.elvania.crm.data.constant.RequestCode;
import com.elvania.crm.data.holder.SearchDataSetHolder;
import com.elvania.crm.data.model.Employee;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.data.model.customer.CustCheckingFilterItem;
import com.elvania.crm.data.model.customer.CustomerCheckingItem;
import com.elvania.crm.data.model.customer.HighSeaCustomerResult;
import com.elvania.crm.data.model.customer.saas.HighSea;
import com.elvania.crm.listener.SearchDataSetAccessible;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.task.FunctionUpgradeTask;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.Utils;
import com.elvania.crm.util.ViewHelper;
import com.elvania.crm.widget.PhoneNumberTextWatcher;
import com.elvania.crm.widget.customer.ListDialog;
import com.elvania.crm.widget.empty.BaseEmptyView;
import com.elvania.crm.widget.empty.BasicEmptyView;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshListView;
import com.elvania.crm.widget.swipeLayout.SwipeLayoutAdapter;
import com.elvania.saas.crm.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.RetrofitError;

/**
 * 
 * @包名 com.elvania.crm.activity.customer
 * @类名 CustomerCheckingActivity
 * @功能 客户查重
 * 
 */
public class CustomerCheckingActivity extends CommonActivity implements View.OnClickListener,
        SwipeLayoutAdapter.ItemClickListener<CustomerCheckingItem>, CustomerCheckingAdapter.ICheckingDataOperate, SearchDataSetAccessible<Employee>{
    
    /**
     * Backs the SearchDataSetAccessible methods at the bottom of the class; onAllocateCustomer
     * clears it before opening the picker, and onActivityResult reads the chosen employee from it
     * rather than from the result intent.
     */
    private SearchDataSetHolder searchDataSetHolder = new SearchDataSetHolder<Employee>();
    
    private EditText editText;
    private Button btSearch;
    private TextView tvType;
    
    private TextView tvHint;
    private PullToRefreshListView listView;
    
    /**
     * Replaced as a whole by the server list in loadFilterData and may become null there, which is
     * why the loop in showAndSetSelector checks for null.
     */
    private List<CustCheckingFilterItem> types = new ArrayList<CustCheckingFilterItem>();
    /**
     * Passed to the adapter once in setListener; after that it is only cleared and refilled in
     * place, each time followed by notifyDataSetChanged.
     */
    private List<CustomerCheckingItem> items = new ArrayList<CustomerCheckingItem>();
    /**
     * One field per request kind, so that a new request of the same kind can cancel the pending
     * one first and onDestroy can cancel them all.
     */
    private RequestResult<List<CustomerCheckingItem>> dataRequest;
    private RequestResult<List<CustCheckingFilterItem>> filterRequest;
    
    private RequestResult<HighSeaCustomerResult> highSeaCustomerResultRequestResult;
    private RequestResult<String> transferCustomerRequestResult;
    private RequestResult<List<HighSea>> highSeasRequestResult;
    
    
    private CustomerCheckingAdapter mAdapter;
    
    /**
     * Set by the three row callbacks before a claim, allocate or move; claimOrAllocateCustomer and
     * moveCustomer read its customer id and pool id.
     */
    private CustomerCheckingItem currentItem;
    
    private BasicEmptyView emptyView;
    
    /**
     * The active filter; it stays null until the filter list arrives, and loadData finishes the
     * activity if it is still null.
     */
    private CustCheckingFilterItem type;
    /**
     * Set only after doSearch validation passes; loadData reuses it on every refresh and
     * addCustomer uses it to prefill the new record.
     */
    private String searchText;
    /**
     * changeTextWatcher keeps exactly one of these two watchers attached to editText.
     */
    private PhoneNumberTextWatcher formatWatcher;
    private TextWatcher norlmalWatcher;
    
    private Context mContext;
    
    /**
     * Built from the chosen employee's userId and sent as userId when claimOrAllocateCustomer runs
     * with type 1.
     */
    private String allocateUserId;

    /**
     * Cached after the first non-empty pool fetch, so later moves show the dialog without another
     * request.
     */
    private List<HighSea> mHighSeas;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        getTopbarTitle().setText(R.string.customer_checking);
        setTvLeft(null, R.mipmap.common_back);
        // The filter fetch is what eventually sets type; mContext, assigned next, is read only in
        // that request's error callback.
        loadFilterData();
        mContext = this;

    }

    @Override
    protected void findView() {

        super.findView();
        tvHint = (TextView) findViewById(R.id.customer_checking_hint);
        tvType = (TextView) findViewById(R.id.customer_checking_type);
        listView = (PullToRefreshListView) findViewById(R.id.listView);
        editText = (EditText) findViewById(R.id.customer_checking_et);
        btSearch = (Button) findViewById(R.id.customer_checking_search);
        emptyView = (BasicEmptyView) findViewById(R.id.emptyView);

    }

    @Override
    protected void setListener() {

        super.setListener();
        // One formatter bound to editText; changeTextWatcher switches its number type per filter
        // instead of creating a new one.
        formatWatcher = new PhoneNumberTextWatcher(editText, 0);
        norlmalWatcher = new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        };
        btSearch.setOnClickListener(this);
        tvType.setOnClickListener(this);
        listView.setDefaultEmptyView();
        // The list's own empty view retries the search, while the separate emptyView below retries
        // the filter fetch, so the two failures recover independently.
        listView.getEmptyView().setEmptyViewListener(new BaseEmptyView.EmptyViewListener() {

                    @Override
                    public void onErrorViewClick(BaseEmptyView v) {

                        loadData();
                    }
                });
        emptyView.setEmptyViewListener(new BaseEmptyView.EmptyViewListener() {

            @Override
            public void onErrorViewClick(BaseEmptyView v) {

                loadFilterData();
            }
        });
        // The activity acts as both the row click listener and the claim/allocate/move operator
        // for the adapter.
        mAdapter = new CustomerCheckingAdapter(this);
        mAdapter.setItemCliclListener(this);
        mAdapter.setOperater(this);
        mAdapter.setItems(items);
        listView.setAdapter(mAdapter);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case RequestCode.HIGHSEA_CUSTOMER_ALLOCATE: {
                // The selection is taken only on RESULT_OK with a non-null intent, and only the
                // first selected employee is used; concatenating "" turns its userId into the
                // string that is sent.
                if (resultCode == Activity.RESULT_OK && data != null) {
                    List<Employee> eList = searchDataSetHolder.getSelectedDataSet();
                    if (eList != null && eList.size() > 0) {
                        allocateUserId = eList.get(0).getUserId() + "";
                        claimOrAllocateCustomer(1);
                    }
                }
                break;
            }
            // Returning from customer creation or detail reruns the current search whatever the
            // resultCode, so the rows reflect any change made there.
            case RequestCode.CUSTOMER_CREATE:
            case RequestCode.CUSTOMER_DETAIL: {
                items.clear();
                mAdapter.notifyDataSetChanged();
                loadData();
                break;
            }
            default:
                break;
        }

    }

    @Override
    protected void onTvLeftClick() {

        onBackPressed();

    }

    @Override
    protected int getLayoutResID() {

        return R.layout.act_customer_checking;
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.customer_checking_type:
                showAndSetSelector();
                break;
            case R.id.customer_checking_search: {
                MobclickAgent.onEvent(CustomerCheckingActivity.this, "y_search");

                String text;
                // Filter ids 2, 4 and 5 are the ones changeTextWatcher gives the phone keypad and
                // formatWatcher, so their text is passed through StringUtils.getCleanNumber before
                // it is checked.
                if (type != null
                        && (type.getFilterId() == 4 || type.getFilterId() == 2 || type
                                .getFilterId() == 5)) {
                    text = StringUtils.getCleanNumber(editText.getText().toString());
                } else {
                    text = editText.getText().toString();
                }
                // The null check also covers getCleanNumber returning null; input made only of
                // whitespace is rejected with a toast.
                if (text == null || text.trim().length() == 0) {
                    showToast(R.string.please_input_checking_content);
                } else {
                    // trim check text!
                    text = text.trim();
                    if (type != null) {
                        // Filter 1 needs at least two characters after trimming: " a " becomes
                        // "a", of length 1, so a toast is shown and the break leaves the switch
                        // without searching.
                        if (type.getFilterId() == 1 && text.length() < 2) {
                            Utils.showToast(R.string.search_two_tips);
                            break;
                        }
                    }

                    doSearch(text);
                }
                break;
            }
            default:
                break;
        }

    }

    /**
     * 
     * @功能 加载筛选数据
     */
    private void loadFilterData() {

        // Cancel any earlier filter request so that only the newest response sets types.
        if (filterRequest != null) {
            filterRequest.cancle();
            filterRequest = null;
        }
        filterRequest = HttpRequestProxy.getInstance().request(
                new TypeToken<Result<List<CustCheckingFilterItem>>>() {}.getType(),
                R.string.action_customer_checking_filter, null,
                new SubRequestCallback<List<CustCheckingFilterItem>>() {

                    @Override
                    public void success(List<CustCheckingFilterItem> custCheckingFilterItems) {

                        // Content is shown even for an empty list; a filter is made active only
                        // when at least one arrives, and changeType also resets the input and the
                        // watcher.
                        emptyView.showContent();
                        types = custCheckingFilterItems;
                        if (custCheckingFilterItems != null && custCheckingFilterItems.size() > 0) {
                            changeType(types.get(0));
                        }
                    }

                    @Override
                    public void responseError(int resultCode, String errorMessage) {

                        // A result code of 999666 additionally starts FunctionUpgradeTask with the
                        // server message; the error view is shown in every case, and tapping it
                        // calls loadFilterData again.
                        if (resultCode == 999666) {
                            new FunctionUpgradeTask(mContext, errorMessage).execute();
                        }
                        emptyView.showError();
                    }

                    @Override
                    public void serverFailure(RetrofitError error) {

                        emptyView.showError();
                    }
                });

    }

    /**
     * 
     * @功能 请求数据
     */
    private void loadData() {

        if (dataRequest != null) {
            dataRequest.cancle();
            dataRequest = null;
        }
        // Undoes a previous empty result: the list becomes visible again and the hint that
        // setSearchNoResultTips showed is hidden before loading.
        listView.setVisibility(View.VISIBLE);
        tvHint.setVisibility(View.GONE);
        listView.showLoading(null);
        // Reached when loadData runs before any filter has been set; the screen then closes with a
        // server-error toast.
        if (type == null) {
            showToast(getString(R.string.server_error));
            finish();
        } else {
            // scope is sent as "true" or "false" from String.valueOf, and value is the stored
            // searchText rather than the current editText content.
            Map<String, String> parms = new HashMap<String, String>();
            parms.put("filterId", "" + type.getFilterId());
            parms.put("name", type.getName());
            parms.put("scope", String.valueOf(type.isScope()));
            parms.put("value", searchText);
            dataRequest = HttpRequestProxy.getInstance().request(
                    new TypeToken<Result<List<CustomerCheckingItem>>>() {}.getType(),
                    R.string.action_customer_checking_list, parms,
                    new SubRequestCallback<List<CustomerCheckingItem>>() {

                        @Override
                        public void success(List<CustomerCheckingItem> result) {

                            showData(result);
                        }

                        @Override
                        public void responseError(int resultCode, String errorMessage) {

                            // Both failure paths show the list's error view, whose tap handler
                            // from setListener calls loadData again.
                            listView.showError(null);
                        }

                        @Override
                        public void serverFailure(RetrofitError error) {

                            listView.showError(null);
                        }

                    });
        }
    }

    /**
     * Callers pass 0 for a claim and 1 for an allocate; the same action string handles both, and
     * the type parameter tells the server which one.
     */
    private void claimOrAllocateCustomer(int type) {
        showDialog();
        if (highSeaCustomerResultRequestResult != null) {
            highSeaCustomerResultRequestResult.cancle();
            highSeaCustomerResultRequestResult = null;
        }
        showDialog();

        int action = R.string.action_highSeas_setCustomerHead;
        Map<String, String> parms = new HashMap<String, String>();
        parms.put("type", String.valueOf(type));
        // Only the single row held in currentItem is sent, as custIds.
        parms.put("custIds", "" + currentItem.getCustomerid());
        // Only an allocation sends the target userId and the pool; a null pool id is sent as an
        // empty string rather than being left out.
        if (type == 1) {
            parms.put("userId", allocateUserId);
            parms.put("poolId",
                    currentItem.getPoolid() == null ? "" : String.valueOf(currentItem.getPoolid()));
        }

        highSeaCustomerResultRequestResult = HttpRequestProxy.getInstance().request(
                HighSeaCustomerResult.class, action, parms,
                new SubRequestCallback<HighSeaCustomerResult>() {

                    @Override
                    public void success(HighSeaCustomerResult result) {

                        dismissDialog();
                        // A non-empty result message is shown as a toast; the list is then cleared
                        // and the search rerun so the row states match the server.
                        if (!TextUtils.isEmpty(result.getResult())) {
                            showToast(result.getResult());
                        }
                        items.clear();
                        mAdapter.notifyDataSetChanged();
                        loadData();
                    }

                    @Override
                    public void responseError(int resultCode, String errorMessage) {

                        // Failures only close the progress dialog and leave the list as it was.
                        dismissDialog();
                    }

                    @Override
                    public void serverFailure(RetrofitError error) {

                        dismissDialog();
                    }
                }, true);
    }
    
    /**
     * 
     * @功能 转移客户到选定的公海池
     * @param highSea
     */
    private void moveCustomer(HighSea highSea) {
        showDialog();
        if (transferCustomerRequestResult != null) {
            transferCustomerRequestResult.cancle();
            transferCustomerRequestResult = null;
        }

        Map<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("custIds", "" + currentItem.getCustomerid());
        // poolId is included only when a pool is given; from the dialog in showHighSeas it always
        // comes from mHighSeas.
        if (highSea != null) {
            paramsMap.put("poolId", highSea.getId());
        }
        transferCustomerRequestResult = HttpRequestProxy.getInstance().request(String.class,
                R.string.action_highSeas_moveCustomer, paramsMap,
                new SubRequestCallback<String>() {

                    // On success a fixed toast is shown and the search is rerun, as after a claim.
                    @Override
                    public void success(String response) {

                        dismissDialog();
                        showToast(R.string.customer_move_success);
                        items.clear();
                        mAdapter.notifyDataSetChanged();
                        loadData();
                    }

                    @Override
                    public void responseError(int resultCode, String errorMessage) {

                        dismissDialog();
                    }

                    @Override
                    public void serverFailure(RetrofitError error) {

                        dismissDialog();
                    }

                }, true);
    }
    
    /**
     * @功能 获取公海池信息
     */
    private void getHighSeas() {

        if (highSeasRequestResult != null) {
            highSeasRequestResult.cancle();
            highSeasRequestResult = null;
        }

        Map<String, String> paramsMap = new HashMap<String, String>();
        // The pools requested are those for employeeId.
        paramsMap.put("userId", String.valueOf(employeeId));

        showDialog();
        highSeasRequestResult = HttpRequestProxy.getInstance().request(
                new TypeToken<Result<List<HighSea>>>() {}.getType(),
                R.string.action_highSeas_listPool, paramsMap,
                new SubRequestCallback<List<HighSea>>() {

                    @Override
                    public void success(List<HighSea> result) {

                        dismissDialog();
                        // Only a non-empty list is cached and shown; otherwise a no-pools toast
                        // appears and mHighSeas stays null, so the next move fetches again.
                        if (result != null && result.size() > 0) {
                            mHighSeas = result;
                            showHighSeas();
                        } else {
                            showToast(R.string.highsea_no_pools);
                        }
                    }

                    @Override
                    public void responseError(int resultCode, String errorMessage) {

                        dismissDialog();
                    }

                    @Override
                    public void serverFailure(RetrofitError error) {

                        dismissDialog();
                    }
                }, true);
    }
    
    /**
     * 
     * @功能 显示公海池列表
     */
    private void showHighSeas() {
        if (mHighSeas != null) {
            List<DialogItemWithColorAdapter.ItemWithColor> itemWithColors = new ArrayList<DialogItemWithColorAdapter.ItemWithColor>();
            // One dialog row per pool, labelled with its name, in the same order, so the tapped
            // position indexes straight into mHighSeas.
            for (int i = 0; i < mHighSeas.size(); i++) {
                itemWithColors.add(new DialogItemWithColorAdapter.ItemWithColor(mHighSeas.get(i).getName(),
                        R.color.dialog_bg_normal));
            }
            final ListDialog mDialog = new ListDialog(this);

            mDialog.setAdapter(new DialogItemWithColorAdapter(this, itemWithColors));
            mDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    // The move request starts before the dialog closes; the dialog plays no part
                    // in the result.
                    HighSea highSea = mHighSeas.get(position);
                    moveCustomer(highSea);
                    mDialog.dismiss();
                }
            });
            mDialog.show();
        }
    }
    /**
     * 
     * @功能 显示数据
     * @param newItems
     */
    private void showData(List<CustomerCheckingItem> newItems) {

        // Cleared even when the response is null, so a null result is treated the same as an empty
        // one.
        items.clear();
        if (newItems != null) {
            items.addAll(newItems);
        }

        // Only an empty result hides the list and shows the create-customer hint; otherwise the
        // list stays visible as loadData left it.
        if (items == null || items.size() == 0) {
            listView.setVisibility(View.GONE);
            setSearchNoResultTips();
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * 
     * @功能 执行筛选操作
     * @param text
     */
    private void doSearch(String text) {

        // A null filter counts as 0 and skips validation; filters 2 and 5 accept either a landline
        // or a mobile number, 4 only a mobile number, 6 only an email, and any other id passes
        // unchecked.
        switch (type == null ? 0 : type.getFilterId()) {
        // 电话
            case 2:
            case 5:
                if (!StringUtils.checkPhone(text) && !StringUtils.checkMobile(text)) {
                    Utils.showToast(R.string.wrong_tel_tips);
                    return;
                }
                break;
            // 手机
            case 4:
                if (!StringUtils.checkMobile(text)) {
                    Utils.showToast(R.string.wrong_mobile_tips);
                    return;
                }
                break;
            // 邮箱
            case 6:
                if (!StringUtils.checkEmail(text)) {
                    Utils.showToast(R.string.wrong_email_tips);
                    return;
                }
                break;
        }
        // searchText changes only after validation passes, so rejected input leaves the previous
        // search intact for later refreshes.
        searchText = text;
        // Old rows are cleared before the request so they don't stay on screen while new results
        // load; the keyboard is hidden last.
        items.clear();
        mAdapter.notifyDataSetChanged();
        loadData();
        ViewHelper.retractKeyboard(this);
    }

    /**
     * 
     * @功能 更改筛选条件
     * @param type
     */
    private void changeType(CustCheckingFilterItem type) {

        this.type = type;

        tvType.setText(type.getZhName());
        // The input is cleared while the previous filter's watcher is still attached; the watcher
        // for the new filter is attached only at the end, in changeTextWatcher.
        editText.setText("");
        String textToCheck = null;
        String preTextToCheck = null;
        String msg = type.getMessage();
        if (StringUtils.hasLength(msg)) {
            // The message is split at its last full-width colon: for "A：B：C", the prefix is "A：B："
            // with the colon included, and the text to check is "C".
            if (msg.contains("：")) {
                try {
                    preTextToCheck = msg.substring(0, (msg.lastIndexOf("：") + 1));
                    textToCheck = msg.substring((msg.lastIndexOf("：") + 1), msg.length());
                } catch (Exception ex) {
                    // If splitting throws, the raw message becomes the hint and the method returns
                    // before changeTextWatcher.
                    editText.setHint(msg);

                    logger.debug("The source hint text is " + msg);
                    logger.error(Utils.getStackTrace(ex));
                    return;
                }

            }
        }

        String hint = msg;
        // The part after the colon is tested as a mobile number first, then as a landline, and
        // formatted to match; if it is neither, or there is no colon, the whole message is used
        // unchanged as the hint.
        if (StringUtils.hasLength(textToCheck)) {
            if (StringUtils.checkMobile(textToCheck)) {
                hint = preTextToCheck + StringUtils.formatMobileNumberMode01(textToCheck);
            } else if (StringUtils.checkPhone(textToCheck)) {
                hint = preTextToCheck + StringUtils.formatTelNumber(textToCheck);
            }

        }
        editText.setHint(hint);

        changeTextWatcher(type);
    }

    /**
     * 
     * @功能 根据筛选类型更改文本输入框的格式
     * @param type
     */
    private void changeTextWatcher(CustCheckingFilterItem type) {

        logger.debug("changeTextWatcher: type -> " + type.toString());
        // Both watchers are removed first so that only one is attached after the switch; removing
        // a watcher that isn't attached does nothing.
        editText.removeTextChangedListener(formatWatcher);
        editText.removeTextChangedListener(norlmalWatcher);
        switch (type.getFilterId()) {
            case 2:
            case 5:
                // The phone input class gives a numeric keypad for the phone filters.
                editText.setInputType(InputType.TYPE_CLASS_PHONE);
                // Filters 2 and 5 use number type 1 and filter 4 uses type 0, matching doSearch,
                // which accepts a landline or mobile number for 2 and 5 but only a mobile number
                // for 4.
                formatWatcher.setNumberType(1);
                editText.addTextChangedListener(formatWatcher);
                break;
            case 4:
                editText.setInputType(InputType.TYPE_CLASS_PHONE);
                formatWatcher.setNumberType(0);
                editText.addTextChangedListener(formatWatcher);
                break;
            default:
                // Every other filter gets a plain text keyboard and the watcher whose callbacks
                // are empty.
                editText.setInputType(InputType.TYPE_CLASS_TEXT);
                editText.addTextChangedListener(norlmalWatcher);
                break;
        }
    }

    /**
     * 
     * @功能 显示筛选条件列表并设置相应的选定值
     */
    private void showAndSetSelector() {

        List<DialogItemWithColorAdapter.ItemWithColor> itemWithColors = new ArrayList<DialogItemWithColorAdapter.ItemWithColor>();
        // The loop condition guards against a null types list; an empty list opens a dialog with
        // no rows.
        for (int i = 0; types != null && i < types.size(); i++) {
            itemWithColors.add(new DialogItemWithColorAdapter.ItemWithColor(types.get(i).getZhName(),
                    R.color.dialog_bg_normal));
        }
        final ListDialog mDialog = new ListDialog(this);

        mDialog.setAdapter(new DialogItemWithColorAdapter(this, itemWithColors));
        mDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                mDialog.dismiss();
                CustCheckingFilterItem ctype = types.get(position);
                // Picking the filter that is already active does nothing, so the input isn't
                // cleared and no analytics event is sent.
                if (!ctype.equals(type)) {
                    changeType(ctype);
                    mobileClickCount(ctype);
                }

            }
        });
        mDialog.show();

    }

    private void mobileClickCount(CustCheckingFilterItem ctype) {
        if (ctype != null) {
            String mobileId = "";
            // Only filter ids 1 to 5 map to an event id; any other id leaves mobileId empty, so
            // the hasLength check below sends nothing.
            switch (ctype.getFilterId()) {
            // 客户名
                case 1:
                    mobileId = "y_Customer_name";
                    break;
                // 公司电话
                case 2:
                    mobileId = "y_Company_telephone";
                    break;
                // 公司网址
                case 3:
                    mobileId = "y_Company_website";
                    break;
                // 联系人名字
                case 4:
                    mobileId = "y_Contact_Name";
                    break;
                // 联系人手机
                case 5:
                    mobileId = "y_Cell_Phone";
                    break;
                default:
                    break;
            }
            if (StringUtils.hasLength(mobileId)) {
                MobclickAgent.onEvent(CustomerCheckingActivity.this, mobileId);
            }
        }
    }

    /**
     * 
     * @功能 显示没结果时的提示
     */
    private void setSearchNoResultTips() {
        tvHint.setVisibility(View.VISIBLE);
        tvHint.setText("");
        tvHint.setText(R.string.customer_checking_no_result);
        // LinkMovementMethod is what lets the ClickableSpan receive taps, and a highlight colour
        // of 0 is fully transparent, so a tap leaves no coloured background.
        tvHint.setMovementMethod(LinkMovementMethod.getInstance()); 
        tvHint.setHighlightColor(0);

        // The span covers the characters at indices 2 to 5 (the end index, 6, is exclusive), so
        // the string must have at least 6 characters or setSpan throws IndexOutOfBoundsException.
        SpannableString string = new SpannableString(getResources().getString(R.string.customer_checking_create_customer));
        string.setSpan(new ClickableSpan(){

            @Override
            public void onClick(View widget) {
                addCustomer();
            }
            
            @Override  
            public void updateDrawState(TextPaint ds) {  
                super.updateDrawState(ds);  
                // Only the linked characters are drawn dark blue and underlined; the rest of the
                // appended string keeps the TextView's own style.
                ds.setColor(getResources().getColor(R.color.dark_blue));  
                ds.setUnderlineText(true);
            }   

        }, 2, 6, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); 
        
        // Appended after the no-result text that setText placed first, so both appear in one
        // TextView.
        tvHint.append(string);

    }

    /**
     * 
     * @功能 添加客户
     */
    private void addCustomer() {
        // Without the Customer "add" privilege a fixed toast is shown and nothing is opened.
        if (DataUtils.isPrivileged("Customer", "add", employeeId)) {
            Intent intent = new Intent(CustomerCheckingActivity.this, CustomerCreateActivity.class);
            Map<String, String> entity = new HashMap<String, String>();
            String name = "";
            
            // The active filter decides which field the search text prefills and whether the
            // record is a Customer or a Contact; an id outside 1 to 6 leaves the key as "" and
            // sets no type.
            if (type.getFilterId() == 1) {// 客户名称搜索
                name = "name";
                entity.put("type", "Customer");
            } else if (type.getFilterId() == 2) {// 公司电话搜索
                name = "tel";
                entity.put("type", "Customer");
            } else if (type.getFilterId() == 3) {// 公司官网搜索
                name = "webSite";
                entity.put("type", "Customer");
            } else if (type.getFilterId() == 4) {// 联系人手机搜索
                name = "mobile";
                entity.put("type", "Contact");
            } else if (type.getFilterId() == 5) {// 联系人电话搜索
                name = "tel";
                entity.put("type", "Contact");
            } else if (type.getFilterId() == 6) {// 邮箱搜索
                name = "email";
                entity.put("type", "Contact");
            }
            entity.put(name, searchText);
            // The cast is needed because the extra overload requires Serializable and Map does not
            // extend it, whereas the HashMap built above implements it.
            intent.putExtra("name_value", (Serializable)entity);
            // Started for a result so that returning through onActivityResult reruns the search.
            startActivityForResult(intent, RequestCode.CUSTOMER_CREATE);
        } else {
            Utils.showToast("没有新建客户的权限");
        }
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
        // Each pending request is cancelled so that no callback touches this activity's views
        // after it is destroyed.
        if (filterRequest != null) {
            filterRequest.cancle();
            filterRequest = null;
        }
        if (dataRequest != null) {
            dataRequest.cancle();
            dataRequest = null;
        }
        if (transferCustomerRequestResult != null) {
            transferCustomerRequestResult.cancle();
            transferCustomerRequestResult = null;
        }
        if (highSeasRequestResult != null) {
            highSeasRequestResult.cancle();
            highSeasRequestResult = null;
        }
        if (highSeaCustomerResultRequestResult != null) {
            highSeaCustomerResultRequestResult.cancle();
            highSeaCustomerResultRequestResult = null;
        }
    }

    @Override
    public void onClaimCustomer(int position, CustomerCheckingItem item) {

        // A claim needs no further input, so it is sent at once with type 0.
        currentItem = item;
        claimOrAllocateCustomer(0);
    }

    @Override
    public void onAllocateCustomer(int position, CustomerCheckingItem item) {

        currentItem = item;
        // The holder is cleared first so onActivityResult cannot read a selection left from an
        // earlier pick.
        searchDataSetHolder.clear();
        Intent intent = new Intent(this, ContactsActivity.class);
        intent.putExtra("module", Common.Module.CUSTOMER.getValue());
        intent.putExtra("radio", true);
        startActivityForResult(intent, RequestCode.HIGHSEA_CUSTOMER_ALLOCATE);
    }

    @Override
    public void onMoveCustomer(int position, CustomerCheckingItem item) {

        currentItem = item;
        // With pools already cached the dialog opens at once; otherwise they are fetched and the
        // dialog opens only if the list is non-empty.
        if (mHighSeas != null) {
            showHighSeas();
        } else {
            getHighSeas();
        }
    }

    @Override
    public void onItemClick(View contentView, CustomerCheckingItem data, int position) {

        
        // Item types 1, 3 and 5 open the customer home page; any other type opens
        // CustCheckingDetailActivity with the whole item as an extra.
        if (data.getType() == 1 || data.getType() == 3 || data.getType() == 5) {
            // A null owner marks a pool customer: that path checks the CustomerPool "detail"
            // privilege and adds isHighSea, while an owned customer needs the Customer "detail"
            // privilege.
            if (data.getOwnerId() == null) {
                if (!DataUtils.isPrivileged("CustomerPool", "detail", employeeId)) {
                    Utils.showToast("没有公海客户详情权限");
                    return;
                }
            } else {
                if (!DataUtils.isPrivileged("Customer", "detail", employeeId)) {
                    Utils.showToast("没有客户详情权限");
                    return;
                }
            }

            Intent intent = new Intent(CustomerCheckingActivity.this, CustomerHomePageActivity2.class);
            intent.putExtra("custId", String.valueOf(data.getCustomerid()));

            if (data.getOwnerId() == null) {
                intent.putExtra("isHighSea", true);
            }
            // Started for a result so that returning reruns the search.
            startActivityForResult(intent, RequestCode.CUSTOMER_DETAIL);
        } else {
            Intent intent = new Intent(this, CustCheckingDetailActivity.class);
            intent.putExtra("item", data);
            startActivity(intent);
        }
    }

    @Override
    public void onItemLongClick(View contentView, CustomerCheckingItem data, int position) {
        
    }

    /**
     * These five methods only delegate to searchDataSetHolder, giving the picker and
     * onActivityResult a shared filter list and selection.
     */
    @Override
    public List<Employee> getFilterDataSet() {
        
        return searchDataSetHolder.getFilterDataSet();
    }

    @Override
    public void setFilterDataSet(List<Employee> filterDataSet) {
        
        searchDataSetHolder.setFilterDataSet(filterDataSet);
    }

    @Override
    public List<Employee> getSelectedDataSet() {
        
        return searchDataSetHolder.getSelectedDataSet();
    }

    @Override
    public void setSelectedDataSet(List<Employee> selectedDataSet) {
        
        searchDataSetHolder.setSelectedDataSet(selectedDataSet);
    }

    @Override
    public void clear() {
       
        searchDataSetHolder.clear();
    }
}
