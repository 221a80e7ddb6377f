/*
 * Shows call records as list rows with a swipeable content part and a hidden action part, both
 * layouts and the window width handed to the base class. setContentView fills a row: a direction
 * icon, the other party's formatted number, a name, company and type label picked first by the
 * record's source and then by its linked lead, contact or customer id, and the call date.
 * setActionView wires that row's action buttons to the detail screen, contact creation and the
 * feedback list. Both read the shared items list by position, which setItems replaces and
 * refreshes.
 */
package com.elvania.crm.adapter.call;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvania.crm.activity.call.CallDetailActivity;
import com.elvania.crm.activity.call.CallFeedbackListActivity;
import com.elvania.crm.activity.customer.CustomerContactCreateActivity;
import com.elvania.crm.data.model.call.CallRecord;
import com.elvania.crm.storage.MainApplication;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.DateUtils;
import com.elvania.crm.util.DisplayUtil;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.Utils;
import com.elvania.crm.util.call.CallUtil;
import com.elvania.crm.widget.swipeLayout.SwipeLayoutAdapter;
import com.elvania.saas.crm.R;

import java.util.Date;
import java.util.List;

public class CallHistoryListAdapter extends SwipeLayoutAdapter<CallRecord> {

    /**
     * The caller's activity is kept as mContext, so the action buttons can start activities from
     * it. The list is held as given, not copied, so later changes to it by the caller show up on
     * the next refresh.
     */
    public CallHistoryListAdapter(Activity context, List<CallRecord> items, ItemClickListener itemCliclListener) {
        super(context, R.layout.call_history_list_item, R.layout.call_history_list_action,
                DisplayUtil.getWindowWidth());
        this.mContext = context;
        this.items = items;
        this.itemCliclListener = itemCliclListener;
    }

    /**
     * Each call rebinds every field a row shows, or clears it, because recycled rows arrive still
     * holding the previous record's text.
     */
    public void setContentView(View convertView, int position, HorizontalScrollView contentView) {
        super.setContentView(convertView, position, contentView);
        ViewHolder viewHolder = null;
        if (convertView == null) {
            convertView = MainApplication.getInstance().getInflater().inflate(R.layout.call_history_list_item, null);
            viewHolder = new ViewHolder();
            viewHolder.ivIconCall = (ImageView) convertView.findViewById(R.id.iv_icon_call);
            viewHolder.tvCallName = (TextView) convertView.findViewById(R.id.tv_call_name);
            viewHolder.tvCallNumber = (TextView) convertView.findViewById(R.id.tv_call_number);
            viewHolder.tvCallCompany = (TextView) convertView.findViewById(R.id.tv_from_company);
            viewHolder.tvCallTime = (TextView) convertView.findViewById(R.id.tv_call_time);
            viewHolder.tvCallType = (TextView) convertView.findViewById(R.id.tv_call_type);
            // The holder is stored under a keyed tag, with the item layout id as key, which leaves
            // the view's plain tag free.
            convertView.setTag(R.layout.call_history_list_item, viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag(R.layout.call_history_list_item);
            // A recycled view can lack the keyed holder, so it is built here the same way as for a
            // new view.
            if (viewHolder == null) {
                viewHolder = new ViewHolder();
                viewHolder.ivIconCall = (ImageView) convertView.findViewById(R.id.iv_icon_call);
                viewHolder.tvCallName = (TextView) convertView.findViewById(R.id.tv_call_name);
                viewHolder.tvCallNumber = (TextView) convertView.findViewById(R.id.tv_call_number);
                viewHolder.tvCallCompany = (TextView) convertView.findViewById(R.id.tv_from_company);
                viewHolder.tvCallTime = (TextView) convertView.findViewById(R.id.tv_call_time);
                viewHolder.tvCallType = (TextView) convertView.findViewById(R.id.tv_call_type);
                convertView.setTag(R.layout.call_history_list_item, viewHolder);
            }
        }
        CallRecord callRecord = items.get(position);
        if (callRecord != null) {
            // 设置头像
            viewHolder.ivIconCall
                    .setImageResource(callRecord.isCallOut() ? R.mipmap.call_out : R.mipmap.call_in);

            // 设置电话号码
            String callNmuber = "";
            // The counterpart is the callee on an outgoing call and the caller on an incoming one.
            // For example, an outgoing record from 100 to 200 shows 200.
            if (callRecord.isCallOut()) {
                callNmuber = callRecord.getCalleeNbr();
            } else {
                callNmuber = callRecord.getCallerNbr();
            }
            // An empty number clears the text, so a recycled row does not keep what it showed before.
            if (StringUtils.hasLength(callNmuber)) {
                viewHolder.tvCallNumber.setText(StringUtils.formatPhoneNumber(callNmuber));
            } else {
                viewHolder.tvCallNumber.setText("");
            }
            // 设置显示名称
            String showName = callRecord.getCalleeName();
            // The label is chosen by source first, so a record with source TYPE_1 shows its number
            // as the name even when it also carries a lead, contact or customer id. Ids are only
            // consulted when the source matches none of the three types, in the order lead,
            // contact, customer.
            if (callRecord.getComeFrom() == CallUtil.CALL_COMEFROM_TYPE_1) {
                viewHolder.tvCallType.setText(R.string.call_display_call);
                viewHolder.tvCallName.setText(callNmuber);
                viewHolder.tvCallCompany.setText("");
            } else if (callRecord.getComeFrom() == CallUtil.CALL_COMEFROM_TYPE_2) {
                viewHolder.tvCallType.setText(R.string.call_display_company);
                viewHolder.tvCallName.setText(showName);
                viewHolder.tvCallCompany.setText("");
            } else if (callRecord.getComeFrom() == CallUtil.CALL_COMEFROM_TYPE_3) {
                viewHolder.tvCallType.setText(R.string.call_display_local);
                viewHolder.tvCallName.setText(showName);
                viewHolder.tvCallCompany.setText("");
            } else if (callRecord.getLeadId() > 0) {
                viewHolder.tvCallName.setText(
                        StringUtils.hasLength(callRecord.getLeadName()) ? callRecord.getLeadName() : callNmuber);
                viewHolder.tvCallCompany.setText("");
                viewHolder.tvCallType.setText(R.string.call_display_lead);
            } else if (callRecord.getLinkerId() > 0) {
                showName = callRecord.getContactName();
                if (StringUtils.hasLength(showName)) {
                    viewHolder.tvCallName.setText(callRecord.getContactName());
                } else {
                    viewHolder.tvCallName.setText(callNmuber);
                }

                // The company line appears only when linker info is present and the contact name
                // is non-empty. A contact shown by number alone gets no company.
                if (callRecord.getLinkerInfo() != null && StringUtils.hasLength(callRecord.getContactName())) {
                    viewHolder.tvCallCompany.setText(callRecord.getOnlyCustomerName());
                } else {
                    viewHolder.tvCallCompany.setText("");
                }
                viewHolder.tvCallType.setText(R.string.call_display_contact);
            } else if (callRecord.getCustomerId() > 0) {
                viewHolder.tvCallCompany.setText("");
                viewHolder.tvCallName.setText(
                        StringUtils.hasLength(callRecord.getCustomerName()) ? callRecord.getCustomerName() : callNmuber);
                viewHolder.tvCallType.setText(R.string.call_display_customer);
            } else {
                viewHolder.tvCallCompany.setText("");
                viewHolder.tvCallName.setText("");
                viewHolder.tvCallType.setText("");
            }

            // 设置呼叫时间
            viewHolder.tvCallTime
                    .setText(DateUtils.getDateString(new Date(Long.valueOf(callRecord.getLastCallTime())), "yyyy-MM-dd"));
        }
    }

    /**
     * Each listener captures this position's record, so it must be rebound on every call for a
     * recycled row to act on the right record.
     */
    public void setActionView(View convertView, int position, HorizontalScrollView actionView) {
        final CallRecord callRecord = items.get(position);
        if (callRecord != null) {
            convertView.findViewById(R.id.action_0).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent callDetailIntent = new Intent(mContext, CallDetailActivity.class);
                    String displayName = "";
                    // The detail screen's name follows a different precedence from the row label:
                    // attached lead info, then linker info, then the source types TYPE_2 and
                    // TYPE_3, then the customer name. An empty result falls back to the
                    // counterpart number.
                    if (callRecord.getLeadInfo() != null) {
                        displayName = callRecord.getLeadName();
                    } else if (callRecord.getLinkerInfo() != null) {
                        displayName = callRecord.getContactName();
                    } else if (callRecord.getComeFrom() == CallUtil.CALL_COMEFROM_TYPE_2) {
                        // 外部号码
                        displayName = callRecord.getCalleeName();
                    } else if (callRecord.getComeFrom() == CallUtil.CALL_COMEFROM_TYPE_3) {
                        // 本地号码
                        displayName = callRecord.getCalleeName();
                    } else {
                        displayName = callRecord.getCustomerName();
                    }
                    if (StringUtils.hasLength(displayName) == false) {
                        if (callRecord.isCallOut()) {
                            displayName = callRecord.getCalleeNbr();
                        } else {
                            displayName = callRecord.getCallerNbr();
                        }
                    }
                    // The detail screen receives the name together with the record id, the
                    // customer, linker and lead ids, and the source type.
                    callDetailIntent.putExtra("displayName", displayName);// 名字
                    callDetailIntent.putExtra("recordId", callRecord.getRecordId()); // 该条记录的id
                    callDetailIntent.putExtra("customerId", callRecord.getCustomerId());
                    callDetailIntent.putExtra("linkerId", callRecord.getLinkerId());
                    callDetailIntent.putExtra("leadId", callRecord.getLeadId());
                    callDetailIntent.putExtra("comeFrom", callRecord.getComeFrom());
                    mContext.startActivity(callDetailIntent);
                }
            });

            // Contact creation is offered only for sources TYPE_1 and TYPE_3. Visibility is set in
            // both branches so a recycled row does not keep the previous record's button.
            if (callRecord.getComeFrom() == CallUtil.CALL_COMEFROM_TYPE_1
                    || callRecord.getComeFrom() == CallUtil.CALL_COMEFROM_TYPE_3) {
                convertView.findViewById(R.id.action_1).setVisibility(View.VISIBLE);
                convertView.findViewById(R.id.action_1).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The "add" right on "Contact" is checked for the current user when the
                        // button is clicked, not when the row is bound.
                        boolean isPrivileged = DataUtils.isPrivileged("Contact", "add", DataUtils.getUserId());
                        if (isPrivileged) {
                            String number = "";
                            if (callRecord.isCallOut()) {
                                number = callRecord.getCalleeNbr();
                            } else {
                                number = callRecord.getCallerNbr();
                            }
                            // Only a non-empty number that passes either the mobile or the
                            // landline check is passed on as the new contact's number. Anything
                            // else shows an invalid-number toast.
                            if (StringUtils.hasLength(number)
                                    && (StringUtils.checkMobile(number) || StringUtils.checkPhone(number))) {
                                Intent intent = new Intent(mContext, CustomerContactCreateActivity.class);
                                intent.putExtra("contact_number", number);
                                mContext.startActivity(intent);
                            } else {
                                Utils.showToast(R.string.call_error_number_illegal);
                            }
                        } else {
                            // Without the add right, a toast tells the user they may not add
                            // contacts.
                            Utils.showToast("没有添加联系人权限");
                        }
                    }
                });
            } else {
                convertView.findViewById(R.id.action_1).setVisibility(View.GONE);
            }

            // The feedback action is shown only when the last call time falls on today. Otherwise
            // it is hidden, which also resets recycled rows.
            if (DateUtils.isToday(callRecord.getLastCallTime())) {
                convertView.findViewById(R.id.action_2).setVisibility(View.VISIBLE);
                convertView.findViewById(R.id.action_2).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent callDetailIntent = new Intent(mContext, CallFeedbackListActivity.class);
                        String displayName = "";
                        if (callRecord.getLeadInfo() != null) {
                            displayName = callRecord.getLeadName();
                        } else if (callRecord.getLinkerInfo() != null) {
                            displayName = callRecord.getContactName();
                        } else if (callRecord.getComeFrom() == CallUtil.CALL_COMEFROM_TYPE_2) {
                            // 外部号码
                            displayName = callRecord.getCalleeName();
                        } else if (callRecord.getComeFrom() == CallUtil.CALL_COMEFROM_TYPE_3) {
                            // 本地号码
                            displayName = callRecord.getCalleeName();
                        } else {
                            displayName = callRecord.getCustomerName();
                        }
                        if (StringUtils.hasLength(displayName) == false) {
                            if (callRecord.isCallOut()) {
                                displayName = callRecord.getCalleeNbr();
                            } else {
                                displayName = callRecord.getCallerNbr();
                            }
                        }
                        callDetailIntent.putExtra("displayName", displayName);// 名字
                        callDetailIntent.putExtra("recordId", callRecord.getRecordId()); // 该条记录的id
                        callDetailIntent.putExtra("customerId", callRecord.getCustomerId());
                        callDetailIntent.putExtra("linkerId", callRecord.getLinkerId());
                        callDetailIntent.putExtra("leadId", callRecord.getLeadId());
                        callDetailIntent.putExtra("comeFrom", callRecord.getComeFrom());
                        // Besides the same extras the detail screen gets, the feedback list also
                        // receives the whole record.
                        callDetailIntent.putExtra("callRecordData", callRecord);
                        mContext.startActivity(callDetailIntent);
                    }
                });
            } else {
                convertView.findViewById(R.id.action_2).setVisibility(View.GONE);
            }
        }
    }

    /**
     * 设置数据并刷新列表
     */
    public void setItems(List<CallRecord> items) {
        // The new list replaces the old reference, and the refresh makes every visible row rebind
        // through setContentView and setActionView.
        this.items = items;
        notifyDataSetChanged();
    }

    public List<CallRecord> getItems() {
        return items;
    }

    static class ViewHolder {
        ImageView ivIconCall;

        TextView tvCallName;

        TextView tvCallNumber;

        TextView tvCallCompany;

        TextView tvCallTime;

        TextView tvCallType;

    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the view shows no rows instead of failing.
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        // With a null list this returns null. Otherwise an out-of-range position throws from the
        // list.
        return items == null ? null : items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they are not stable across setItems.
        return position;
    }
}
