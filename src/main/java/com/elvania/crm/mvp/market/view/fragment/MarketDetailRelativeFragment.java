/*
 * Lists the related records of one market activity as clickable rows, each opening another screen
 * with the activity's id and state from the host. Arguments read in onCreateView decide whether
 * the sign-up row appears and which charge details it forwards. setNeedApply can change that
 * choice later. The trail, customer, sign-up, opportunity and contract rows check a MarketActivity
 * privilege, plus the host's getDeletePermissions list, before navigating. The statistic, task,
 * day, document and member rows open without a check.
 */
package com.elvania.crm.mvp.market.view.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.elvania.crm.activity.Count.CountListActivity;
import com.elvania.crm.activity.calendar.CalendarActivity;
import com.elvania.crm.activity.contract.ContractListActivity;
import com.elvania.crm.activity.customer.CustomerListActivity;
import com.elvania.crm.activity.customer.PaticipantActivity;
import com.elvania.crm.activity.customer.RelatedInfoActivity;
import com.elvania.crm.activity.opportunity.OppoListActivity;
import com.elvania.crm.data.constant.Common;
import com.elvania.crm.mvp.market.view.activity.MarketActSignUpActivity;
import com.elvania.crm.mvp.market.view.activity.NewTrailActivity;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.Utils;
import com.elvania.saas.crm.R;

public class MarketDetailRelativeFragment extends MarketDetailBaseFragment implements View.OnClickListener {

    public static final String TAG = "MarketDetailRelativeFragment.tag";

    @BindView(R.id.market_act_detail_relative_task_layout)
    RelativeLayout mTaskLayout;

    @BindView(R.id.market_act_detail_relative_day_layout)
    RelativeLayout mDayLayout;

    @BindView(R.id.market_act_detail_relative_document_layout)
    RelativeLayout mDocumentLayout;

    @BindView(R.id.market_act_detail_trail_layout)
    RelativeLayout mTrailLayout;

    @BindView(R.id.market_act_detail_customer_layout)
    RelativeLayout mCustomerLayout;

    @BindView(R.id.market_act_detail_oppo_layout)
    RelativeLayout mOppoLayout;

    @BindView(R.id.market_act_detail_contract_layout)
    RelativeLayout mContractLayout;

    @BindView(R.id.market_act_detail_statistic_layout)
    RelativeLayout mStatisticLayout;

    @BindView(R.id.market_act_detail_member_layout)
    RelativeLayout mMemberLayout;
    @BindView(R.id.market_act_detail_sign_layout)
    RelativeLayout mSignLayout;

    /**
     * Sign-up and charge details from the arguments, forwarded unchanged to the sign-up screen.
     */
    private String mMarketId;
    private String mAmount;
    private String mChargeMode;
    /**
     * Both flags stay false when no arguments were set.
     */
    private boolean mNeedApply = false;
    private boolean mNeedCharge = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = LayoutInflater.from(inflater.getContext()).inflate(R.layout.market_act_detail_relative_layout, null);
        ButterKnife.bind(this, view);
        // Arguments must be read before initView, which uses mNeedApply to decide on the sign-up
        // row.
        handleIntent();
        initView();
        return view;
    }

    private void handleIntent() {
        Bundle bundle = getArguments();
        // Missing keys give false for the flags and null for the strings.
        if (bundle != null) {
            mNeedApply = bundle.getBoolean("needApply");
            mNeedCharge = bundle.getBoolean("needCharge");
            mMarketId = bundle.getString("intent_param_activity_id");
            mAmount = bundle.getString("intent_param_charge_amount");
            mChargeMode = bundle.getString("intent_param_charge_mode");
        }
    }

    private void initView() {
        mTaskLayout.setOnClickListener(this);
        mDayLayout.setOnClickListener(this);
        mDocumentLayout.setOnClickListener(this);
        mTrailLayout.setOnClickListener(this);
        mCustomerLayout.setOnClickListener(this);
        mOppoLayout.setOnClickListener(this);
        mContractLayout.setOnClickListener(this);
        mStatisticLayout.setOnClickListener(this);
        mMemberLayout.setOnClickListener(this);
        // The sign-up row becomes visible and clickable only when sign-up is needed; otherwise its
        // visibility stays as the layout defines it.
        if (mNeedApply) {
            mSignLayout.setVisibility(View.VISIBLE);
            mSignLayout.setOnClickListener(this);
        }
    }

    /**
     * Toggles the sign-up row after creation. It must only be called once onCreateView has bound
     * mSignLayout. Hiding uses GONE, so the row cannot be clicked even though its listener stays
     * set.
     */
    public void setNeedApply(boolean needApply, boolean needChargeCode) {
        mNeedApply = needApply;
        mNeedCharge = needChargeCode;
        if (mNeedApply) {
            mSignLayout.setVisibility(View.VISIBLE);
            mSignLayout.setOnClickListener(this);
        } else {
            mSignLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean canScrollVertically(int direction) {
        return false;
    }

    @Override
    public void onFlingOver(int y, long duration) {

    }

    public static MarketDetailRelativeFragment newInstance() {
        return new MarketDetailRelativeFragment();
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.market_act_detail_statistic_layout:
                // Statistics open without any privilege check.
                startActivity(new Intent(getActivity(), CountListActivity.class)
                        .putExtra("isFromMarket", true)
                        .putExtra("activityId", mActivity.getMarketId())
                        .putExtra("mNeedApply", mNeedApply)
                );
                break;
            case R.id.market_act_detail_trail_layout:
                // Allowed only with the queryLeads privilege and when the host's
                // getDeletePermissions list does not contain it; a null list counts as absent.
                // Otherwise a toast is shown and nothing opens.
                if (DataUtils.isPrivileged("MarketActivity", "queryLeads", DataUtils.getUserId()) && !(mActivity.getDeletePermissions() != null && mActivity.getDeletePermissions().contains("queryLeads"))) {
                    // Launched through the host activity with request code 10, so the host's
                    // onActivityResult receives the result; the id is turned into a string by
                    // concatenation.
                    getActivity().startActivityForResult(new Intent(getActivity(), NewTrailActivity.class)
                            .putExtra("marketActId", "" + mActivity.getMarketActId())
                            .putExtra("outTime", mActivity.isOutTime())
                            .putExtra("isTermination", mActivity.isTermanition())
                            .putExtra("actState", mActivity.getState())
                            .putExtra("marketDetailData",mActivity.getCurrentActInfo()), 10);
                } else {
                    Utils.showToast("没有查看权限");
                    return;
                }

                break;
            case R.id.market_act_detail_customer_layout:
                if (DataUtils.isPrivileged("MarketActivity", "queryCustomer", DataUtils.getUserId()) && !(mActivity.getDeletePermissions() != null && mActivity.getDeletePermissions().contains("queryCustomer"))) {
                    // The customer list is opened with the market id as a Long and list type 0,
                    // together with the activity's data, timing and termination flags.
                    Intent customerIntent = new Intent(getActivity(), CustomerListActivity.class);
                    customerIntent.putExtra("is_from_market", true);
                    customerIntent.putExtra("marketId", Long.valueOf(mActivity.getMarketActId()));
                    customerIntent.putExtra("marketData", mActivity.getCurrentActInfo());
                    customerIntent.putExtra("outTime", mActivity.isOutTime());
                    customerIntent.putExtra("mType", 0);
                    customerIntent.putExtra("actState", mActivity.getState());
                    customerIntent.putExtra("isTermination", mActivity.isTermanition());
                    startActivity(customerIntent);
                } else {
                    Utils.showToast("没有查看权限");
                    return;
                }

                break;
            case R.id.market_act_detail_sign_layout:
                if (DataUtils.isPrivileged("MarketActivity", "entryList", DataUtils.getUserId()) && !(mActivity.getDeletePermissions() != null && mActivity.getDeletePermissions().contains("entryList"))) {
                    // The charge details come from this fragment's arguments, not from the host
                    // activity.
                    startActivity(new Intent(getActivity(), MarketActSignUpActivity.class)
                            .putExtra("intent_param_activity_id", mMarketId)
                            .putExtra("intent_param_charge_amount", mAmount)
                            .putExtra("intent_param_charge_mode", mChargeMode)
                            .putExtra("intent_param_need_pay", mNeedCharge)
                    );
                } else {
                    Utils.showToast("没有查看权限");
                    return;
                }

                break;
            case R.id.market_act_detail_oppo_layout:
                if (DataUtils.isPrivileged("MarketActivity", "queryOpportunity", DataUtils.getUserId()) && !(mActivity.getDeletePermissions() != null && mActivity.getDeletePermissions().contains("queryOpportunity"))) {
                    // Same check pattern with queryOpportunity; the opportunity list gets only the
                    // market id and type 0.
                    Intent intentOppo = new Intent(getActivity(), OppoListActivity.class);
                    intentOppo.putExtra("is_from_market", true);
                    intentOppo.putExtra("mType", 0);
                    intentOppo.putExtra("marketId", Long.valueOf(mActivity.getMarketActId()));
                    startActivity(intentOppo);
                } else {
                    Utils.showToast("没有查看权限");
                    return;
                }

                break;
            case R.id.market_act_detail_contract_layout:
                // This check uses the queryContact key before opening the contract list.
                if (DataUtils.isPrivileged("MarketActivity", "queryContact", DataUtils.getUserId()) && !(mActivity.getDeletePermissions() != null && mActivity.getDeletePermissions().contains("queryContact"))) {
                    Intent intentCont = new Intent(getActivity(), ContractListActivity.class);
                    intentCont.putExtra("is_from_market", true);
                    intentCont.putExtra("marketId", Long.valueOf(mActivity.getMarketActId()));
                    startActivity(intentCont);
                } else {
                    Utils.showToast("没有查看权限");
                    return;
                }

                break;
            case R.id.market_act_detail_relative_task_layout:
                // Task and document rows both open RelatedInfoActivity and differ by type, 11 here
                // and 13 for documents. Only the task row also passes the item name and marketId.
                Intent intent = new Intent(getActivity(), RelatedInfoActivity.class);
                intent.putExtra("module", Common.Module.MARKET_ACT.getName());
                intent.putExtra("itemId", "" + mActivity.getMarketActId());
                intent.putExtra("itemName", mActivity.getCurrentActInfo().getName());
                intent.putExtra("name", "活动任务");
                intent.putExtra("type", 11);
                intent.putExtra("marketId", ""+mActivity.getMarketActId());
                startActivity(intent);
                break;

            case R.id.market_act_detail_relative_day_layout:
                // The calendar is opened with no extras.
                Intent activeDay = new Intent(mActivity, CalendarActivity.class);
                startActivity(activeDay);
                break;

            case R.id.market_act_detail_relative_document_layout:
                startActivity(new Intent(mActivity, RelatedInfoActivity.class)
                        .putExtra("itemId", "" + mActivity.getMarketActId())
                        .putExtra("module", Common.Module.MARKET_ACT.getName())
                        .putExtra("name", "活动文档")
                        .putExtra("type", 13));
                break;

            case R.id.market_act_detail_member_layout:
                // Launched through the host activity with request code 2. It passes the module
                // constant itself rather than its getName() string, unlike the task and document
                // rows.
                getActivity().startActivityForResult(new Intent(getActivity(), PaticipantActivity.class)
                        .putExtra("id", "" + mActivity.getMarketActId())
                        .putExtra("module", Common.Module.MARKET_ACT)
                        .putExtra("isOwnerOrOwnerLeader", mActivity.isOwnerOrOwnerLeader())
                        .putExtra("isMiddleOrMiddleLeader", mActivity.isMiddleOrMiddleLeader()), 2);
                break;
        }
    }

}
