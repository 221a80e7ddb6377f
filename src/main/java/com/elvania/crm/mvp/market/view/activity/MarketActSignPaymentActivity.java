/*
 * Lets the user enter a payment for one sign-up entry of a marketing activity and save it.
 * onCreate binds views, creates the presenter with the activity's subscription set, reads the
 * activity id, charge mode and list item from the intent, and asks the presenter to load a form
 * built from the item's payment values. The presenter returns the form through setData, and the
 * right-top save button sends its items back. After a save, showUIToast either offers an immediate
 * sign-in or closes with RESULT_OK, depending on the item's status.
 */
package com.elvania.crm.mvp.market.view.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.elvania.crm.activity.CommonActivity;
import com.elvania.crm.data.model.customer.saas.CustomItem;
import com.elvania.crm.data.model.customer.saas.CustomerBase;
import com.elvania.crm.mvp.market.bean.MarketActListInfo;
import com.elvania.crm.mvp.market.bean.MarketActStateEnum;
import com.elvania.crm.mvp.market.presenter.MarketSignPaymentPresenter;
import com.elvania.crm.mvp.market.view.IMarketActSignPaymentView;
import com.elvania.crm.util.UserInfoUtil;
import com.elvania.crm.util.Utils;
import com.elvania.crm.widget.customer.ConfirmDialog;
import com.elvania.crm.widget.customer.CustomDataView;
import com.elvania.crm.widget.empty.BasicEmptyView;
import com.elvania.saas.crm.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MarketActSignPaymentActivity extends CommonActivity implements
        IMarketActSignPaymentView {

    @BindView(R.id.market_sign_payment_view)
    CustomDataView mCustomDataView;
    private MarketSignPaymentPresenter mPresenter;
    @BindView(R.id.emptyView)
    BasicEmptyView mEmptyView;

    private static final int TYPE_EDIT = 2;

    private String mChargeMode;// 付款方式
    private String mAmount;// 金额
    /**
     * Activity id from the intent; sent with both the save and the sign-in action.
     */
    private String mMarketId;
    /**
     * Form items from the last setData; sent to the presenter on save.
     */
    private List<CustomItem> data;
    private Map<String, String> entity;

    /**
     * Entry from the activity list. loadData and showUIToast read it without a null check, so the
     * intent must carry it.
     */
    private MarketActListInfo.DataBean.MarketActInfo mItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ButterKnife.bind(this);
        mPresenter = new MarketSignPaymentPresenter(this);
        mPresenter.addCompositeSubscription(mCompositeSubscription);
        // Must run before loadData, which reads mItem and mChargeMode.
        handleIntent(getIntent());
        initView();
        UserInfoUtil.getUnit();
        loadData();
    }

    private void handleIntent(Intent intent) {
        if (intent != null) {
            mMarketId = intent.getStringExtra("intent_param_activity_id");
            mChargeMode = intent.getStringExtra("intent_param_charge_mode");
            mItem = (MarketActListInfo.DataBean.MarketActInfo) intent
                    .getSerializableExtra("intent_param_sign_list_item");
        }
    }

    private void initView() {
        getTopbarTitle().setText(R.string.market_customer_list_sign_pay);
        setTvLeft(0, R.mipmap.common_back);
        setTvRightNextText(R.string.common_save);
    }

    @Override
    protected void onTvLeftClick() {
        super.onTvLeftClick();
        finish();
    }

    @Override
    protected void onTvRightNextClick() {
        super.onTvRightNextClick();
        // Saving goes ahead only when isMustItemFill(true) returns true; otherwise nothing is
        // sent.
        if(mCustomDataView.isMustItemFill(true)){
            mPresenter.saveSignPayment(mMarketId,mItem,data);
        }
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.activity_market_act_sign_payment;
    }

    @Override
    public void loading() {
        mEmptyView.showLoading();
    }

    @Override
    public void loadNotData() {
        mEmptyView.showEmpty();
    }

    @Override
    public void loadError() {
        mEmptyView.showError();
    }

    @Override
    public void loadContent() {
        mEmptyView.showContent();
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public void setData(CustomerBase data) {
        // Keeps the form's items and entity so the later save can send the items.
        this.data = data.getItems();
        this.entity = data.getEntity();
        mCustomDataView.addFromItem(data.getItems(), data.getEntity(), this, TYPE_EDIT);
    }

    @Override
    public void loadData() {
        // The pay standard is turned into a string by adding "", so a value of 50 becomes "50". A
        // null paid amount or payment is sent as "" rather than null.
        mPresenter.loadData(mItem.getPayStandar() + "", mChargeMode, mItem.getPaidPeople(),
                mItem.getPaidAmount() != null ? mItem.getPaidAmount() : "",
                mItem.getPayment() != null ? mItem.getPayment() : "");
    }

    @Override
    public void showUIToast(String message) {
        // Holds just the current item, or nothing if mItem is null. It is final so the click
        // listener below can use it.
        final List<MarketActListInfo.DataBean.MarketActInfo> items = new ArrayList<>();
        if (mItem != null)
            items.add(mItem);
        final ConfirmDialog mConfirmDialog = new ConfirmDialog(this);
        mConfirmDialog.setMessageText("已经付费成功，是否立即签到？");
        mConfirmDialog.setShowConfirm(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mConfirmDialog.dismiss();
                // Closes the dialog and asks the presenter to act on this one item with the
                // activity id and the value 3.
                mPresenter.doAction(items, mMarketId, 3);
            }
        });
        mConfirmDialog.setmCancelClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mConfirmDialog.dismiss();
                // Declining still returns RESULT_OK, so the caller learns that the payment was
                // saved.
                setResult(RESULT_OK);
                finish();
            }
        });
        // ask to sign in right away unless already paid or signed in
        if (mItem.getStatus() != MarketActStateEnum.PAY_NOT_SIGN_IN.getKey()
                && mItem.getStatus() != MarketActStateEnum.SIGN_IN.getKey())
            mConfirmDialog.show();
        else {
            // When no dialog is needed, the message is shown as a toast and the screen closes with
            // RESULT_OK.
            Utils.showToast(message);
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void refreshUI() {
        // Closes the screen with RESULT_OK so the caller can reload its data.
        setResult(RESULT_OK);
        finish();
    }
}
