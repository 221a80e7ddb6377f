/*
 * Shows one customer's detail record as the single row of a pull-to-refresh list whose pull
 * gesture is turned off. newInstance packs the employee id and customer into the arguments.
 * onActivityCreated unpacks them and calls setData, which shows or hides the edit bar by privilege
 * and then creates or refreshes the one-row adapter. Scroll and header-scroll events from the list
 * are passed to a ScrollTabHolder along with this fragment's position. setListHeader runs from
 * findView and adds its spacer only when a holder is already set, so setScrollTabHolder must be
 * called before findView runs.
 */
package com.elvania.crm.fragment.customer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvania.crm.activity.customer.CustomerCreateActivity;
import com.elvania.crm.activity.customer.TagPreviewActivity;
import com.elvania.crm.adapter.base.BaseListAdapter;
import com.elvania.crm.data.constant.Common;
import com.elvania.crm.data.constant.RequestCode;
import com.elvania.crm.data.model.Login;
import com.elvania.crm.data.model.customer.saas.CustomItem;
import com.elvania.crm.data.model.customer.saas.CustomerBase;
import com.elvania.crm.fragment.CommonFragment;
import com.elvania.crm.listener.pagescroll.IScrollList;
import com.elvania.crm.listener.pagescroll.ScrollTabHolder;
import com.elvania.crm.storage.MainApplication;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.customer.CustomerUtil;
import com.elvania.crm.widget.customer.CustomDataView;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshBase;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshListView;
import com.elvania.saas.crm.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CustomerDetailFragment extends CommonFragment implements View.OnClickListener, IScrollList {

    private TextView         tvEdit;
    private PullToRefreshListView  listView;
    private MyAdapter        myAdapter;
    /**
     * The customer currently shown; it is also the only item in the adapter's list.
     */
    private CustomerBase     mCustomer;
    private List<CustomItem> customItems;
    /**
     * The customer's field map; an empty "ownerId" marks a pool (high-sea) customer, and both
     * setData and onClick branch on that.
     */
    private Map<String, String> entity;
    /**
     * The position given by the tab host, sent back with each scroll event so the holder can tell
     * which page scrolled.
     */
    private int                 fragmentPosition;
    private ScrollTabHolder     mHolder;
    private View                editLayout;
    private boolean isHighSeaActived;

    /**
     * employeeId is unboxed by putLong, so passing null throws a NullPointerException here.
     */
    public static CustomerDetailFragment newInstance(Long employeeId, CustomerBase customer) {
        CustomerDetailFragment fragment = new CustomerDetailFragment();
        Bundle arguments = new Bundle();
        arguments.putLong("employeeId", employeeId);
        arguments.putSerializable("customer", customer);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle != null) {
            // This writes the inherited employeeId field; with no arguments, both that field and
            // mCustomer keep their current values.
            employeeId = bundle.getLong("employeeId");
            mCustomer = (CustomerBase) bundle.getSerializable("customer");
        }

        if (mCustomer != null) {
            setData(mCustomer);
        }
    }

    /**
     * Needs findView to have run first, because editLayout and listView are used without null
     * checks; a null customer changes nothing.
     */
    public void setData(CustomerBase customer) {
        this.mCustomer = customer;

        if (mCustomer != null) {
            entity = mCustomer.getEntity();

            customItems = mCustomer.getItems();
            
            // Pool customers need the "update" privilege on CustomerPool, and owned customers need
            // it on Customer; without the privilege the whole edit bar is hidden.
            if(entity != null && TextUtils.isEmpty(entity.get("ownerId"))) {
                boolean update = DataUtils.isPrivileged("CustomerPool", "update", DataUtils.getUserId());
                if(update) {
                    editLayout.setVisibility(View.VISIBLE);
                } else {
                    editLayout.setVisibility(View.GONE);
                }
            } else {
                boolean update = DataUtils.isPrivileged("Customer", "update", DataUtils.getUserId());
                if(update) {
                    editLayout.setVisibility(View.VISIBLE);
                } else {
                    editLayout.setVisibility(View.GONE);
                }
            }
            
            // The first call creates the adapter and attaches it; later calls swap in a new
            // one-element list, so the list never holds more than this customer.
            if (myAdapter == null) {
                ArrayList<CustomerBase> list = new ArrayList<CustomerBase>();
                list.add(mCustomer);
                myAdapter = new MyAdapter(getActivity(), list);
                listView.setAdapter(myAdapter);
            } else {
                ArrayList<CustomerBase> list = new ArrayList<CustomerBase>();
                list.add(mCustomer);
                myAdapter.refreshListData(list);
            }
        }
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.customer_detail;
    }

    @Override
    protected void findView(View view) {
        super.findView(view);
        tvEdit = (TextView) view.findViewById(R.id.cust_edit);
        editLayout  = view.findViewById(R.id.cust_edit_layout);
        listView = (PullToRefreshListView) view.findViewById(R.id.listview);
        // Refresh is disabled, so the pull-to-refresh view works only as a scroll container that
        // reports header scrolling.
        listView.setMode(PullToRefreshBase.Mode.DISABLED);
        this.setListHeader();
        
        Login login = MainApplication.getInstance().getPreferces().getLogin();
        // With no stored login, isHighSeaActived keeps its default of false.
        if (login != null) {
            if ("N".equals(login.getIsActivated())) {
                // 公海未激活
                isHighSeaActived = false;
            } else {
                // 公海已激活
                isHighSeaActived = true;
            }
        }
    }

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
                // A holder may be missing when the fragment is used outside the tabbed host;
                // events are then dropped.
                if (mHolder != null) {
                    mHolder.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount,
                                    CustomerDetailFragment.this.getFragmentPosition());
                }
            }
        });

        listView.setOnHeaderScrollListener(new PullToRefreshListView.OnHeaderScrollListener() {
            @Override
            public void onHeaderScroll(boolean isRefreashing, boolean istop, int value) {
                // Header movement is forwarded only while the list is at its top.
                if (mHolder != null && istop) {
                    mHolder.onHeaderScroll(isRefreashing, value, CustomerDetailFragment.this.getFragmentPosition());
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cust_edit:
                Intent intent = new Intent(getActivity(), CustomerCreateActivity.class);
                // An empty ownerId tells the edit screen it is editing a pool customer.
                if(entity != null && TextUtils.isEmpty(entity.get("ownerId"))) {
                    intent.putExtra("isHighSea", true);
                }
                intent.putExtra("isEdit", true);
                intent.putExtra("customer", mCustomer);
                // This is started through the host activity, so the CUSTOMER_CREATE result goes to
                // the activity's onActivityResult, not to this fragment.
                getActivity().startActivityForResult(intent, RequestCode.CUSTOMER_CREATE);
                break;
            default:
                break;
        }
    }

    public class MyAdapter extends BaseListAdapter<CustomerBase> {

        public MyAdapter(Context mContext, List<CustomerBase> listData) {
            super(mContext, listData);
        }

        @Override
        public int getItemResource() {
            return R.layout.customer_detail_item2;
        }

        @Override
        public View getItemView(int position, View convertView,
                        ViewHolder holder) {
            // The row layout holds one CustomDataView that draws every field of the customer.
            final CustomDataView customerView = (CustomDataView ) holder.getView(R.id.customer_item);
            final CustomerBase customer = getItem(position);
            if(customer != null) {
                List<CustomItem> items = customer.getItems();
                // the index only advances when nothing was removed at this position
                for(int i = 0; i < items.size(); ) {
                    CustomItem item = items.get(i);
                    // Separate province, city and area items are dropped, so for example [name,
                    // province, city, phone] becomes [name, phone]; the three values are shown as
                    // one combined "district" entry instead.
                    if("province".equals(item.getMappingName()) || "city".equals(item.getMappingName())
                                    || "area".equals(item.getMappingName())) {
                        customItems.remove(item);
                    } else {
                        i++;
                    }
                }
                
                Map<String, String> entity = customer.getEntity();
                if(entity != null) {
                    // CustomerUtil.getPlace builds one place string from the three entity values;
                    // "district" is written only when that string is non-empty, so an empty place
                    // adds no entry.
                    String place = CustomerUtil.getPlace(entity.get("province"), entity
                                    .get("city"), entity.get("area"));
                    if(StringUtils.hasLength(place)) {
                        entity.put("district", place);
                    }
                }
                // The removal loop above must run before this call, because addFromItem renders
                // items against the entity map, which now holds "district".
                customerView.addFromItem(items, entity, CustomerDetailFragment.this.getActivity(), 3);
                // When there are no tags a null listener is passed, so the tag area gets no click
                // action; the inner check repeats the test for the moment the click happens.
                customerView.setTags(customer.getTags(), customer.getTags() == null || customer.getTags().size() == 0 ? null : new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if(customer.getTags() != null && customer.getTags().size() != 0) {
                            Intent tagIntent = new Intent(getActivity(), TagPreviewActivity.class);
                            tagIntent.putExtra("tags", (Serializable) customer.getTags());
                            tagIntent.putExtra("module", Common.Module.CUSTOMER);
                            startActivity(tagIntent);
                        }
                    }
                });
            }
            // The holder's views live inside convertView, so returning it shows the row that was
            // just filled.
            return convertView;
        }

    }

    @Override
    public void adjustScroll(int scrollHeight) {
        // Only a request for height 0 acts, by jumping the list back to the top; any other height
        // is ignored here.
        if (scrollHeight == 0) {
            // The 10 ms delay runs the selection later on the list's message queue rather than
            // during the current call.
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

    @Override
    public void setListHeader() {
        // The blank LinearLayout header is as tall as the holder's shared header, so the first
        // real row starts below it; with no holder, no spacer is added.
        if (mHolder != null) {
            View header = new LinearLayout(getActivity());
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, mHolder.getHeaderHeight());
            header.setLayoutParams(params);
            listView.getRefreshableView().addHeaderView(header);
        }
    }

    @Override
    public int getFirstVisiblePosition() {
        // The value comes from the inner ListView, where the spacer header counts as position 0.
        return listView.getRefreshableView().getFirstVisiblePosition();
    }

}
