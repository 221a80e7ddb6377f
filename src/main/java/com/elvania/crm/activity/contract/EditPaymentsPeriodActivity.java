/*
 * Edits the payment entries of one contract stage, using the BackSectionInfo passed as "payments",
 * which supplies the stage number, its payment list and the contract id. initTitle reads that
 * object and must run before initData, which gives its list to the adapter. The top-right button
 * opens a popup of three entry kinds (plan, actual payment, invoicing), each launching its add
 * screen for this contract and stage. Tapping a row opens the matching screen in edit mode. Those
 * screens' changes come back as the broadcasts named in getActions, and onBroadcastReceive then
 * replaces or removes the entry in mPaymentList and redraws.
 */
package com.elvania.crm.activity.contract;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.elvania.crm.activity.CommonActivity;
import com.elvania.crm.adapter.contract.EditPaymentsPeriodAdapter;
import com.elvania.crm.data.model.PopModel;
import com.elvania.crm.data.model.contract.BackSectionInfo;
import com.elvania.crm.data.model.contract.PaymentItem;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.NumberUtils;
import com.elvania.crm.util.ToastUtil;
import com.elvania.crm.widget.empty.BaseEmptyView;
import com.elvania.crm.widget.popupwindow.NormalListPopupWindow;
import com.elvania.crm.widget.popupwindow.PopupWindowFactory;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshBase;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshListView;
import com.elvania.crm.widget.swipeLayout.SwipeLayoutAdapter;
import com.elvania.saas.crm.R;

import java.util.ArrayList;
import java.util.List;

public class EditPaymentsPeriodActivity extends CommonActivity implements
        SwipeLayoutAdapter.ItemClickListener, PullToRefreshBase.OnRefreshListener2<ListView> {
    private EditPaymentsPeriodAdapter mAdapter;
    private PullToRefreshListView mListView;
    private NormalListPopupWindow mPopupWindow;
    /**
     * The list from the intent, handed to the adapter; broadcast updates change this list and then
     * notify the adapter.
     */
    private List<PaymentItem> mPaymentList;
    private BackSectionInfo mSectionInfo;

    private String mContractId;
    /**
     * Stage number, sent as "period" to the add screens opened from the popup.
     */
    private int mStages;
    /**
     * Extra key sent as true when a row is opened for editing.
     */
    public static String ISEDIT = "isEdit";
    /**
     * These three codes serve both as PopModel types and as indexes into payments_popmenu_list, so
     * the array's first three titles must follow this order.
     */
    private final int PLAN = 0;
    private final int ACTUAL = 1;
    private final int INVOICING = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initTitle();
        initData();
    }

    private void initTitle() {
        mSectionInfo = getIntent().getParcelableExtra("payments");
        mStages = mSectionInfo.getStages();
        // The title shows the stage number after NumberUtils.Num2Cn has converted it.
        getTopbarTitle().setText(String.format(getString(R.string.contract_payments_period),
                NumberUtils.Num2Cn(mSectionInfo.getStages())));
        setTvLeft(0, R.mipmap.common_back);
        setTvRightNext(0, R.mipmap.common_add);
    }

    private void initData() {
        mPaymentList = mSectionInfo.getPaymentList();
        mAdapter = new EditPaymentsPeriodAdapter(this, mPaymentList, this, employeeId);
        mListView.setAdapter(mAdapter);

        // Kept as a String because the add screens receive "contractId" as a string extra.
        mContractId = "" + mSectionInfo.getContractid();
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.activity_edit_payments_period;
    }

    @Override
    protected void findView() {
        super.findView();
        mListView = (PullToRefreshListView) findViewById(R.id.lv_edit_payments_period);
        mListView.setDefaultEmptyView();
    }

    @Override
    protected void setListener() {
        super.setListener();
        // Pulling is turned off; the list shows only the stage's entries from the intent and
        // broadcast changes.
        mListView.setMode(PullToRefreshBase.Mode.DISABLED);
        mListView.setOnRefreshListener(this);

        mListView.getEmptyView().setEmptyViewListener(new BaseEmptyView.EmptyViewListener() {

            @Override
            public void onErrorViewClick(BaseEmptyView emptyView) {
                loadData(true);
            }
        });
    }

    @Override
    protected void onTvLeftClick() {
        finish();
    }

    @Override
    protected void onTvRightNextClick() {
        // A new popup is built on each click, anchored to the common top bar.
        mPopupWindow =
                PopupWindowFactory.createNormalListPopupWindow(this, getCommonBar(),
                        loadPopData());
        mPopupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Permission is checked when an entry is picked, not when the menu opens; a
                // refused pick returns before dismiss, so the popup stays open.
                if (!DataUtils.isPrivileged("Contract", "payment", employeeId)) {
                    showToast(getString(R.string.contract_no_payment_permission));
                    return;
                }
                // The picked row's PopModel is read from its view tag under R.id.ll_common_pop; a
                // row without one is ignored and leaves the popup open.
                PopModel model = (PopModel) view.getTag(R.id.ll_common_pop);
                if (model != null) {
                    switch (model.getType()) {
                        case PLAN:
                            // Only one plan entry is allowed per stage, so a second one shows a
                            // toast instead of opening the screen.
                            if (canAddPaymentPlan()) {
                                Intent planIntent = new Intent(EditPaymentsPeriodActivity.this, AddPaymentPlanActivity.class);
                                planIntent.putExtra("contractId", mContractId);
                                planIntent.putExtra("period", mStages);
                                startActivity(planIntent);
                            } else {
                                showToast(getString(R.string.contract_can_only_add_one_payment_plan));
                            }
                            break;
                        case ACTUAL:
                            Intent actualIntent = new Intent(EditPaymentsPeriodActivity.this,
                                    AddPaymentActualActivity.class);
                            actualIntent.putExtra("contractId", mContractId);
                            actualIntent.putExtra("period", mStages);
                            startActivity(actualIntent);
                            break;
                        case INVOICING:
                            Intent invoicingIntent = new Intent(EditPaymentsPeriodActivity.this,
                                    AddPaymentInvoicingActivity.class);
                            invoicingIntent.putExtra("contractId", mContractId);
                            invoicingIntent.putExtra("period", mStages);
                            startActivity(invoicingIntent);
                            break;
                    }
                    mPopupWindow.dismiss();
                }
            }
        });
    }

    /**
     * Names the broadcasts that reach onBroadcastReceive, which the edit screens send after saving
     * or deleting an entry.
     */
    @Override
    protected List<String> getActions() {
        List<String> actions = new ArrayList<>();
        actions.add("com.action.contract.payment.update");
        actions.add("com.action.contract.payment.remove");
        return actions;
    }

    @Override
    protected void onBroadcastReceive(String action, Bundle data) {
        if (data == null) {
            return;
        }

        // Every handled broadcast carries the PaymentItem under "data"; without it the broadcast
        // is ignored.
        PaymentItem item = data.getParcelable("data");
        if (item == null) {
            return;
        }

        switch (action) {
            case "com.action.contract.payment.update":
                updateList(item);
                break;
            case "com.action.contract.payment.remove":
                for (int i = 0; i < mPaymentList.size(); i++) {
                    if (mPaymentList.get(i).getId() == item.getId()) {
                        mPaymentList.remove(i);
                        mAdapter.notifyDataSetChanged();
                    }
                }
                break;
        }
    }

    /**
     * Returns false as soon as any entry has type PLAN, and true for a null or plan-free list.
     * Example: entries of type ACTUAL and PLAN give false.
     */
    private boolean canAddPaymentPlan() {
        boolean canAdd = true;
        if (mPaymentList != null) {
            for (PaymentItem item : mPaymentList) {
                if (item.getPaymentType() == PaymentItem.PLAN) {
                    canAdd = false;
                    break;
                }
            }
        }
        return canAdd;
    }

    /**
     * Builds the popup rows in plan, actual, invoicing order, each with its type code, title and
     * icon.
     */
    private List<PopModel> loadPopData() {
        List<PopModel> popList = new ArrayList<>();
        String[] popTitle = getResources().getStringArray(R.array.payments_popmenu_list);
        popList.add(new PopModel(PLAN, popTitle[PLAN], R.mipmap.add_payment_plan));
        popList.add(new PopModel(ACTUAL, popTitle[ACTUAL], R.mipmap.add_payment_record));
        popList.add(new PopModel(INVOICING, popTitle[INVOICING], R.mipmap.add_invoicing_record));
        return popList;
    }

    @Override
    public void onItemClick(View contentView, Object data, int position) {
        // Each row opens the screen for its own payment type, only for users with the Contract
        // payment privilege.
        PaymentItem item = mAdapter.getItem(position);
        if (!DataUtils.isPrivileged("Contract", "payment", employeeId)) {
            ToastUtil toastUtil = new ToastUtil(this);
            toastUtil.showToast(getString(R.string.contract_no_payment_permission));
        } else {
            Intent intent = new Intent();
            int type = item.getPaymentType();

            // Any type other than PLAN or ACTUAL opens the invoicing screen.
            if (type == PaymentItem.PLAN) {
                intent.setClass(this, AddPaymentPlanActivity.class);
            } else if (type == PaymentItem.ACTUAL) {
                intent.setClass(this, AddPaymentActualActivity.class);
            } else {
                intent.setClass(this, AddPaymentInvoicingActivity.class);
            }
            // Edit mode sends the whole item plus its id, stage and contract id, read from the
            // item itself rather than from this screen's fields.
            intent.putExtra(EditPaymentsPeriodActivity.ISEDIT, true);
            intent.putExtra("id", "" + item.getId());
            intent.putExtra("data", item);
            intent.putExtra("period", item.getStages());
            intent.putExtra("contractId", "" + item.getContractId());
            startActivity(intent);
        }
    }

    @Override
    public void onItemLongClick(View contentView, Object data, int position) {

    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
        loadData(true);
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
        loadData(false);
    }

    /**
     * Replaces an entry by id: each entry whose id matches is dropped, then newItem is appended at
     * the end, so an edited entry moves to the bottom. Example: ids 1, 2, 3 updated with 2 become
     * 1, 3, 2. A null list is first replaced by an empty one, so setItems passes the adapter the
     * list now held here.
     */
    private void updateList(PaymentItem newItem) {
        if (mPaymentList == null) {
            mPaymentList = new ArrayList<>();
        }

        for (int i = 0; i < mPaymentList.size(); i++) {
            PaymentItem paymentItem = mPaymentList.get(i);
            if (paymentItem.getId() == newItem.getId()) {
                mPaymentList.remove(i);
            }
        }

        mPaymentList.add(newItem);
        mAdapter.setItems(mPaymentList);
        mAdapter.notifyDataSetChanged();
    }

    private void loadData(boolean isRefresh) {
    }
}
