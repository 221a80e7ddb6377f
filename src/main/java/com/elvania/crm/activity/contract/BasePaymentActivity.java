/*
 * Base form screen for creating or editing one payment plan of a contract. Subclasses supply the
 * title, the form fields (setItems), the save action id and the payment type. onCreate reads the
 * extras contractId, id, period, isEdit and data, then refreshData lets setItems fill
 * mPayMentItems through addItem and passes them to mDataView. The save button runs upLoad: if the
 * required fields are filled, it sends every non-empty field value plus fixed keys. On success it
 * broadcasts the returned item with the action "com.action.contract.payment.update" and finishes.
 * setValues builds the option list that items created afterwards receive.
 */
package com.elvania.crm.activity.contract;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ScrollView;
import android.widget.TextView;

import com.elvania.crm.activity.CommonActivity;
import com.elvania.crm.data.model.contract.EditPayMentItem;
import com.elvania.crm.data.model.contract.PaymentItem;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.widget.contract.PayMentView;
import com.elvania.crm.widget.empty.BasicEmptyView;
import com.elvania.saas.crm.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.RetrofitError;

/**
 * 新建回款计划基类Activity
 * 
 */
public abstract class BasePaymentActivity extends CommonActivity {
    public BasicEmptyView mEmptyView;
    private String id;
    private String mContractId;
    private int mPeriod;
    public TextView mTvPeriod;
    public PayMentView mDataView;
    public ScrollView mScrollView;
    public boolean mIsEdit = false;
    private int mType;

    public List<EditPayMentItem> mPayMentItems;
    private ArrayList<Map<String, Object>> mValues;
    private RequestResult<PaymentItem> mAddPaymentPlanResult;

    public PaymentItem mPaymentItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The list must exist before initData, because refreshData calls setItems, which appends
        // to it.
        mPayMentItems = new ArrayList<EditPayMentItem>();
        initTitle();
        // initData writes to mTvPeriod, so it depends on findView having already run.
        initData();
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.activity_add_payment_plan;
    }

    @Override
    protected void findView() {
        super.findView();
        mTvPeriod = (TextView) findViewById(R.id.tv_add_plan_period);
        mEmptyView = (BasicEmptyView) findViewById(R.id.emptyview_add_plan);
        mScrollView = (ScrollView) findViewById(R.id.scrollView_add_plan);
        mDataView = (PayMentView) findViewById(R.id.dataview_add_plan_detail);
    }

    @Override
    protected void setListener() {
        super.setListener();
    }

    private void initTitle() {
        getTopbarTitle().setText(getTopTitle());
        setTvLeft(0, R.mipmap.common_back);
        setTvRightNext(R.string.save, 0);
    }

    private void initData() {
        // 从Intent中读取传入的数据
        Intent intent = getIntent();
        mContractId = intent.getStringExtra("contractId");
        id = intent.getStringExtra("id");
        mPeriod = intent.getIntExtra("period", 0);
        // With no "period" extra, mPeriod is 0 and the screen shows "0".
        mTvPeriod.setText(mPeriod + "");
        mIsEdit = intent.getBooleanExtra("isEdit", false);
        // Read before refreshData, so subclasses can use mPaymentItem inside setItems.
        mPaymentItem = intent.getParcelableExtra("data");
        // The mode passed to every mDataView call is 2 when editing and 1 when creating.
        mType = mIsEdit ? 2 : 1;
        // 加载展示的数据
        refreshData();
    }

    public abstract int getTopTitle();

    public abstract void setItems();

    /**
     * 刷新当前数据, 由setItems()填充mPayMentItems
     */
    public void refreshData() {
        setItems();
        // Gets the whole list built by setItems; mEmptyView then switches to the form content.
        mDataView.addFromItem(mPayMentItems, this, mType);
        mEmptyView.showContent();
    }

    /**
     * 在指定index处添加一条带值的item
     */
    public void addOneItem(String lable, String ftype, boolean isMust, boolean isEditable, String mappingName, String value, int index) {
        // Unlike addItem, this goes straight into mDataView at the given index and is not appended
        // to mPayMentItems. It passes whatever list mValues refers to now, which is null until
        // setValues is first called.
        EditPayMentItem item = new EditPayMentItem(lable, ftype, isMust, isEditable, mValues, mappingName, value);
        mDataView.addOneItem(item, this, mType, index);
    }

    public void addOneItem(String lable, String ftype, boolean isMust, boolean isEditable, String mappingName, int index) {
        EditPayMentItem item = new EditPayMentItem(lable, ftype, isMust, isEditable, mValues, mappingName);
        mDataView.addOneItem(item, this, mType, index);
    }

    /**
     * 保存or编辑时actionId
     */
    public abstract int setSaveAction();

    /**
     * 保存or编辑时传入的回款类型
     */
    public abstract int setPaymentType();

    @Override
    protected void onTvLeftClick() {
        finish();
    }

    @Override
    protected void onTvRightNextClick() {
        super.onTvRightNextClick();
        upLoad();
    }

    /**
     * 网络请求的参数Map
     */
    public Map<String, Object> getLoadDataParams() {
        Map<String, Object> paramsMap = new HashMap<String, Object>();
        // Builds the request from the item values. For example, an item with value "100" is sent
        // under its mapping name, while an item with value "" is left out.
        for (int i = 0; i < mPayMentItems.size(); i++) {
            EditPayMentItem item = mPayMentItems.get(i);
            // 去除掉value为空的key-value
            if (!TextUtils.isEmpty(item.getValue())) {
                paramsMap.put(item.getMappingName(), item.getValue());
            }
        }
        // These fixed keys are put after the item values, so they replace any item whose mapping
        // name is the same, for example "contractId".
        paramsMap.put("CONSTANT_OWNERID", employeeId + "");
        paramsMap.put("stages", mPeriod);
        // "id" is sent only when editing, which identifies the existing plan to update.
        if (mIsEdit) {
            paramsMap.put("id", id);
        }
        paramsMap.put("contractId", mContractId);
        return paramsMap;
    }

    private void upLoad() {
        // When a required field is empty, nothing is sent from here.
        if (mDataView.isMustItemFill(mIsEdit)) {
            if (null != mAddPaymentPlanResult) {
                mAddPaymentPlanResult.cancle();
                mAddPaymentPlanResult = null;
            }
            // The dialog opened here is dismissed in each of the three callbacks below.
            showDialog();
            int action = setSaveAction();
            mAddPaymentPlanResult = HttpRequestProxy.getInstance().request(PaymentItem.class, action, getLoadDataParams(), new SubRequestCallback<PaymentItem>() {
                @Override
                public void success(PaymentItem u) {
                    dismissDialog();
                    showToast(mIsEdit ? "更新成功" : "保存成功");
                    Intent intent = new Intent();
                    // Tags the returned item with the subclass's payment type before it is
                    // broadcast, so receivers of the update action get that type.
                    u.setPaymentType(setPaymentType());
                    intent.putExtra("data", u);
                    intent.setAction("com.action.contract.payment.update");
                    sendBroadcast(intent);

                    finish();
                }

                @Override
                public void responseError(int resultCode, String errorMessage) {
                    dismissDialog();
                    showToast(mIsEdit ? "更新失败" : "保存失败");
                }

                @Override
                public void serverFailure(RetrofitError error) {
                    dismissDialog();
                    showToast(mIsEdit ? "更新失败" : "保存失败");
                }
            }, true);
        }
    }

    public void isEdit(boolean isEdit) {
        // Changes only mIsEdit; mType, set once in initData, keeps its value.
        this.mIsEdit = isEdit;
    }

    /**
     * 添加一条不带值的item
     */
    public void addItem(String lable, String ftype, boolean isMust, boolean isEditable, String mappingName) {
        EditPayMentItem item = new EditPayMentItem(lable, ftype, isMust, isEditable, mValues, mappingName);
        mPayMentItems.add(item);
    }

    /**
     * 添加一条带值的item
     */
    public void addItem(String lable, String ftype, boolean isMust, boolean isEditable, String mappingName, String value) {
        EditPayMentItem item = new EditPayMentItem(lable, ftype, isMust, isEditable, mValues, mappingName, value);
        mPayMentItems.add(item);
    }

    /**
     * @param isNewValues 是否清空原来的值, true-清空后加值, false-追加
     */
    public ArrayList<Map<String, Object>> setValues(Object idValue, Object lableValue, boolean isNewValues) {
        // The list is created when it does not exist yet or when the caller asks for a fresh one.
        // For example, setValues(1,"A",true) followed by setValues(2,"B",false) gives
        // [{id:1,label:A},{id:2,label:B}], and another call with true starts over with one entry.
        if (mValues == null) {
            mValues = new ArrayList<Map<String, Object>>();
        }
        if (isNewValues) {
            mValues = new ArrayList<Map<String, Object>>();
        }
        Map<String, Object> value = new HashMap<String, Object>();
        value.put("id", idValue);
        value.put("label", lableValue);
        mValues.add(value);
        return mValues;
    }
}
