/*
 * Shows one customer contact's details as a single-row list inside a tabbed page whose shared
 * header follows the list's scrolling, and lets a privileged user open the contact editor. The
 * arguments written by newInstance are read back in onActivityCreated and handed to setData, which
 * wraps the record in a one-element list for MyAdapter; MyAdapter draws the record's items through
 * CustomDataView. List scroll and header-scroll events go to the ScrollTabHolder, tagged with this
 * fragment's tab position. onStop cancels any pending request before the fragment stops.
 */
package com.elvania.crm.activity.customer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvania.crm.adapter.base.BaseListAdapter;
import com.elvania.crm.data.model.customer.CustomerContact;
import com.elvania.crm.data.model.customer.saas.CustomerBase;
import com.elvania.crm.fragment.CommonFragment;
import com.elvania.crm.listener.pagescroll.IScrollList;
import com.elvania.crm.listener.pagescroll.ScrollTabHolder;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.Utils;
import com.elvania.crm.widget.customer.CustomDataView;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshBase;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshListView;
import com.elvania.saas.crm.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 客户联系人详情
 */
public class ContactDetialsFragment extends CommonFragment implements View.OnClickListener, IScrollList {
    private int mPosition;

    private PullToRefreshListView listview;

    private MyAdapter myAdapter;

    private ScrollTabHolder mHolder;

    private CustomerBase mCustomer;

    private TextView tvEdit;

    private boolean canEdit = true;

    private RequestResult<CustomerContact> customerContactRequestResult;

    private RequestResult<Object> deleteRequestResult;

    /**
     * The customer, edit flag and employee id are stored in the arguments bundle so they survive
     * re-creation of the fragment, and onActivityCreated reads them back under the same keys.
     * Because putLong takes a primitive, a null employeeId throws NullPointerException when it is
     * unboxed.
     */
    public static ContactDetialsFragment newInstance(Long employeeId, CustomerBase mCustomer,
            boolean canEdit) {
        ContactDetialsFragment fragment = new ContactDetialsFragment();

        Bundle args = new Bundle();
        args.putSerializable("mCustomer", mCustomer);
        args.putBoolean("canEdit", canEdit);
        args.putLong("employeeId", employeeId);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        mCustomer = (CustomerBase) bundle.getSerializable("mCustomer");
        // When the key is absent, canEdit stays true; employeeId is used later by editContact for
        // the privilege check.
        canEdit = bundle.getBoolean("canEdit", true);
        employeeId = bundle.getLong("employeeId");
        setData(mCustomer);
    }

    /**
     * A null customer is ignored and the previous record stays on screen. The first call creates
     * the adapter and attaches it; later calls only swap in a new one-element list. listview must
     * already be set by findView.
     */
    public void setData(CustomerBase mCustomer) {
        if (mCustomer != null) {
            this.mCustomer = mCustomer;
            // 加载数据

            List<CustomerBase> list = new ArrayList<CustomerBase>();
            list.add(mCustomer);
            if (myAdapter == null) {
                myAdapter = new MyAdapter(getActivity(), list);
                listview.setAdapter(myAdapter);
            } else {
                myAdapter.refreshListData(list);
            }
        }
    }

    @Override
    public void adjustScroll(int scrollHeight) {
        // Only a reset to the very top (height 0) is handled. Posting with a 10 ms delay lets the
        // pending layout pass run before row 0 is selected.
        if (scrollHeight == 0) {
            listview.postDelayed(new Runnable() {

                @Override
                public void run() {
                    listview.getRefreshableView().setSelection(0);
                }
            }, 10);
        }
    }

    @Override
    public void setFragmentPosition(int fragmentPosition) {
        mPosition = fragmentPosition;
    }

    @Override
    public int getFragmentPosition() {
        return mPosition;
    }

    @Override
    public void setScrollTabHolder(ScrollTabHolder scrollTabHolder) {
        mHolder = scrollTabHolder;
    }

    @Override
    public void setListHeader() {
        // Without a holder no spacer is added. The spacer height is the header height plus the
        // side spacing dimension, truncated to int: a 200 px header with 15.5 px spacing gives a
        // 215 px row, so the content starts below the overlaid header.
        if (mHolder != null) {
            View placeHolderView = new LinearLayout(getActivity());
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT, (int) (mHolder.getHeaderHeight()
                            + getResources().getDimension(R.dimen.space_right_left_size)));
            placeHolderView.setLayoutParams(params);
            listview.getRefreshableView().addHeaderView(placeHolderView);
        }
    }

    @Override
    public int getFirstVisiblePosition() {
        return listview.getRefreshableView().getFirstVisiblePosition();
    }

    @Override
    protected void findView(View contentView) {
        super.findView(contentView);
        tvEdit = (TextView) contentView.findViewById(R.id.cust_edit);
        listview = (PullToRefreshListView) contentView.findViewById(R.id.listview);
        // Pulling the list never triggers a refresh.
        listview.setMode(PullToRefreshBase.Mode.DISABLED);
        // The header is added here, before setData attaches an adapter, because older Android
        // versions allow addHeaderView only before setAdapter.
        setListHeader();
        if (!canEdit) {
            // This hides the whole edit bar, not just the button.
            contentView.findViewById(R.id.cust_edit_layout).setVisibility(View.GONE);
        }

    }

    @Override
    protected void setListener() {
        super.setListener();
        tvEdit.setOnClickListener(this);
        listview.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                    int totalItemCount) {
                // The tab position is passed along so the holder can tell which tab's list
                // scrolled.
                if (mHolder != null) {
                    mHolder.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount,
                            getFragmentPosition());
                }
            }
        });

        listview.setOnHeaderScrollListener(new PullToRefreshListView.OnHeaderScrollListener() {

            @Override
            public void onHeaderScroll(boolean isRefreshing, boolean isTop, int scrollY) {
                // Only header scrolls reported while the list is at its top are forwarded.
                if (mHolder != null && isTop) {
                    mHolder.onHeaderScroll(isRefreshing, scrollY, getFragmentPosition());
                }
            }
        });
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.customer_detail;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.cust_edit:
            editContact();
            break;
        default:
            break;
        }
    }

    public void editContact() {
        // The employee must hold the "update" right on "Contact". Otherwise only a tip is shown,
        // and if no customer has been loaded yet a toast is shown instead of opening the editor.
        if (!DataUtils.isPrivileged("Contact", "update", employeeId)) {
            Utils.showNoPrivilegesTips();
        } else {
            if (mCustomer == null) {
                showToast(R.string.contacts_cannot_edit);
                return;
            }

            Intent intent = new Intent(getActivity(), CustomerContactCreateActivity.class);
            Bundle bundle = new Bundle();
            bundle.putBoolean("isEdit", true);
            bundle.putSerializable("mCustomer", mCustomer);
            intent.putExtras(bundle);
            // The editor is started from the host activity with request code 30003, so the result
            // goes to the activity's onActivityResult and not to this fragment's.
            getActivity().startActivityForResult(intent, 30003);
        }
    }

    /**
     * One row per CustomerBase, built from the contacts_detials layout. The adapter keeps its own
     * reference to the list it was given.
     */
    public class MyAdapter extends BaseListAdapter<CustomerBase> {

        private List<CustomerBase> listData;

        public List<CustomerBase> getListData() {
            return listData;
        }

        public MyAdapter(Context mContext, List<CustomerBase> listData) {
            super(mContext, listData);
            this.listData = listData;
        }

        @Override
        public int getItemResource() {
            return R.layout.contacts_detials;
        }

        @Override
        public View getItemView(int position, View convertView,
                BaseListAdapter<CustomerBase>.ViewHolder holder) {
            CustomDataView customerItem = (CustomDataView) holder.getView(R.id.customer_item);
            CustomerBase customer = getItem(position);
            // A null record leaves the row view unchanged, so a recycled view keeps whatever it
            // showed before.
            if (customer != null) {
                customerItem.addFromItem(customer.getItems(), customer.getEntity(), getActivity(), 3);
            }
            return convertView;
        }

    }

    @Override
    public void onStop() {
        // Both requests are cancelled and cleared before super.onStop so that no callback arrives
        // after the stop, and a later onStop skips them.
        if (customerContactRequestResult != null) {
            customerContactRequestResult.cancle();
            customerContactRequestResult = null;
        }
        if (deleteRequestResult != null) {
            deleteRequestResult.cancle();
            deleteRequestResult = null;
        }
        super.onStop();
    }
}
