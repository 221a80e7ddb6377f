/*
 * Shows one record's full detail as a single-row list inside a tabbed page that shares a scrolling
 * header, and offers an edit button. The customer arrives through the arguments built by
 * newInstance. onActivityCreated reads it and hands it to setData, which wraps it in a one-element
 * list for MyAdapter. MyAdapter folds the province, city and county fields into one district value
 * before CustomDataView renders the fields and tags. Scroll and header-scroll events go to the
 * ScrollTabHolder with this fragment's tab position, and the holder must be set before the view is
 * built or no placeholder header is added.
 */
package com.elvania.crm.fragment.Trail;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvania.crm.activity.Trail.TrailCreateActivity;
import com.elvania.crm.activity.Trail.TrailHomePageActivity;
import com.elvania.crm.activity.customer.TagPreviewActivity;
import com.elvania.crm.adapter.base.BaseListAdapter;
import com.elvania.crm.data.constant.Common;
import com.elvania.crm.data.model.customer.saas.CustomItem;
import com.elvania.crm.data.model.customer.saas.CustomerBase;
import com.elvania.crm.fragment.CommonFragment;
import com.elvania.crm.listener.DataItemInfoListener;
import com.elvania.crm.listener.pagescroll.IScrollList;
import com.elvania.crm.listener.pagescroll.ScrollTabHolder;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.Utils;
import com.elvania.crm.util.customer.CustomerUtil;
import com.elvania.crm.util.trail.TrailUtil;
import com.elvania.crm.widget.customer.CustomDataView;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshBase;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshListView;
import com.elvania.saas.crm.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TrailDetailFragment extends CommonFragment implements View.OnClickListener, IScrollList {
    private TextView tvEdit;

    private PullToRefreshListView listView;

    /**
     * Tab index sent with every forwarded scroll event so the holder can tell which tab scrolled.
     * It is set through setFragmentPosition.
     */
    private int fragmentPosition;

    private MyAdapter myAdapter;
    private CustomerBase mCustomer;

    private TrailHomePageActivity mActivity;

    /**
     * Receives forwarded scroll events. While it is null, scroll forwarding and the placeholder
     * header are both skipped.
     */
    private ScrollTabHolder mHolder;
    /**
     * The row view of the closeReason field, captured by the listener installed in
     * handleCloseReasonIsShow each time the row is bound.
     */
    private View closeReasonView;
    private boolean isShowCloseReasonView;

    /**
     * employeeId must not be null: putLong takes a primitive, so unboxing null throws. The keys
     * written here are the ones onActivityCreated reads back.
     */
    public static TrailDetailFragment newInstance(Long employeeId, CustomerBase customer) {
        TrailDetailFragment mFragment = new TrailDetailFragment();
        Bundle args = new Bundle();
        args.putLong("employeeId", employeeId);
        args.putSerializable("customer", customer);
        mFragment.setArguments(args);
        return mFragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle bundle = getArguments();
        // mActivity stays null when the fragment is hosted by any other activity.
        if (this.getActivity() instanceof TrailHomePageActivity) {
            mActivity = (TrailHomePageActivity) getActivity();
        }

        if (bundle != null) {
            // employeeId is not declared here; it is the field inherited from CommonFragment,
            // which the edit privilege check reads.
            this.employeeId = bundle.getLong("employeeId");
            mCustomer = (CustomerBase) bundle.getSerializable("customer");
        }

        if (mCustomer != null) {
            setData(mCustomer);
        }
    }

    /**
     * Can be called again to show a new customer. The first call creates the adapter and attaches
     * it; later calls refresh the same adapter with a fresh one-element list. It needs findView to
     * have assigned listView first.
     */
    public void setData(CustomerBase customer) {
        this.mCustomer = customer;
        List<CustomerBase> listData = new ArrayList<>();
        listData.add(mCustomer);
        if (myAdapter == null) {
            myAdapter = new MyAdapter(getActivity(), listData);
            listView.setAdapter(myAdapter);
        } else {
            myAdapter.refreshListData(listData);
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
        listView = (PullToRefreshListView) view.findViewById(R.id.listview);

        // Pull-to-refresh is turned off. The widget is still used for its inner list and its
        // header-scroll callback.
        listView.setMode(PullToRefreshBase.Mode.DISABLED);
        // add a placeholder header
        setListHeader();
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
                // Every scroll event is passed on unchanged, with this tab's position added.
                if (mHolder != null)
                    mHolder.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount, getFragmentPosition());
            }
        });

        listView.setOnHeaderScrollListener(new PullToRefreshListView.OnHeaderScrollListener() {
            @Override
            public void onHeaderScroll(boolean isRefreashing, boolean istop, int l) {
                // Header offsets are forwarded only while the list reports it is at its top.
                if (mHolder != null && istop) {
                    mHolder.onHeaderScroll(isRefreashing, l, getFragmentPosition());
                }
            }

        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.cust_edit:
            // Editing requires the update privilege on the Leads module for the current
            // employeeId. Without it only a toast is shown.
            boolean has = DataUtils.isPrivileged("Leads", "update", employeeId);
            if (has) {
                Intent intent = new Intent(getActivity(), TrailCreateActivity.class);
                intent.putExtra("isEdit", true);
                intent.putExtra("customer", this.mCustomer);

                // The id is read from the entity map and turned into a String by concatenation.
                String mCustomerId = (TrailUtil.getEntryValus(mCustomer.getEntity(), "id") + "");
                intent.putExtra("mCustomerId", mCustomerId);
                boolean isFromMarketAct = ((TrailHomePageActivity) getActivity()).isFromMarketAct();
                if (isFromMarketAct) {
                    intent.putExtra("isFromMarketAct", true);
                }
                // Started from the host activity, so the result for request code 40005 reaches the
                // activity's onActivityResult, not this fragment's.
                this.getActivity().startActivityForResult(intent, 40005);
            } else {
                Utils.showToast("没有编辑权限");
            }
            break;

        default:
            break;
        }
    }

    @Override
    public void adjustScroll(int scrollHeight) {
        // Only a request to scroll back to zero is acted on; any other height is ignored. The
        // selection is posted on the list view with a 10 ms delay rather than applied at once.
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
    public void setFragmentPosition(int fragmentPosition) {
        this.fragmentPosition = fragmentPosition;
    }

    @Override
    public int getFragmentPosition() {
        return fragmentPosition;
    }

    @Override
    public void setScrollTabHolder(ScrollTabHolder scrollTabHolder) {
        this.mHolder = scrollTabHolder;
    }

    @Override
    public void setListHeader() {
        if (mHolder != null) {
            // An empty LinearLayout as tall as the holder's header height takes the first list
            // position, so the real row starts below the shared header.
            View placeHolderView = new LinearLayout(this.getActivity());
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,mHolder.getHeaderHeight());
            placeHolderView.setLayoutParams(params);
            listView.getRefreshableView().addHeaderView(placeHolderView);
        }
    }

    @Override
    public int getFirstVisiblePosition() {
        // The count includes the placeholder header, so position 0 is the header whenever one was
        // added.
        return listView.getRefreshableView().getFirstVisiblePosition();
    }

    /**
     * Single-row adapter. Each getItemView call rebinds the whole CustomDataView from the
     * CustomerBase.
     */
    public class MyAdapter extends BaseListAdapter<CustomerBase> {

        public MyAdapter(Context context, List<CustomerBase> listData) {
            super(context, listData);
        }

        @Override
        public int getItemResource() {
            return R.layout.customer_detail_item2;
        }

        @Override
        public View getItemView(int position, View convertView, ViewHolder holder) {
            CustomDataView dataView = holder.getView(R.id.customer_item);
            // The listener is installed before addFromItem runs, so the listener is in place when
            // the closeReason row is bound.
            handleCloseReasonIsShow(dataView);
            final CustomerBase customer = getItem(position);
            if (customer != null) {
                List<CustomItem> customItemList = customer.getItems();
                // The index only advances when nothing is removed, because removal shifts the next
                // item into slot i. For example, with [name, province, city, phone]: at i=1
                // province is removed, city moves to 1 and is removed, phone moves to 1, and i
                // goes to 2. Items are removed from the list that getItems returns.
                for (int i = 0; i < customItemList.size();) {
                    CustomItem customItem = customItemList.get(i);
                    if ("province".equals(customItem.getMappingName())
                            || "city".equals(customItem.getMappingName())
                            || "county".equals(customItem.getMappingName())) {
                        customItemList.remove(customItem);
                    } else {
                        i++;
                    }
                }
                Map<String, String> entity = customer.getEntity();
                // The three address parts are combined into one value under "district" only when
                // the result has length. Otherwise the entity is left unchanged.
                String place = CustomerUtil.getPlace(entity.get("province"),
                        entity.get("city"), entity.get("county"));
                if (StringUtils.hasLength(place)) {
                    entity.put("district", place);
                }
                dataView.addFromItem(customItemList, entity, getActivity(), 3);
                dataView.setTags(customer.getTags(),
                        customer.getTags() != null && customer.getTags().size() != 0 ? new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tags are checked again at click time, and the preview opens with the tag
                        // list and the customer module.
                        if (customer.getTags() != null && customer.getTags().size() != 0) {
                            Intent intent = new Intent(getActivity(), TagPreviewActivity.class);
                            intent.putExtra("tags", (Serializable) customer.getTags());
                            intent.putExtra("module", Common.Module.CUSTOMER);
                            startActivity(intent);
                        }
                    }
                } : null);
            }
            return convertView;
        }

    }

    private void handleCloseReasonIsShow(CustomDataView dataView) {
        dataView.setDataItemInfoListener(new DataItemInfoListener() {
            @Override
            public void itemInfo(View view, CustomItem mappingName, String itemName, String itemValue) {
                // Only the closeReason row is affected. It is visible when the activity's current
                // state equals "关闭" and hidden for any other state.
                if ("closeReason".equals(mappingName.getMappingName())) {
                    closeReasonView = view;
                    if ("关闭".equals(mActivity.getCurrentState())) {
                        closeReasonView.setVisibility(View.VISIBLE);
                    } else {
                        closeReasonView.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    /**
     * True once findView has assigned listView, so callers can tell whether setData is safe to
     * call.
     */
    public boolean isViewLoad() {
        return listView != null;
    }
}
