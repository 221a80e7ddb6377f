/*
 * Lists the categories of records related to one item, such as tasks, mail, call history,
 * documents, opportunities, contracts, contacts, participants, calendar, competitors, products and
 * back sections, and opens the matching screen when a row is tapped. newInstance stores the
 * employee id, item id, item name and module as arguments. onActivityCreated reads them through
 * initData, which picks the categories for the module, keeps those the employee may access via
 * addRelatedInfoItem, and binds MyAdapter. The fragment also works with a shared scrolling header.
 * A ScrollTabHolder set beforehand receives list and header scroll events tagged with this
 * fragment's position, and a spacer header of matching height is placed above the rows.
 */
package com.elvania.crm.fragment.customer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvania.crm.activity.calendar.CalendarReActivity;
import com.elvania.crm.activity.call.CallDetailActivity;
import com.elvania.crm.activity.contract.BackSectionActivity;
import com.elvania.crm.activity.contract.ContractOtherActivity;
import com.elvania.crm.activity.customer.PaticipantActivity;
import com.elvania.crm.activity.customer.RelatedInfoActivity;
import com.elvania.crm.activity.opportunity.OppoOtherActivity;
import com.elvania.crm.adapter.base.BaseListAdapter;
import com.elvania.crm.data.constant.Common;
import com.elvania.crm.fragment.CommonFragment;
import com.elvania.crm.listener.pagescroll.IScrollList;
import com.elvania.crm.listener.pagescroll.ScrollTabHolder;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.MobileUtil;
import com.elvania.crm.util.customer.CustomerUtil;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshListView;
import com.elvania.saas.crm.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 关联信息Fragment 任务，联系人，文件等
 */
public class RelatedInfoFragment extends CommonFragment implements AdapterView.OnItemClickListener, IScrollList {
    /**
     * Row models for the list, cleared and rebuilt on every initData call and then passed to a new
     * MyAdapter.
     */
    private List<RelatedInfoItem> items = new ArrayList<RelatedInfoFragment.RelatedInfoItem>();
    private PullToRefreshListView listView;
    private MyAdapter mAdapter;
    /**
     * Position of this fragment among its sibling tabs, sent with every scroll event so the holder
     * can tell which list moved.
     */
    private int fragmentId;
    private ScrollTabHolder mHolder;
    /**
     * Read from the arguments in initData; it selects both the row set and the extras each click
     * sends.
     */
    private Common.Module module;
    private String itemId;
    private String itemName;
    // 根据客户模块的管理权限
    private Boolean[] managerPrivilege = { false };

    /**
     * Empty by default, and forwarded to RelatedInfoActivity only for product rows.
     */
    private String unit = "";

    /**
     * Set from outside, not from the arguments. For contacts it feeds the call-history screen,
     * where null becomes -1, and for opportunities it is sent only when customerName is also set.
     */
    private String customerId;

    private String customerName;

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    /**
     * employeeId is unboxed by putLong, so a null Long throws NullPointerException here. module is
     * stored as a Serializable and cast back in initData.
     */
    public static RelatedInfoFragment newInstance (Long employeeId, String itemId, String itemName, Common.Module module) {
        RelatedInfoFragment fragment = new RelatedInfoFragment();
        Bundle b = new Bundle();
        b.putLong("employeeId", employeeId);
        b.putString("itemId", itemId);
        b.putString("itemName", itemName);
        b.putSerializable("module", module);
        fragment.setArguments(b);
        return fragment;
    }

    /**
     * The order matters. The customer-module manager privilege is fetched before any row is built,
     * and setListHeader runs after initData, so a ScrollTabHolder must be set before this point or
     * no spacer header is added.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        managerPrivilege = CustomerUtil.getManagermanagerPrivilege(Common.Module.CUSTOMER);
        initData();
        setListHeader();
    }

    /**
     * listView must already be found, because the adapter is set on it at the end. Clearing items
     * first means a repeated call rebuilds the rows rather than appending duplicates.
     */
    public void initData() {
        Bundle data = getArguments();
        if (null != data) {
            module = (Common.Module) data.getSerializable("module");
            itemId = data.getString("itemId");
            itemName = data.getString("itemName");
            employeeId = data.getLong("employeeId");
        }

        items.clear();
        // Each module gets its own ordered row set, and the list shows rows in this insertion
        // order. A module not listed gets no rows, only an empty adapter.
        switch (module) {
            case CUSTOMER_HIGHSEA:
                // 任务
                addRelatedInfoItem(R.string.menu_task, RelatedInfoItem.TYPE_TASK);
                // 文件
                addRelatedInfoItem(R.string.customer_document, RelatedInfoItem.TYPE_DOCUMENT);

                break;
            case CUSTOMER:
                // 任务
                addRelatedInfoItem(R.string.menu_task, RelatedInfoItem.TYPE_TASK);
                // 邮件
                addRelatedInfoItem(R.string.menu_email, RelatedInfoItem.TYPE_MAIL);
                // 通话记录
                if (DataUtils.isPreUser()) {
                    addRelatedInfoItem(R.string.menu_call_history, RelatedInfoItem.TYPE_CALL_HISTORY);
                }
                // 文件
                addRelatedInfoItem(R.string.customer_document, RelatedInfoItem.TYPE_DOCUMENT);
                // 销售机会
                addRelatedInfoItem(R.string.oppo_name, RelatedInfoItem.TYPE_OPPORTUNITY);
                // 合同
                addRelatedInfoItem(R.string.contract_name, RelatedInfoItem.TYPE_CONTRACT);
                // 联系人
                addRelatedInfoItem(R.string.menu_contacts, RelatedInfoItem.TYPE_CONTACT);
                // 参与人
                addRelatedInfoItem(R.string.sale_emps, RelatedInfoItem.TYPE_PATICIPANT);
                // 日历
                addRelatedInfoItem(R.string.calendar, RelatedInfoItem.TYPE_CALENDAR);
                break;
            case CONTACT:
                // 任务
                addRelatedInfoItem(R.string.menu_task, RelatedInfoItem.TYPE_TASK);
                // 邮件
                addRelatedInfoItem(R.string.menu_email, RelatedInfoItem.TYPE_MAIL);
                // 通话记录
                if (DataUtils.isPreUser()) {
                    addRelatedInfoItem(R.string.menu_call_history, RelatedInfoItem.TYPE_CALL_HISTORY);
                }
                // 文件
                addRelatedInfoItem(R.string.customer_document, RelatedInfoItem.TYPE_DOCUMENT);
                // 销售机会
                addRelatedInfoItem(R.string.oppo_name, RelatedInfoItem.TYPE_OPPORTUNITY);

                break;
            case TRAIL:
                // 任务
                addRelatedInfoItem(R.string.menu_task, RelatedInfoItem.TYPE_TASK);
                // 通话记录
                if (DataUtils.isPreUser()) {
                    addRelatedInfoItem(R.string.menu_call_history, RelatedInfoItem.TYPE_CALL_HISTORY);
                }
                break;
            // Opportunities show competitors and products, each of which still needs its own query
            // privilege in addRelatedInfoItem.
            case opportunity:

                // 任务
                addRelatedInfoItem(R.string.menu_task, RelatedInfoItem.TYPE_TASK);
                // 竞争对手
                addRelatedInfoItem(R.string.menu_competitors, RelatedInfoItem.TYPE_COMPETITORS);
                // 文档
                addRelatedInfoItem(R.string.menu_file, RelatedInfoItem.TYPE_DOCUMENT);
                // 产品
                addRelatedInfoItem(R.string.menu_product, RelatedInfoItem.TYPE_PRODUCT);
                // 参与人
                addRelatedInfoItem(R.string.sale_emps, RelatedInfoItem.TYPE_PATICIPANT);
                break;
            case CONTRACT:

                // 任务
                addRelatedInfoItem(R.string.menu_task, RelatedInfoItem.TYPE_TASK);
                // 回款
                addRelatedInfoItem(R.string.contract_back_section, RelatedInfoItem.TYPE_BACK_SECTION);
                // 文档
                addRelatedInfoItem(R.string.menu_file, RelatedInfoItem.TYPE_DOCUMENT);
                // 参与人
                addRelatedInfoItem(R.string.sale_emps, RelatedInfoItem.TYPE_PATICIPANT);
                break;
            default:
                break;
        }
        // A new adapter is created on every call, so rows built earlier are replaced instead of
        // updated in place.
        mAdapter = new MyAdapter(getActivity(), items);
        listView.setAdapter(mAdapter);
    }

    /**
     * Maps a row type to the privilege it needs, then adds the row only if the employee holds that
     * privilege. Rows added within one call keep the order of their calls.
     */
    private void addRelatedInfoItem(int resId, int type) {
        String resourceEntityCode = null;
        String action = null;
        // Only six types carry a privilege check. Five need "query" on their entity, and mail
        // needs "manager" on Email. Task, document, call history, participant, calendar and back
        // section fall to default and leave resourceEntityCode null.
        switch (type) {
            case RelatedInfoItem.TYPE_COMPETITORS:
                // 进入列表页面权限
                resourceEntityCode = "Competitor";
                action = "query";
                break;
            case RelatedInfoItem.TYPE_CONTACT:
                // 进入列表页面权限
                resourceEntityCode = "Contact";
                action = "query";
                break;
            case RelatedInfoItem.TYPE_MAIL:
                // 进入邮件管理页面权限
                resourceEntityCode = "Email";
                action = "manager";
                break;
            case RelatedInfoItem.TYPE_OPPORTUNITY:
                // 进入列表页面权限
                resourceEntityCode = "Opportunity";
                action = "query";
                break;
            case RelatedInfoItem.TYPE_PRODUCT:
                // 进入列表页面权限
                resourceEntityCode = "Product";
                action = "query";
                break;
            case RelatedInfoItem.TYPE_CONTRACT:
                // 进入列表页面权限
                resourceEntityCode = "Contract";
                action = "query";
                break;

            default:
                break;
        }
        // 无具体权限要求的类型直接显示
        boolean privilege = resourceEntityCode == null || DataUtils.isPrivileged(resourceEntityCode, action, employeeId);
        // For example, TYPE_TASK has a null code and is always added, while TYPE_CONTRACT is added
        // only if DataUtils.isPrivileged("Contract", "query", employeeId) is true.
        if (privilege) {
            RelatedInfoItem item = new RelatedInfoItem();
            // getResources needs the fragment to be attached to an activity, which holds when this
            // is called from onActivityCreated.
            item.setName(getResources().getString(resId));
            item.setType(type);
            items.add(item);
        }
    }

    @Override
    protected void findView(View parent) {
        super.findView(parent);
        // Resolves the pull-to-refresh list that initData, the listeners and the header code all
        // use.
        listView = (PullToRefreshListView) parent.findViewById(R.id.relatedinfo_list);
    }

    @Override
    protected void setListener() {
        super.setListener();
        // Clicks go to onItemClick below, which subtracts the header rows from the position.
        listView.setOnItemClickListener(this);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Scroll events are passed to the shared holder only when one is set, so the
                // fragment also works on its own without a shared header.
                if (mHolder != null) {
                    mHolder.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount, getFragmentPosition());
                }

            }
        });
        listView.setOnHeaderScrollListener(new PullToRefreshListView.OnHeaderScrollListener() {

            @Override
            public void onHeaderScroll(boolean shouldSnap, boolean isHeaderVisible, int totalScrollY) {
                // Header scrolls are forwarded only while the header is visible, so the holder
                // does not move the shared header for off-screen positions.
                if (mHolder != null && isHeaderVisible) {
                    mHolder.onHeaderScroll(shouldSnap, totalScrollY, getFragmentPosition());
                }
            }
        });
    }

    @Override
    protected int getLayoutResID() {

        return R.layout.customer_relatedinfo;
    }

    /**
     * Binds each RelatedInfoItem to the row layout, showing the name, an optional count and a
     * divider on the first row only.
     */
    public class MyAdapter extends BaseListAdapter<RelatedInfoItem> {

        public MyAdapter(Context mContext, List<RelatedInfoItem> listData) {
            super(mContext, listData);
        }

        @Override
        public int getItemResource() {
            return R.layout.layout_relatedinfo_item;
        }

        @Override
        public View getItemView(int position, View convertView, ViewHolder holder) {
            TextView tvName = (TextView) holder.getView(R.id.relateditem_name);
            TextView tvValue = (TextView) holder.getView(R.id.relateditem_value);
            View line = holder.getView(R.id.line);
            RelatedInfoItem item = getItem(position);
            tvName.setText(item.getName());
            // A zero or negative count leaves the value blank. For example, a count of 3 shows "3"
            // and a count of 0 shows nothing.
            if (item.getCount() > 0) {
                tvValue.setText("" + item.getCount());
            } else {
                tvValue.setText("");
            }

            // Only row 0 shows the divider view, so the top of the list is marked once and later
            // rows have no extra line.
            if (position == 0) {
                line.setVisibility(View.VISIBLE);
            } else {
                line.setVisibility(View.GONE);
            }
            return convertView;
        }

    }

    /**
     * A row model holding a category type, its display name and a count. count starts at 0, so the
     * row shows no number until setCount gives it a positive value. The type constants are
     * distinct codes, compared in onItemClick, and the default branch also uses them as request
     * codes.
     */
    public class RelatedInfoItem {
        public static final int TYPE_FILE = 15;
        public static final int TYPE_DOCUMENT = 13;
        public static final int TYPE_CALENDAR = 22;
        public static final int TYPE_CALL_HISTORY = 14;
        public static final int TYPE_COMPETITORS = 17;
        public static final int TYPE_CONTACT = 10;
        public static final int TYPE_MAIL = 12;
        public static final int TYPE_OPPORTUNITY = 18;
        public static final int TYPE_PRODUCT = 16;
        public static final int TYPE_TASK = 11;
        public static final int TYPE_CONTRACT = 21;
        public static final int TYPE_PATICIPANT = 19;
        public static final int TYPE_BACK_SECTION = 20;
        public static final int TYPE_PAY = 23;
        private int type;
        private String name;
        private int count;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public int getCount() {
            return count;
        }

        public void setCount(int count) {
            this.count = count;
        }

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The list position includes header views, such as the spacer from setListHeader, so they
        // are subtracted to get the adapter index. For example, with two headers, position 2 maps
        // to items[0].
        int i = position - listView.getRefreshableView().getHeaderViewsCount();

        // Taps on header rows give a negative index and are ignored.
        if (i >= 0) {
            RelatedInfoItem item = mAdapter.getItem(i);
            // The click is recorded with the row type and module value only when a module is
            // known.
            if (module != null) {
                MobileUtil.mobileClickRelatedinfo(item.getType(), module.getValue());
            }
            // Call history passes a different id extra for each module. itemId, and customerId
            // when set, must be decimal strings or Long.valueOf throws NumberFormatException.
            if (item.getType() == RelatedInfoItem.TYPE_CALL_HISTORY) {
                Intent intent = new Intent(getActivity(), CallDetailActivity.class);
                intent.putExtra("displayName", itemName);
                if (Common.Module.CUSTOMER.equals(module)) {
                    intent.putExtra("customerId", Long.valueOf(itemId));
                } else if (Common.Module.CONTACT.equals(module)) {
                    // A contact with no known customer sends -1 as the customer id, together with
                    // its own id as linkerId.
                    intent.putExtra("customerId", (customerId != null ? Long.valueOf(customerId) : Long.valueOf(-1L)));
                    intent.putExtra("linkerId", Long.valueOf(itemId));
                } else if (Common.Module.TRAIL.equals(module)) {
                    intent.putExtra("leadId", Long.valueOf(itemId));
                }
                intent.putExtra("from_module", module);
                startActivity(intent);
            } else if (item.getType() == RelatedInfoItem.TYPE_OPPORTUNITY) {

                // The module is sent by name rather than as a Serializable, unlike the
                // call-history and participant screens.
                countOpportunity(module);
                Intent intent = new Intent(getActivity(), OppoOtherActivity.class);
                intent.putExtra("module", module.getName());
                intent.putExtra("id", itemId);
                intent.putExtra("name", itemName);
                if (null != customerName) {
                    intent.putExtra("customerId", customerId);
                    intent.putExtra("customerName", customerName);
                }
                startActivity(intent);

            } else if (item.getType() == RelatedInfoItem.TYPE_PATICIPANT) {
                // The participant screen receives the manager flag read in onActivityCreated, so
                // editing rights follow the customer-module privilege.
                countPaticipant(module);
                Intent intent = new Intent(getActivity(), PaticipantActivity.class);
                intent.putExtra("id", itemId);
                intent.putExtra("module", module);
                intent.putExtra("isManager", managerPrivilege[0]);
                // This is started from the host activity with request code 33, so the result goes
                // to that activity's onActivityResult, not to this fragment.
                getActivity().startActivityForResult(intent, 33);
            } else if (item.getType() == RelatedInfoItem.TYPE_BACK_SECTION) {
                // Back-section and contract screens are started without expecting a result.
                Intent intent = new Intent(getActivity(), BackSectionActivity.class);
                intent.putExtra("id", itemId);
                intent.putExtra("module", module.getName());
                getActivity().startActivity(intent);
            } else if (item.getType() == RelatedInfoItem.TYPE_CONTRACT) {
                Intent intent = new Intent(getActivity(), ContractOtherActivity.class);
                intent.putExtra("id", itemId);
                intent.putExtra("module", module.getName());
                intent.putExtra("name", itemName);
                getActivity().startActivity(intent);
            } else if (RelatedInfoItem.TYPE_CALENDAR == item.getType()) {
                // 日历
                String createrName = DataUtils.getEmployeeName(employeeId);
                CalendarReActivity.create(getActivity(), itemId, itemName, employeeId, createrName);
            } else {
                // Every other type, such as task, mail, document, contact, competitor or product,
                // opens RelatedInfoActivity, which receives the row name and type.
                Intent intent = new Intent(getActivity(), RelatedInfoActivity.class);
                intent.putExtra("employeeId", employeeId);
                intent.putExtra("module", module.getName());
                intent.putExtra("itemId", itemId);
                intent.putExtra("itemName", itemName);
                intent.putExtra("name", item.getName());
                intent.putExtra("type", item.getType());
                if (item.getType() == RelatedInfoItem.TYPE_PRODUCT) {
                    intent.putExtra("unit", getUnit());
                }
                // The row type doubles as the request code, so a returning result can be matched
                // to the category that was opened, for example 16 for products.
                startActivityForResult(intent, item.getType());
            }
        }
    }

    /**
     * When the shared header reports a zero scroll, selection 0 is set after a 10 ms post, so this
     * list also returns to its first row.
     */
    @Override
    public void adjustScroll(int scrollHeight) {
        if (scrollHeight == 0) {

            listView.postDelayed(new Runnable() {
                public void run() {
                    listView.getRefreshableView().setSelection(0);
                }
            }, 10);
        }
    }

    @Override
    public void setFragmentPosition(int position) {
        this.fragmentId = position;
    }

    @Override
    public int getFragmentPosition() {
        return fragmentId;
    }

    public void setScrollTabHolder(ScrollTabHolder scrollTabHolder) {
        mHolder = scrollTabHolder;
    }

    /**
     * The spacer is as tall as the holder's header plus a fixed dimension, so the first row starts
     * below the shared header. For example, a 300 px header with a 16 px dimension gives a 316 px
     * spacer.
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

    @Override
    public int getFirstVisiblePosition() {
        // Reads the inner list view, whose positions count the header views as well.
        return listView.getRefreshableView().getFirstVisiblePosition();
    }

    private void countOpportunity(Common.Module module) {
        if (null == module) {
            return;
        } else if (Common.Module.CUSTOMER.equals(module)) {
        } else if (Common.Module.CUSTOMER_HIGHSEA.equals(module)) {
        }
    }

    private void countPaticipant(Common.Module module) {
        if (null == module) {
            return;
        } else if (Common.Module.CUSTOMER.equals(module)) {
        } else if (Common.Module.CUSTOMER_HIGHSEA.equals(module)) {
        } else if (Common.Module.opportunity.equals(module)) {
        }
    }

    /**
     * Sent only with product rows as the "unit" extra, and stays empty unless setUnit was called.
     */
    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

}
