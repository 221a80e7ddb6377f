/*
 * Lets the user pick one employee from a server-supplied list and assign the customers passed in
 * the launch intent to that person. onCreate reads the "custIds" and "poolId" extras. When both
 * are present, getManagerUsers fetches the candidates into mManagerUsers, and MyAdapter renders
 * them as rows. Tapping a row calls handleClick, which keeps at most one selected Employee in
 * selectedItem. The top-bar save button then calls allocateCustomer, which posts the choice. On
 * success the screen finishes with RESULT_OK and an intent carrying the chosen id and any failed
 * customers. Both network requests are kept as handles, so a repeat call or onDestroy can cancel
 * the pending one.
 */
package com.elvania.crm.activity.customer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.elvania.crm.activity.CommonActivity;
import com.elvania.crm.data.model.Employee;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.data.model.customer.HighSeaCustomerResult;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.storage.MainApplication;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.UserIconUtil;
import com.elvania.crm.util.Utils;
import com.elvania.crm.widget.empty.BaseEmptyView;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshListView;
import com.elvania.saas.crm.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit.RetrofitError;

/**
 * 公海客户分配
 */
public class HighSeaCustomerAllocateActivity extends CommonActivity {

    /**
     * Used only by the allocation success handler, to log an exception raised while building the
     * result intent.
     */
    Logger logger = LoggerFactory.getLogger(HighSeaCustomerAllocateActivity.class);

    private PullToRefreshListView mList;

    /**
     * Both ids come from the launch extras. mCustomerIds is forwarded unchanged as the "custIds"
     * request parameter.
     */
    private String mPoolId;
    private String mCustomerIds;
    List<String> mItems;
    List<Boolean> mItemCheckeds;

    /**
     * Handle of the in-flight allocation request. It is cancelled before a new request starts and
     * in onDestroy.
     */
    private RequestResult<HighSeaCustomerResult> highSeaCustomerResultRequestResult;

    /**
     * Set from selectedItem just before the allocation request. The success callback reads it
     * later to report, as "allocateUserId", which user received the customers.
     */
    private String selectedId;
    private RequestResult<List<Employee>> employeesRequestResult;
    private MyAdapter adapter = null;
    /**
     * Backing list read directly by MyAdapter. It is refilled in place with clear/addAll, so the
     * adapter's reference stays valid and only needs showData to redraw.
     */
    private List<Employee> mManagerUsers = new ArrayList<Employee>();
    /**
     * The single selected row, or null when nothing is selected. Rows are matched by object
     * identity, not by id.
     */
    private Employee selectedItem;

    @Override
    protected int getLayoutResID() {
        return R.layout.common_list;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTvLeft(0, R.mipmap.common_back);
        setTvRightNextDraw(R.mipmap.common_save);
        getTopbarTitle().setText(R.string.highSea_customer_allocate);

        Bundle data = getIntent().getExtras();
        if (data != null) {
            mCustomerIds = data.getString("custIds");
            mPoolId = data.getString("poolId");
        }
        // Without customer ids the screen shows a prompt and stays open without loading anything.
        // Without a pool id it returns silently.
        if (TextUtils.isEmpty(mCustomerIds)) {
            showToast(R.string.customer_select_user);
            return;
        }
        if (TextUtils.isEmpty(mPoolId)) {
            return;
        }
        getManagerUsers();
    }

    private void getManagerUsers() {
        // Cancels an earlier candidate request so only the latest response fills the list. This
        // method is also re-run from the error view's retry.
        if(employeesRequestResult != null) {
            employeesRequestResult.cancle();
            employeesRequestResult = null;
        }
        mList.showLoading(null);
        Map<String, String> parms = new HashMap<String, String>();
        parms.put("poolId", mPoolId);
        employeesRequestResult = HttpRequestProxy.getInstance().request(
                new TypeToken<Result<List<Employee>>>() {
                }.getType(), R.string.action_highSeas_chooseUser, parms,
                new SubRequestCallback<List<Employee>>() {
                    @Override
                    public void success(List<Employee> employees) {
                        // The empty state is set first. When candidates arrive, showData attaches
                        // or refreshes the adapter.
                        mList.showEmpty(null);
                        try {
                            mManagerUsers.clear();
                            if (employees != null) {
                                mManagerUsers.addAll(employees);
                            }

                        } catch (Exception e) {
                        } finally {
                            dismissDialog();
                            // An empty or null response shows a tip and closes the screen. finish
                            // is posted 500 ms later rather than called at once, so the tip is
                            // shown before the screen goes.
                            if (mManagerUsers.size() > 0) {
                                showData();
                            } else {
                                showToast(R.string.highSea_allocate_tip);
                                new Handler().postDelayed(new Runnable() {
                                    public void run() {
                                        finish();
                                    }
                                }, 500);
                                return;
                            }
                        }
                    }

                    @Override
                    public void responseError(int errorCode, String errorContent) {
                        mList.showError(null);
                    }

                    @Override
                    public void serverFailure(RetrofitError error) {
                        mList.showError(null);
                    }
                }, true);
    }

    private void showData() {
        // The first call creates the adapter and binds it to the list. Later calls only ask it to
        // redraw from mManagerUsers.
        if (adapter == null) {
            adapter = new MyAdapter();
            mList.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void findView() {
        super.findView();
        mList = (PullToRefreshListView) findViewById(R.id.list);
        // A cache color hint of 0 makes it transparent, so the list's background is not painted
        // over while scrolling.
        mList.getRefreshableView().setCacheColorHint(0);
    }

    @Override
    protected void setListener() {
        super.setListener();
        mList.setDefaultEmptyView();
        // Tapping the error view retries the candidate request.
        mList.getEmptyView().setEmptyViewListener(new BaseEmptyView.EmptyViewListener() {
            @Override
            public void onErrorViewClick(BaseEmptyView view) {
                getManagerUsers();
            }
        });
    }

    @Override
    protected void onTvRightNextClick() {
        // Only checks that a user is selected. allocateCustomer reads the selection again itself.
        String selectedId = getSelectedId();
        if (TextUtils.isEmpty(selectedId)) {
            showToast(R.string.customer_select_user);
        } else {
            allocateCustomer();
        }
    }

    @Override
    protected void onTvLeftClick() {
        goBackward(true);
    }

    /**
     * 设置监听返回键
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A repeat count of 0 means a held-down back key triggers only one navigation.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            goBackward(true);
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Both the top-bar back button and the hardware back key route here. It goes straight to the
     * default back behaviour, so no result is set.
     */
    public void goBackward(boolean isBack) {
        super.onBackPressed();
    }

    /**
     * Returns null when nothing is selected. For example, with Employee id 42 selected it yields
     * type "1", the received custIds, and userId "42".
     */
    private Map<String, String> getAllocateParamsField() {
        selectedId = getSelectedId();
        if (TextUtils.isEmpty(selectedId)) {
            return null;
        }
        Map<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("type", "1");
        paramsMap.put("custIds", mCustomerIds);
        paramsMap.put("userId", selectedId);
        return paramsMap;
    }

    private String getSelectedId() {
        // String concatenation turns the Long id into text, e.g. 42 becomes "42".
        return selectedItem == null? null:"" + selectedItem.getId();
    }

    /**
     * 客户分配
     */
    private void allocateCustomer() {
        // Checked again before the progress dialog is shown, so an empty selection shows no
        // dialog.
        selectedId = getSelectedId();
        if (TextUtils.isEmpty(selectedId)) {
            return;
        }

        showDialog();
        Map<String, String> paramsMap = getAllocateParamsField();
        if (paramsMap == null) {
            return;
        }

        // Cancels a previous allocation still in flight, so only one response can set the result
        // and finish.
        if (highSeaCustomerResultRequestResult != null) {
            highSeaCustomerResultRequestResult.cancle();
            highSeaCustomerResultRequestResult = null;
        }
        highSeaCustomerResultRequestResult = HttpRequestProxy.getInstance().request(
                HighSeaCustomerResult.class, R.string.action_highSeas_setCustomerHead, paramsMap,
                new SubRequestCallback<HighSeaCustomerResult>() {
                    @Override
                    public void success(HighSeaCustomerResult highSeaCustomerResult) {
                        try {
                            String msg = highSeaCustomerResult.getResult();
                            // A non-empty server message is shown as-is.
                            if (!TextUtils.isEmpty(msg)) {
                                showToast(msg);
                            }
                            Intent intent = new Intent();
                            intent.putExtra("allocateUserId", selectedId);
                            ArrayList<String> failCusts = highSeaCustomerResult.getFailCusts();
                            // "failCusts" is added only when at least one customer failed, so its
                            // absence tells the caller that none failed.
                            if(failCusts != null && failCusts.size() > 0) {
                                intent.putStringArrayListExtra("failCusts", failCusts);
                            }
                            setResult(Activity.RESULT_OK, intent);
                            finish();
                        } catch (Exception e) {
                            logger.error("Exception: " + Utils.getStackTrace(e));
                            showToast(R.string.customer_delete_exception);
                        } finally {
                            // The dialog is dismissed on every success path, including after
                            // finish.
                            dismissDialog();
                        }
                    }

                    @Override
                    public void responseError(int errorCode, String errorContent) {
                        dismissDialog();
                    }

                    @Override
                    public void serverFailure(RetrofitError error) {
                        dismissDialog();
                    }
                }, true);
    }

    /**
     * Pending requests are cancelled on destroy so their callbacks do not touch views or finish()
     * after the screen is gone.
     */
    @Override
    protected void onDestroy() {
        if (highSeaCustomerResultRequestResult != null) {
            highSeaCustomerResultRequestResult.cancle();
            highSeaCustomerResultRequestResult = null;
        }
        if (employeesRequestResult != null) {
            employeesRequestResult.cancle();
            employeesRequestResult = null;
        }
        super.onDestroy();
    }

    /**
     * Single-choice toggle. If nothing is selected, the tapped row becomes selected. Tapping the
     * selected row clears the selection. Tapping another row moves the selection, e.g. with A
     * selected, tapping B unchecks A and checks B. The checked flag on each Employee is kept in
     * step with selectedItem.
     */
    public void handleClick(int position) {
        Employee item = mManagerUsers.get(position);
        if(selectedItem == null) {
            selectedItem = item;
            selectedItem.setChecked(true);
        } else if(item == selectedItem) {
            selectedItem.setChecked(false);
            selectedItem = null;
        } else {
            selectedItem.setChecked(false);
            selectedItem = item;
            selectedItem.setChecked(true);
        }
        // Redraws the rows so the selected row's background and lock icon update.
        showData();
    }

    /**
     * Row click listener that remembers the position it was bound to and forwards it to
     * handleClick.
     */
    class Child_CheckBox_Click implements View.OnClickListener {
        private int position;

        Child_CheckBox_Click(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            handleClick(position);
        }
    }

    /**
     * 选人listvew的adapter
     *
     */
    class MyAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Row count follows mManagerUsers directly, so the list stays in step after each
            // refill and showData.
            return mManagerUsers.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            // Standard view-holder reuse. Child views are looked up once per inflated row and
            // cached in its tag.
            if (convertView == null) {
                convertView = MainApplication.getInstance().getInflater().inflate(R.layout.select_organization_list_emps_item, null);
                holder = new ViewHolder();
                holder.ivIcon = (ImageView) convertView.findViewById(R.id.recevier_icon);
                holder.tvIcon = (TextView) convertView.findViewById(R.id.tv_recevier_icon);
                holder.tvName = (TextView) convertView.findViewById(R.id.recevier_name);
                holder.ivLock = (ImageView) convertView.findViewById(R.id.iv_lock);
                holder.chkChecked = (CheckBox) convertView.findViewById(R.id.recevier_check);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            Employee employee = mManagerUsers.get(position);


            if (employee != null) {
                Long empId = employee.getId();
                String displayName = employee.getDisplayName();
                if (StringUtils.hasLength(displayName)) {
                    // The avatar is set only when the employee has a non-empty display name.
                    UserIconUtil.getUserIcon(empId, displayName, holder.ivIcon, holder.tvIcon);
                }
                holder.tvName.setText(displayName);
                // Identity comparison against selectedItem decides the highlighted background and
                // the visible lock icon for the chosen row.
                if(selectedItem != null && (selectedItem == employee)) {
                    holder.ivLock.setVisibility(View.VISIBLE);
                    convertView.setBackgroundResource(R.color.common_list_selected);
                } else {
                    holder.ivLock.setVisibility(View.GONE);
                    convertView.setBackgroundResource(R.drawable.bg_list_active);
                }

                // The listener is replaced on every bind, because a recycled row would otherwise
                // keep its previous position.
                convertView.setOnClickListener(new Child_CheckBox_Click(position));
            }

            return convertView;
        }
    }

    /**
     * Caches a row's child views so getView can skip findViewById on recycled rows.
     */
    class ViewHolder {
        ImageView ivIcon;
        TextView tvIcon;
        TextView tvName;
        ImageView ivLock;
        CheckBox chkChecked;
    }
}
