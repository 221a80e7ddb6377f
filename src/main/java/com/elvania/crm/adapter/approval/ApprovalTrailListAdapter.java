/*
 * Binds TrailInfo records into swipe-list rows that show the company name, the person's name with
 * the current search term in blue, and a status label that stays hidden unless market-activity
 * mode relabels it by visitor type. When any row is checked, every row shows its checkbox, and
 * getSelectedItems gathers the checked records in list order. setMarketParams switches the mode,
 * which also decides which parameters deleteCustomer sends. A successful delete unchecks the row
 * and announces the removed record through a local broadcast instead of editing the items list.
 * getPhoneData and MyDialogItemClickListener turn a record's numbers into dial choices and launch
 * a call.
 */
package com.elvania.crm.adapter.approval;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import com.elvania.crm.activity.call.DialingActivity;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.data.model.customer.saas.ContactsDialogData;
import com.elvania.crm.data.model.trail.TrailInfo;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.util.DisplayUtil;
import com.elvania.crm.util.PhoneUtils;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.Utils;
import com.elvania.crm.widget.customer.ListDialog;
import com.elvania.crm.widget.swipeLayout.SwipeLayoutAdapter;
import com.elvania.saas.crm.R;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.RetrofitError;

public class ApprovalTrailListAdapter extends SwipeLayoutAdapter<TrailInfo> {
    private FragmentActivity    mContext;
    private ListDialog          mDialog;
    private boolean             isFromNewTrail; //是否从市场活动进入搜索
    private String              marketId; //从市场活动进入搜索时，市场活动的id
    /**
     * Starts empty, which highlights nothing: indexOf("") is 0, so the span runs from 0 to 0.
     */
    private String              search          = "";
    private Long                employeeId; // 添加或者重新分配时，负责人的id
    /**
     * Keeps the delete request that is in flight so the next deleteCustomer call can cancel it
     * before sending another.
     */
    private RequestResult<Object> deleteCustomerRequestResult;
    /**
     * One list is reused by every getPhoneData call; each call clears and refills it, so a list
     * handed out earlier changes with it.
     */
    private List<ContactsDialogData> phoneList  = new ArrayList<ContactsDialogData>();

    /**
     * After construction, market-activity mode is off and no market id is set; setMarketParams is
     * what turns them on.
     */
    public ApprovalTrailListAdapter(FragmentActivity context, List<TrailInfo> list, ItemClickListener itemClickListener, Long employeeId) {
        super(context, R.layout.trail_list_item, R.layout.trail_list_item_action, DisplayUtil.getWindowWidth());
        this.mContext = context;
        this.items = list;
        this.employeeId = employeeId;
        this.itemCliclListener = itemClickListener;
        this.isFromNewTrail = isFromNewTrail;
        this.marketId = marketId;
    }

    public void setSearch(String search) {
        this.search = search;
    }

    public void setEmployeeId(Long employeeId) {
        this.employeeId = employeeId;
    }

    /**
     * Returns null when there is no list; otherwise a new list of the checked records in list
     * order, which is empty when none is checked.
     */
    public List<TrailInfo> getSelectedItems() {
        List<TrailInfo> selectedList = null;
        if (items == null) {
            return null;
        } else {
            selectedList = new ArrayList<TrailInfo>();
            for (int i = 0; i < items.size(); i++) {
                if (isChecked(i)) {
                    selectedList.add(items.get(i));
                }
            }
            return selectedList;
        }
    }

    public void setItems(List<TrailInfo> items) {
        // Keeps the caller's list itself rather than a copy, so later changes to it show up on the
        // next redraw.
        this.items = items;
        notifyDataSetChanged();
    }

    public List<TrailInfo> getItems() {
        return this.items;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public TrailInfo getItem(int position) {
        return items == null ? null : items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position serves as the id, so ids shift when records are added or removed.
        return position;
    }

    @Override
    public void setContentView(View view, int position, HorizontalScrollView viewGroup) {
        super.setContentView(view, position, viewGroup);
        TextView tvName = (TextView) view.findViewById(R.id.trail_item_name);
        TextView type = (TextView) view.findViewById(R.id.trail_item_type);
        // Hidden first on every bind, so a reused row never keeps an old label; only
        // handleVisitorType makes it visible again.
        type.setVisibility(View.GONE);
        TextView tvCustomerName = (TextView) view.findViewById(R.id.trail_item_customer_name);
        CheckBox cb = (CheckBox) view.findViewById(im.quar.autolayout.R.id.checkbox);
        // Reads the list directly, so this relies on the list being non-null whenever rows are
        // drawn.
        TrailInfo item = items.get(position);
        if (item != null) {
            tvName.setText(item.getCompName());
            String statusName = item.getStatusName();
            if(StringUtils.hasLength(statusName)){
                int length = statusName.length();
                // A status over 10 characters becomes its first 7 plus "...", so a 12-character
                // status shows as 10 characters; one of exactly 10 is kept whole.
                if(length > 10){
                    statusName = statusName.substring(0,7) + "...";
                }
            }
            type.setText(statusName);

            String name = item.getName();
            SpannableString spanString = new SpannableString(name);
            // With the name "Zhang Wei" and the term "Wei", the index is 6, so the blue span runs
            // from 6 to 9; no match (-1) gives start 0 and end 0, an empty span, so nothing is
            // colored.
            int index = name.indexOf(search);
            int start = index > 0 ? index : 0;
            int end = index >= 0 ? start + search.length() : 0;
            ForegroundColorSpan span = new ForegroundColorSpan(Color.BLUE);
            spanString.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            tvCustomerName.setText(spanString);

            // Checking any one row puts every row into selection mode with its checkbox shown;
            // when nothing is checked, all checkboxes hide.
            if (getCheckedItemCount() > 0) {
                cb.setVisibility(View.VISIBLE);
                cb.setChecked(isChecked(position));
            } else {
                cb.setVisibility(View.GONE);
            }
            handleNewTrailSearch(type, items.get(position));
        }

    }

    private void handleNewTrailSearch(TextView type,TrailInfo item) {
        // Only in market-activity mode: drops the label's drawables and sets its text by visitor
        // type.
        if (isFromNewTrail) {
            type.setCompoundDrawables(null, null, null, null);
            handleVisitorType(type, item);
        }
    }

    private void handleVisitorType(TextView type,TrailInfo item) {
        // "AL" shows 已分配, "AC" or "AI" show 未分配, and "AS" hides the label; any other code leaves
        // it as setContentView left it, which is hidden.
        if ("AL".equals(item.getVisitorType())) {
            type.setVisibility(View.VISIBLE);
            type.setText("已分配");
        } else if ("AC".equals(item.getVisitorType()) || "AI".equals(item.getVisitorType())) {
            type.setVisibility(View.VISIBLE);
            type.setText("未分配");
        } else if ("AS".equals(item.getVisitorType())) {
            type.setVisibility(View.GONE);
        }
    }

    @Override
    public void setActionView(View actionView, final int position, HorizontalScrollView parent) {
        // All three swipe actions are hidden, so swiping a row reveals no buttons.
        actionView.findViewById(R.id.action_0).setVisibility(View.GONE);
        actionView.findViewById(R.id.action_1).setVisibility(View.GONE);
        actionView.findViewById(R.id.action_2).setVisibility(View.GONE);
    }

    private List<ContactsDialogData> getPhoneData(TrailInfo customer) {
        // Entries come in the order company phone, mobile, other phone, each added only when
        // non-empty; the company number gets 0 as its fifth argument and the other two get 1, and
        // each carries the record's id and company name.
        phoneList.clear();
        if (customer != null) {
            if (!TextUtils.isEmpty(customer.getCompTel())) {
                phoneList.add(new ContactsDialogData(0, customer.getCompTel(), mContext.getResources().getString(R.string.company_phone), customer.getId(), 0,
                        customer.getCompName()));
            }
            if (!TextUtils.isEmpty(customer.getMobile())) {
                phoneList.add(new ContactsDialogData(0, customer.getMobile(), mContext.getResources().getString(R.string.contacts_mobile), customer.getId(), 1,
                        customer.getCompName()));
            }
            if (!TextUtils.isEmpty(customer.getTel())) {
                phoneList.add(new ContactsDialogData(0, customer.getTel(), mContext.getResources().getString(R.string.phone), customer.getId(), 1,
                        customer.getCompName()));
            }
        }
        return phoneList;
    }

    class MyDialogItemClickListener implements AdapterView.OnItemClickListener {

        /**
         * Holds the list given at construction; if that is the shared phoneList, a later
         * getPhoneData call changes what a click resolves to.
         */
        private List<ContactsDialogData> phoheList;

        public MyDialogItemClickListener(List<ContactsDialogData> phoheList) {
            this.phoheList = phoheList;
        }

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // The chooser is closed first, whether or not a call follows.
            if (mDialog != null) {
                mDialog.dismiss();
            }

            if (phoheList != null && phoheList.size() > 0) {
                // The clicked position indexes the held list; its phone type, its contact id as a
                // string, its real name and its number fill the extras passed to
                // PhoneUtils.callHbyPhone.
                Intent intent = new Intent(mContext, DialingActivity.class);
                intent.putExtra("identity", phoheList.get(position).getPhoneType());
                intent.putExtra("leadId", String.valueOf(phoheList.get(position).getContactId()));
                intent.putExtra("leadName", phoheList.get(position).getRealName());
                intent.putExtra("calleeNbr", phoheList.get(position).getData());
                PhoneUtils.callHbyPhone(mContext, intent);
            }
        }
    }

    private void deleteCustomer(final int position, final TrailInfo customer) {
        // Cancels and drops any earlier delete still in flight, so only the latest request can
        // report back.
        if (deleteCustomerRequestResult != null) {
            deleteCustomerRequestResult.cancle();
            deleteCustomerRequestResult = null;
        }
        Utils.showDialog(mContext);
        final Map<String, String> paramsMap = new HashMap<String, String>();
        int actionId;
        // Market-activity mode sends leadsIds plus visitorType with the market delete action;
        // otherwise only id is sent, with the plain trail delete action. Concatenating with ""
        // turns a null visitor type into the text "null".
        if (isFromNewTrail) {
            paramsMap.put("leadsIds", customer.getId() + "");
            paramsMap.put("visitorType", customer.getVisitorType()+ "");
            actionId = R.string.action_market_act__trail_del;
        }else {
            paramsMap.put("id", customer.getId() + "");
            actionId = R.string.action_trail_del;
        }
        // Both kinds of request carry the owner id; String.valueOf turns a null employeeId into
        // "null".
        paramsMap.put("CONSTANT_OWNERID", String.valueOf(employeeId));
        deleteCustomerRequestResult = HttpRequestProxy.getInstance().request((Type) Result.class, actionId, paramsMap, new SubRequestCallback<Object>() {

            @Override
            public void success(Object ob) {
                // The adapter's own list is not touched here: the row is unchecked and a
                // "com.action.trail_info_remove" broadcast carries a one-record list under
                // "key_trail". Any exception in these steps shows the failure toast instead, and
                // finally closes the progress dialog on both paths.
                try {
                    Utils.showToast(R.string.trail_del_success);
                    ApprovalTrailListAdapter.this.setItemChecked(position, false);
                    ArrayList<TrailInfo> list = new ArrayList<TrailInfo>();
                    list.add(customer);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("key_trail", list);
                    Intent intent = new Intent();
                    intent.setAction("com.action.trail_info_remove");
                    intent.putExtras(bundle);
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                } catch (Exception e) {
                    Utils.showToast(R.string.trail_del_fail);
                    return;
                } finally {
                    Utils.dismissDialog();
                }

            }

            @Override
            public void responseError(int exceptionCode, String content) {
                Utils.dismissDialog();
            }

            @Override
            public void serverFailure(RetrofitError error) {
                Utils.dismissDialog();
            }

        }, true);
    }

    /**
     * Redraws so every visible row picks up the new labeling rule at once.
     */
    public void setMarketParams(boolean isFromNewTrail, String marketId) {
        this.isFromNewTrail = isFromNewTrail;
        this.marketId = marketId;
        notifyDataSetChanged();
    }

}
