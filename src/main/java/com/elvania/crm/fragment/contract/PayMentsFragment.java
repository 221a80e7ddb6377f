/*
 * Shows a contract's payment stages in a pull-to-refresh list under a summary line of total versus
 * outstanding money. loadData fetches the contract's Payment, sorts its stages by stage number,
 * refills the shared list, attaches plan, actual and invoicing items to matching stages, then
 * recomputes the received sum from actual payments and redraws the summary. A reload follows a
 * pull-down, a successful add-stage request, or a remove/update broadcast carrying a PaymentItem.
 * With a ScrollTabHolder set, it adds a placeholder header and forwards scroll events tagged with
 * its tab position.
 */
package com.elvania.crm.fragment.contract;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.elvania.crm.activity.contract.EditPaymentsPeriodActivity;
import com.elvania.crm.adapter.contract.PaymentsAdapter;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.data.model.contract.BackSectionInfo;
import com.elvania.crm.data.model.contract.Payment;
import com.elvania.crm.data.model.contract.PaymentItem;
import com.elvania.crm.fragment.CommonFragment;
import com.elvania.crm.listener.pagescroll.IScrollList;
import com.elvania.crm.listener.pagescroll.ScrollTabHolder;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.DisplayUtil;
import com.elvania.crm.util.UserInfoUtil;
import com.elvania.crm.util.opportunity.OppoUtil;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshBase;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshListView;
import com.elvania.crm.widget.swipeLayout.SwipeLayoutAdapter;
import com.elvania.saas.crm.R;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.RetrofitError;

public class PayMentsFragment extends CommonFragment implements IScrollList, View.OnClickListener,
        AbsListView.OnScrollListener, PullToRefreshListView.OnHeaderScrollListener,
        SwipeLayoutAdapter.ItemClickListener, PullToRefreshBase.OnRefreshListener<ListView> {
    private PullToRefreshListView mListView;

    private LinearLayout mAddLayout;

    private TextView mAdd;

    // 合同总金额
    private double mTotalMoney;

    // 回款金额
    private double mPaymentMoney;

    /**
     * Unit text appended after amounts; initData replaces any argument value with
     * UserInfoUtil.unit.
     */
    private String mUnit;

    private TextView mMoney;

    /**
     * Summary row, inflated without a parent and added as a list header only when a holder exists.
     */
    private View mMoneyView;

    /**
     * Backing list shared with mAdapter; it is mutated in place, so the adapter must be notified
     * after each change.
     */
    private ArrayList<BackSectionInfo> mDatas;

    /**
     * When null, no header views are added and no scroll events are forwarded.
     */
    private ScrollTabHolder mHolder;

    private int fragmentPosition;

    /**
     * Held so a pending add-stage request can be cancelled before a new one starts.
     */
    private RequestResult<BackSectionInfo> mAddPaymentPeriodRequest;

    private String mContractId;

    private PaymentsAdapter mAdapter;

    /**
     * Held so a newer load cancels the older one and an old response cannot overwrite fresher
     * data.
     */
    private RequestResult<Payment> paymentRequest;

    /**
     * Last successful response; sortPayments reads its plan, payment and invoice lists.
     */
    public Payment payment;

    @Override
    protected void findView(View contentView) {
        super.findView(contentView);
        mListView = (PullToRefreshListView) contentView
                .findViewById(R.id.listview_contract_payment);
        mAddLayout = (LinearLayout) contentView.findViewById(R.id.ll_contract_payment_add);
        mAdd = (TextView) contentView.findViewById(R.id.tv_contract_payment_add);

        // Pull-down refresh only; there is no load-more paging.
        mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        // Inflated here so setPaymentMoneyText can fill mMoney before the row is attached as a
        // header.
        mMoneyView = LayoutInflater.from(getContext()).inflate(R.layout.text_layout, null);
        mMoney = (TextView) mMoneyView.findViewById(R.id.tv_text);

    }

    @Override
    protected void setListener() {
        super.setListener();
        mAddLayout.setOnClickListener(this);
        mListView.setOnScrollListener(this);
        mListView.setOnHeaderScrollListener(this);
        mListView.setOnRefreshListener(this);

    }

    @Override
    protected int getLayoutResID() {
        return R.layout.contract_payments;
    }

    /**
     * Puts no "unit" key, so the unit read in onActivityCreated is null until initData sets it.
     */
    public static PayMentsFragment newInstance(double money, double payments, String id) {
        Bundle args = new Bundle();
        args.putDouble("total", money);
        args.putDouble("payments", payments);
        args.putString("id", id);
        PayMentsFragment fragment = new PayMentsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Expects arguments from newInstance; with none, the next line throws
        // NullPointerException.
        Bundle bundle = getArguments();
        mTotalMoney = bundle.getDouble("total");
        mPaymentMoney = bundle.getDouble("payments");
        mUnit = bundle.getString("unit");
        mContractId = bundle.getString("id");
        // Order matters: initData creates the adapter that setListHeader notifies and that
        // loadData fills through mDatas.
        initData();
        setListHeader();
        loadData(true);
    }

    private void initData() {
        mUnit = UserInfoUtil.unit;
        setPaymentMoneyText();
        mDatas = new ArrayList<>();
        mAdapter = new PaymentsAdapter(getContext(), mDatas, this);
        mListView.setAdapter(mAdapter);
    }

    private void setPaymentMoneyText() {
        SpannableString spannableString;
        // Groups thousands and keeps at most two decimals, e.g. 1234567.891 becomes
        // "1,234,567.89".
        String total = OppoUtil.numberFormat(new BigDecimal(mTotalMoney), "###,###.##");
        // Received money equal to or above the total, including overpayment, shows the green
        // completed text. Otherwise the outstanding amount is shown in red, e.g. total 10000 and
        // received 2500 give "7,500".
        if (mTotalMoney - mPaymentMoney <= 0) {
            String money = "共 " + total + " " + mUnit + " / " + "已完成回款";
            spannableString = new SpannableString(money);
            spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#47ce44")),
                    ("共 " + total + mUnit + " / ").length(), spannableString.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        } else {
            String payment = OppoUtil.numberFormat(new BigDecimal(mTotalMoney - mPaymentMoney),
                    "###,###.##");
            String money = "共 " + total + " " + mUnit + " / " + "未回款 " + payment + " " + mUnit;
            spannableString = new SpannableString(money);
            // Highlight only the outstanding amount, not the trailing unit
            spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#ff5353")),
                    ("共 " + total + " " + mUnit + " / " + "未回款 ").length(),
                    spannableString.length() - mUnit.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        mMoney.setText(spannableString);
    }

    @Override
    public void adjustScroll(int scrollHeight) {
        // Only a height of 0 moves the list; it selects position 0, the first header row, posted
        // 10 ms later.
        if (scrollHeight == 0) {
            mListView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mListView.getRefreshableView().setSelection(0);
                }
            }, 10);
        }
    }

    @Override
    public void setFragmentPosition(int position) {
        fragmentPosition = position;
    }

    @Override
    public int getFragmentPosition() {
        return fragmentPosition;
    }

    @Override
    public void setScrollTabHolder(ScrollTabHolder scrollTabHolder) {
        mHolder = scrollTabHolder;
    }

    @Override
    public void setListHeader() {
        if (mHolder != null) {
            // A blank 200 dp header comes first, then the summary row, so data rows follow both
            // headers.
            View placeHolderView = new LinearLayout(getActivity());
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT, DisplayUtil.dip2px(200));
            placeHolderView.setLayoutParams(params);
            mListView.getRefreshableView().addHeaderView(placeHolderView);
            mListView.getRefreshableView().addHeaderView(mMoneyView);
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public int getFirstVisiblePosition() {
        return mListView.getRefreshableView().getFirstVisiblePosition();
    }

    @Override
    protected List<String> getActions() {
        List<String> actions = new ArrayList<String>();
        // onBroadcastReceive reloads for either action, but only when the broadcast bundle holds a
        // PaymentItem under "data".
        actions.add("com.action.contract.payment.remove");
        actions.add("com.action.contract.payment.update");
        return actions;
    }

    @Override
    protected void onBroadcastReceive(String action, Bundle data) {
        if (data != null) {
            PaymentItem item = data.getParcelable("data");
            if (item != null) {
                loadData(true);
            }
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_contract_payment_add:
                addPaymentPeriod();
                break;
            default:
                break;
        }
    }

    private void addPaymentPeriod() {
        // employeeId is inherited; without the Contract/payment privilege only a toast is shown
        // and no request is sent.
        if (!DataUtils.isPrivileged("Contract", "payment", employeeId)) {
            showToast(getString(R.string.contract_no_payment_permission));
        } else {
            if (mAddPaymentPeriodRequest != null) {
                mAddPaymentPeriodRequest.cancle();
                mAddPaymentPeriodRequest = null;
            }
            showDialog();
            HashMap<String, Object> paramsMap = new HashMap<String, Object>();
            // Only the contract id is sent; the returned stage is ignored and the list is reloaded
            // to pick it up.
            paramsMap.put("contractId", mContractId);
            mAddPaymentPeriodRequest = HttpRequestProxy
                    .getInstance().request(BackSectionInfo.class,
                            R.string.action_contract_save_payment_stage, paramsMap,
                            new SubRequestCallback<BackSectionInfo>() {

                                @Override
                                public void success(BackSectionInfo customerBase) {
                                    dismissDialog();
                                    loadData(true);

                                }

                                @Override
                                public void responseError(int resultCode, String errorMessage) {
                                    // This callback only closes the dialog on failure and leaves
                                    // the list as it was.
                                    dismissDialog();

                                }

                                @Override
                                public void serverFailure(RetrofitError error) {
                                    dismissDialog();

                                }
                            }, true);

        }

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
            int totalItemCount) {
        // The position tells the holder which tab scrolled.
        if (mHolder != null) {
            mHolder.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount,
                    getFragmentPosition());
        }

    }

    @Override
    public void onHeaderScroll(boolean isRefreashing, boolean isTop, int value) {
        // Header drags are forwarded only while the list is at its top.
        if (mHolder != null && isTop) {
            mHolder.onHeaderScroll(isRefreashing, value, getFragmentPosition());
        }
    }

    @Override
    public void onItemClick(View contentView, Object data, int position) {
        Intent intent = new Intent(getContext(), EditPaymentsPeriodActivity.class);
        // Position indexes mDatas directly, and the whole stage is passed as the "payments" extra.
        intent.putExtra("payments", mDatas.get(position));
        startActivity(intent);

    }

    @Override
    public void onItemLongClick(View contentView, Object data, int position) {

    }

    private void loadData(final boolean isRefreash) {
        if (paymentRequest != null) {
            paymentRequest.cancle();
            paymentRequest = null;
        }
        Map<String, String> paramsMap = new HashMap<>();
        paramsMap.put("id", mContractId);
        paymentRequest = HttpRequestProxy.getInstance().request(
                new TypeToken<Result<Payment>>() {
                }.getType(), R.string.action_contract_paymentlist, paramsMap,
                new SubRequestCallback<Payment>() {

                    @Override
                    public void success(Payment result) {
                        // Refresh ends before the null check, so a null result stops the spinner
                        // but keeps the old list and summary.
                        mListView.onRefreshComplete(true);
                        payment = result;
                        if (result != null) {
                            List<BackSectionInfo> stages = result.getStages();
                            // Ascending stage number, e.g. stages 3, 1, 2 become 1, 2, 3.
                            Collections.sort(stages, new Comparator<BackSectionInfo>() {
                                @Override
                                public int compare(BackSectionInfo lhs, BackSectionInfo rhs) {
                                    return lhs.getStages() - rhs.getStages();
                                }
                            });
                            // A refresh replaces the stages when the response arrives, and the
                            // adapter is told at once, so the list keeps its place until then.
                            if (isRefreash) {
                                mDatas.clear();
                            }
                            mDatas.addAll(stages);
                            mAdapter.notifyDataSetChanged();
                            // Must follow the addAll, because items are matched against the stages
                            // now in mDatas.
                            sortPayments();
                            // Received money is recomputed from actual payments, replacing the
                            // value passed in the arguments.
                            getPayments(result.getPayments());

                        }

                    }

                    @Override
                    public void responseError(int resultCode, String errorMessage) {
                        // Error view replaces the list content; data already in mDatas is not
                        // cleared.
                        mListView.onRefreshComplete(false);
                        if (mListView != null) {
                            mListView.showError(null);
                        }
                    }

                    @Override
                    public void serverFailure(RetrofitError error) {
                        mListView.onRefreshComplete(false);
                        if (mListView != null) {
                            mListView.showError(null);
                        }
                    }
                }, true);
    }

    private void getPayments(List<PaymentItem> items) {
        // Resets before summing, so a null list gives 0 and the whole total shows as outstanding;
        // amounts 1000 and 2500 give 3500.
        mPaymentMoney = 0;
        for (int i = 0; items != null && i < items.size(); i++) {
            mPaymentMoney = mPaymentMoney + items.get(i).getAmount();
        }
        setPaymentMoneyText();
    }

    private void sortPayments() {
        sortPayment(payment.getPaymentPlan(), PaymentItem.PLAN);
        sortPayment(payment.getPayments(), PaymentItem.ACTUAL);
        sortPayment(payment.getPaymentInvoice(), PaymentItem.INVOICING);
    }

    // Attaches each payment item to the stage with the same stage number and adds up its amount
    private void sortPayment(List<PaymentItem> list, int paymentType) {
        // Null or empty lists leave every stage unchanged.
        if (list == null || list.size() == 0) {
            return;
        }
        for (int i = 0; i < list.size(); i++) {
            PaymentItem item = list.get(i);
            for (int j = 0; j < mDatas.size(); j++) {
                BackSectionInfo sectionInfo = mDatas.get(j);
                // Items whose stage number matches no stage in mDatas are not attached or summed
                // anywhere.
                if (sectionInfo.getStages() != (item.getStages())) {
                    continue;
                }
                // Tags each item with its list's type, so the adapter can tell plan, actual and
                // invoicing items apart in one list.
                item.setPaymentType(paymentType);
                if (sectionInfo.getPaymentList() == null) {
                    sectionInfo.setPaymentList(new ArrayList<PaymentItem>());
                }
                sectionInfo.getPaymentList().add(item);
                // Each type adds to its own running sum on the stage, e.g. two plan items of 500
                // and 300 give a plan total of 800.
                if (paymentType == PaymentItem.PLAN) {
                    sectionInfo.setPlanMoney(sectionInfo.getPlanMoney() + item.getAmount());
                } else if (paymentType == PaymentItem.ACTUAL) {
                    sectionInfo.setActualMoney(sectionInfo.getActualMoney() + item.getAmount());
                } else {
                    sectionInfo.setInvoicingMoney(sectionInfo.getInvoicingMoney() + item.getAmount());
                }
                // An item joins only the first stage with its number, even if several stages share
                // it.
                break;
            }
        }
    }

    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        // A pull always reloads in full, replacing every stage.
        loadData(true);

    }
}
