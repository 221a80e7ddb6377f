/*
 * Shows one opportunity or contract record, taken from the CustomerBase in the arguments, as a
 * single row in a pull-to-refresh list with refreshing switched off. A newInstance factory packs
 * the arguments, onActivityCreated reads them and passes the record to setData, and the inner
 * MyAdapter lays the record out through a CustomDataView. The module value chooses contract or
 * opportunity behaviour for the edit button, the product link and the view layout. When a
 * ScrollTabHolder is attached, the list gets a placeholder header as tall as the holder's header
 * and reports its scrolls to the holder, tagged with this fragment's position.
 */
package com.elvania.crm.fragment.opportunity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvania.crm.activity.customer.RelatedInfoActivity;
import com.elvania.crm.adapter.base.BaseListAdapter;
import com.elvania.crm.data.constant.Common;
import com.elvania.crm.data.model.contract.ContractInfo;
import com.elvania.crm.data.model.contract.ContractProductInfo;
import com.elvania.crm.data.model.customer.saas.CustomerBase;
import com.elvania.crm.fragment.CommonFragment;
import com.elvania.crm.listener.pagescroll.IScrollList;
import com.elvania.crm.listener.pagescroll.ScrollTabHolder;
import com.elvania.crm.util.contract.ContractUtil;
import com.elvania.crm.util.opportunity.OppoUtil;
import com.elvania.crm.widget.customer.CustomDataView;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshBase;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshListView;
import com.elvania.saas.crm.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 机会详情页面
 */
public class OppoDetailFragment extends CommonFragment implements View.OnClickListener, IScrollList {
    private TextView tvEdit;
    private View editLayout;
    private PullToRefreshListView listView;
    /**
     * Id of the shown record. With the contract module it is a contract id, and it goes to both
     * the contract editor and the product list.
     */
    private String mOppoId;
    private CustomerBase customerBase;
    /**
     * Created on the first setData call and reused afterwards, so it stays null until a record
     * arrives.
     */
    private MyAdapter myAdapter;
    // ScrollView的管理
    private ScrollTabHolder mHolder;
    /**
     * Sent with each scroll event so the holder can tell which tab scrolled.
     */
    private int fragmentPosition;
    /**
     * Compared only with Common.ItemTypeEnum.Contract; any other value takes the opportunity path.
     */
    private int module;

    /**
     * Leaves out canEdit, so for the contract module onActivityCreated hides the edit layout. A
     * null employeeId throws NullPointerException when it is unboxed for putLong.
     */
    public static OppoDetailFragment newInstance(Long employeeId, CustomerBase preInfo, String mOppoId, int module) {
        OppoDetailFragment fragment = new OppoDetailFragment();
        Bundle args = new Bundle();
        args.putLong("employeeId", employeeId);
        args.putSerializable("data", preInfo);
        args.putString("id", mOppoId);
        args.putInt("type", module);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Same arguments plus canEdit, which takes effect only when module is the contract value.
     */
    public static OppoDetailFragment newInstance(Long employeeId, CustomerBase preInfo, String contractId, int module, boolean canEdit) {
        OppoDetailFragment fragment = new OppoDetailFragment();
        Bundle args = new Bundle();
        args.putLong("employeeId", employeeId);
        args.putSerializable("data", preInfo);
        args.putString("id", contractId);
        args.putInt("type", module);
        args.putBoolean("canEdit", canEdit);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The edit layout is changed only for contracts; for other modules it keeps the visibility
     * from the layout file. The record is shown only when the arguments carried one.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            customerBase = (CustomerBase) bundle.getSerializable("data");
            mOppoId = bundle.getString("id");
            employeeId = bundle.getLong("employeeId");
            module = bundle.getInt("type");
            if (editLayout != null && module == Common.ItemTypeEnum.Contract.getValue()) {
                editLayout.setVisibility(bundle.getBoolean("canEdit", false) ? View.VISIBLE : View.GONE);
            }
        }
        if (customerBase != null) {
            setData(customerBase);
        }
    }

    /**
     * Wraps the record in a one-item list, so the list holds at most one row. It needs findView to
     * have set listView first.
     */
    public void setData(CustomerBase customerBase) {
        ArrayList<CustomerBase> items = new ArrayList<CustomerBase>();
        items.add(customerBase);
        if (myAdapter == null) {
            myAdapter = new MyAdapter(getActivity(), items);
            listView.setAdapter(myAdapter);
        } else {
            myAdapter.refreshListData(items);
        }
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.customer_detail;
    }

    /**
     * setListHeader runs here, so a scroll holder set after this point gets no placeholder header.
     */
    @Override
    protected void findView(View contentView) {
        super.findView(contentView);
        tvEdit = (TextView) contentView.findViewById(R.id.cust_edit);
        editLayout = contentView.findViewById(R.id.cust_edit_layout);
        listView = (PullToRefreshListView) contentView.findViewById(R.id.listview);
        listView.setMode(PullToRefreshBase.Mode.DISABLED);
        setListHeader();
    }

    /**
     * onScroll is always forwarded to a holder, but header scrolls are forwarded only while the
     * list is at its top.
     */
    @Override
    protected void setListener() {
        super.setListener();
        tvEdit.setOnClickListener(this);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (mHolder != null) {
                    mHolder.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount, getFragmentPosition());
                }
            }
        });
        listView.setOnHeaderScrollListener(new PullToRefreshListView.OnHeaderScrollListener() {
            @Override
            public void onHeaderScroll(boolean isRefreashing, boolean istop, int value) {
                if (mHolder != null && istop) {
                    mHolder.onHeaderScroll(isRefreashing, value, getFragmentPosition());
                }
            }
        });
    }

    /**
     * Subscribes to the contract update action that onBroadcastReceive handles.
     */
    @Override
    protected List<String> getActionsLocal() {
        List<String> actions = new ArrayList<String>();
        actions.add("com.action.contract.info.update");
        return actions;
    }

    /**
     * Hides the edit layout when the updated contract's check status is neither 1 nor 9. Nothing
     * here shows it again, so after an update hides it, only setEditLayoutVisibility can bring it
     * back.
     */
    @Override
    protected void onBroadcastReceive(String action, Bundle data) {
        switch (action) {
        case "com.action.contract.info.update":
            ContractInfo contractInfo = (ContractInfo) data.getSerializable("data");
            if (contractInfo != null) {
                if (contractInfo.getCheckstatus() != 1 && contractInfo.getCheckstatus() != 9) {
                    editLayout.setVisibility(View.GONE);
                }
            }
            break;
        }
    }

    /**
     * Throws NullPointerException if setData has not run yet, because the adapter is created
     * there.
     */
    public void notifyAdapterData() {
        myAdapter.notifyDataSetChanged();
    }

    /**
     * For contracts the contract editor opens and this screen stays open; for other modules the
     * opportunity editor opens and the host activity is finished.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.cust_edit:
            if (module == Common.ItemTypeEnum.Contract.getValue()) {
                ContractUtil.editContract(getActivity(), mOppoId);
            } else {
                OppoUtil.editOppo(getActivity(), true, mOppoId, employeeId);
                getActivity().finish();
            }
            break;
        }
    }

    /**
     * Binds the single CustomerBase row; module, mOppoId and startActivity come from the enclosing
     * fragment.
     */
    public class MyAdapter extends BaseListAdapter<CustomerBase> {
        private Context mContext;

        public MyAdapter(Context mContext, List<CustomerBase> listData) {
            super(mContext, listData);
            this.mContext = mContext;
        }

        @Override
        public int getItemResource() {

            return R.layout.oppo_detail_item;
        }

        /**
         * Sets the unit and, for contracts, the contract module before addFromItem builds the
         * fields, so the fields are built with those settings. The loseReason field is toggled
         * only when the entity map exists. The product count falls back to 0 when the product list
         * is null. The productName field, if present, opens the related product list for this
         * record.
         */
        @Override
        public View getItemView(int position, View convertView, BaseListAdapter<CustomerBase>.ViewHolder holder) {
            final CustomerBase customerBase = getItem(position);
            boolean isShowloseView = isShowView(customerBase.getEntity());
            CustomDataView customDataView = (CustomDataView) convertView.findViewById(R.id.oppo_item_detail_view);
            customDataView.setUnit(customerBase.getUnit());
            if (module == Common.ItemTypeEnum.Contract.getValue()) {
                customDataView.setModule(Common.Module.CONTRACT.getValue());
            }
            customDataView.addFromItem(customerBase.getItems(), customerBase.getEntity(), (FragmentActivity) mContext, 3);
            Map<String, String> entity = customerBase.getEntity();
            if (entity != null) {
                dealLoseItem(isShowloseView, customDataView);
            }
            List<ContractProductInfo> productList = customerBase.getProduct();
            customDataView.setProductNum(productList != null ? productList.size() : 0);
            View view = customDataView.getItemView("productName");
            if (view != null) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(mContext, RelatedInfoActivity.class);
                        intent.putExtra("module", Common.Module.CONTRACT.getName());
                        intent.putExtra("type", 16);
                        intent.putExtra("itemId", mOppoId);
                        intent.putExtra("name", mContext.getString(R.string.oppo_product));
                        intent.putExtra("unit", customerBase.getUnit());
                        OppoDetailFragment.this.startActivity(intent);
                    }
                });
            }
            return convertView;
        }

        /**
         * Explain attribute has lose reason if have reason show view, if not return
         * 
         * @param entity
         * @return
         */
        private boolean isShowView(Map<String, String> entity) {
            // True only when the entity map has a loseReason key, whatever its value; a null map
            // gives false.
            boolean isFlag = false;
            if (entity != null) {
                if (entity.containsKey("loseReason")) {
                    isFlag = true;
                } else {
                    isFlag = false;
                }
            }
            return isFlag;
        }

        /**
         * Shows or hides the lose reason item
         * 
         * @param isShowView
         * @param customDataView
         */
        private void dealLoseItem(boolean isShowView, CustomDataView customDataView) {
            // Works on the view by the key loseReason, the same key isShowView checks for.
            if (isShowView) {
                customDataView.showView("loseReason");
            } else {
                customDataView.hideView("loseReason");
            }
        }
    }

    /**
     * Only a scroll height of 0 resets the list, by posting a selection of row 0 with a 10 ms
     * delay; other heights are ignored.
     */
    @Override
    public void adjustScroll(int scrollHeight) {
        if (scrollHeight == 0) {
            listView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    listView.getRefreshableView().setSelection(0);
                }
            }, 10);
        }
    }

    @Override
    public void setFragmentPosition(int position) {
        this.fragmentPosition = position;
    }

    @Override
    public int getFragmentPosition() {
        return this.fragmentPosition;
    }

    @Override
    public void setScrollTabHolder(ScrollTabHolder scrollTabHolder) {
        this.mHolder = scrollTabHolder;
    }

    /**
     * The placeholder is as tall as the holder's header plus the space_right_left_size dimension.
     * For example, a 200 px header and a 10 px dimension give a 210 px row, so the record starts
     * below the shared header. No row is added without a holder.
     */
    @Override
    public void setListHeader() {
        if (mHolder != null) {
            View placeHolderView = new LinearLayout(getActivity());
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) (mHolder.getHeaderHeight() + getResources().getDimension(R.dimen.space_right_left_size)));
            placeHolderView.setLayoutParams(params);
            listView.getRefreshableView().addHeaderView(placeHolderView);
        }
    }

    /**
     * Reads the inner ListView, so the placeholder header row counts toward the position.
     */
    @Override
    public int getFirstVisiblePosition() {
        return listView.getRefreshableView().getFirstVisiblePosition();
    }

    /**
     * Lets the host set the edit layout directly; a later contract update broadcast can still hide
     * it again.
     */
    public void setEditLayoutVisibility(int visibility) {
        editLayout.setVisibility(visibility);
    }
}
