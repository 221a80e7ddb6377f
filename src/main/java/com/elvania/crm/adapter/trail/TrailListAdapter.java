/*
 * Binds trail records to swipeable list rows: the front view shows the company name, a shortened
 * status label that opens a status picker, the contact name and a selection checkbox, and the
 * action view behind it offers edit, call, tag and delete. setMarketParams switches the adapter
 * into a market mode that shows a visitor-type label instead of the status, hides the call and tag
 * actions, and changes the edit extras and the delete request. Edit and tag open activities for
 * result through the hosting FragmentActivity. Delete checks the privilege, asks for confirmation
 * and sends a request. On success it announces the removed trail through a local broadcast and
 * leaves the list itself unchanged.
 */
package com.elvania.crm.adapter.trail;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import com.elvania.crm.activity.Trail.TrailCreateActivity;
import com.elvania.crm.activity.call.DialingActivity;
import com.elvania.crm.activity.tag.TagActivity;
import com.elvania.crm.adapter.customer.ContactsDialogAdapter;
import com.elvania.crm.data.constant.Common;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.data.model.customer.saas.ContactsDialogData;
import com.elvania.crm.data.model.opportunity.OppoStageInfo;
import com.elvania.crm.data.model.trail.TrailInfo;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.DisplayUtil;
import com.elvania.crm.util.PhoneUtils;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.Utils;
import com.elvania.crm.util.trail.TrailStatusOnclick;
import com.elvania.crm.widget.customer.ConfirmDialog;
import com.elvania.crm.widget.customer.ListDialog;
import com.elvania.crm.widget.swipeLayout.SwipeLayoutAdapter;
import com.elvania.saas.crm.R;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.RetrofitError;

/**
 * The constructor hands the two row layouts and the screen width to the swipe base class and
 * stores the caller's list by reference in the inherited items field. items may be null, which
 * getCount and getItem treat as an empty list.
 */
public class TrailListAdapter extends SwipeLayoutAdapter<TrailInfo> {
    /**
     * Phone picker from the most recent call action; the dialog's item listener dismisses it
     * before dialling.
     */
    private ListDialog mDialog;
    /**
     * Buffer reused by getPhoneData: it is cleared and refilled on each call, so the list given to
     * a dialog is this same object, not a copy.
     */
    private List<ContactsDialogData> phoneList = new ArrayList<ContactsDialogData>();

    private FragmentActivity mContext;
    /**
     * Gates edit and delete through DataUtils.isPrivileged, is sent as CONSTANT_OWNERID on delete,
     * and is passed to each row's status picker.
     */
    private Long employeeId;
    /**
     * Pending delete request, kept so that a new delete cancels the previous one first.
     */
    private RequestResult<Object> deleteCustomerRequestResult;
    /**
     * True in market mode; changed only through setMarketParams.
     */
    private boolean isFromNewTrail;
    /**
     * Market activity id, sent to the edit screen only in market mode.
     */
    private String marketId;

    public TrailListAdapter(FragmentActivity context, List<TrailInfo> list, ItemClickListener itemCliclListener,
            Long employeeId) {
        super(context, R.layout.trail_list_item, R.layout.trail_list_item_action, DisplayUtil.getWindowWidth());
        mContext = context;
        items = list;
        this.employeeId = employeeId;
        this.itemCliclListener = itemCliclListener;
    }

    /**
     * Does not redraw: status pickers already bound keep the id they were built with until their
     * rows are bound again.
     */
    public void setEmployeeId(Long employeeId) {
        this.employeeId = employeeId;
    }

    /**
     * Walks every position and collects those the base class reports as checked, in list order;
     * returns null, not an empty list, when items is null.
     */
    public List<TrailInfo> getSelectedItems() {
        List<TrailInfo> ret = null;
        if (null != items) {
            ret = new ArrayList<TrailInfo>();
            for (int i = 0; i < items.size(); i++) {
                if (isChecked(i)) {
                    ret.add(items.get(i));
                }
            }
        }

        return ret;
    }

    /**
     * Swaps the backing list by reference and redraws.
     */
    public void setItems(List<TrailInfo> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public List<TrailInfo> getItems() {
        return items;
    }

    @Override
    public int getCount() {
        return null == items ? 0 : items.size();
    }

    @Override
    public TrailInfo getItem(int position) {
        return null == items ? null : items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change when the list changes.
        return position;
    }

    @Override
    public void setContentView(View contentview, final int position, HorizontalScrollView parent) {
        super.setContentView(contentview, position, parent);

        TextView name = (TextView) contentview.findViewById(R.id.trail_item_name);
        TextView type = (TextView) contentview.findViewById(R.id.trail_item_type);
        TextView customerName = (TextView) contentview.findViewById(R.id.trail_item_customer_name);
        CheckBox checkBox = (CheckBox) contentview.findViewById(im.quar.autolayout.R.id.checkbox);

        final TrailInfo trailInfo = items.get(position);
        if (null != trailInfo) {
            name.setText(trailInfo.getCompName());
            String statusName = trailInfo.getStatusName();

            // Labels longer than 10 characters are cut to their first 7 plus "...", so a
            // 12-character name is shown in 10 characters; 10 or fewer are kept whole.
            if (StringUtils.hasLength(statusName) && statusName.length() > 10) {
                statusName = statusName.substring(0, 7) + "...";
            }
            type.setText(statusName);
            // The picker gets the trail id as a string and the current employeeId. On selection
            // only the in-memory status name is replaced and the list invalidated, so the new
            // label shows without a reload.
            type.setOnClickListener(new TrailStatusOnclick(mContext, String.valueOf(trailInfo.getId()), employeeId,
                    new TrailStatusOnclick.SelectItemListener() {
                        @Override
                        public void selListener(OppoStageInfo oppoStageInfo) {
                            String statusName = oppoStageInfo.getStatusName();
                            trailInfo.setStatusName(statusName);
                            notifyDataSetInvalidated();
                        }
                    }));
            customerName.setText(trailInfo.getName());

            // Checkboxes appear on every row only while at least one row is checked, so selection
            // mode starts with the first check and ends when none remain.
            if (getCheckedItemCount() > 0) {
                checkBox.setVisibility(View.VISIBLE);
                checkBox.setChecked(isChecked(position));
            } else {
                checkBox.setVisibility(View.GONE);
            }

            // Runs last so that in market mode it can replace the status text and drawable set
            // above.
            handleNewTrailSearch(type, items.get(position));
        }
    }

    private void handleNewTrailSearch(TextView type, TrailInfo trailInfo) {
        // Outside market mode nothing changes, so the status label keeps its text and drawables.
        if (isFromNewTrail) {
            type.setCompoundDrawables(null, null, null, null);
            handleVisitorType(type, trailInfo);
        }
    }

    /**
     * Maps the visitor-type code to a fixed label: AL gives the first text, AC or AI the second,
     * AS hides the view. Any other code, null included, leaves text and visibility untouched.
     */
    private void handleVisitorType(TextView type, TrailInfo trailInfo) {
        if ("AL".equals(trailInfo.getVisitorType())) {
            type.setVisibility(View.VISIBLE);
            type.setText("已分配");
        } else if ("AC".equals(trailInfo.getVisitorType())
                || "AI".equals(trailInfo.getVisitorType())) {
            type.setVisibility(View.VISIBLE);
            type.setText("未分配");
        } else if ("AS".equals(trailInfo.getVisitorType())) {
            type.setVisibility(View.GONE);
        }
    }

    @Override
    public void setActionView(View actionView, final int position, HorizontalScrollView parent) {
        final TrailInfo customer = getItem(position);

        actionView.findViewById(R.id.action_0).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Editing needs the update privilege on Leads for employeeId; without it only a
                // toast appears.
                if (!DataUtils.isPrivileged("Leads", "update", employeeId)) {
                    Utils.showToast("没有编辑权限");
                } else {
                    Intent intent = new Intent(mContext, TrailCreateActivity.class);
                    intent.putExtra("isEdit", true);
                    intent.putExtra("mCustomerId", "" + customer.getId());
                    // Market mode also passes the visitor type and market activity id so the edit
                    // screen can handle that kind of trail.
                    if (isFromNewTrail) {
                        intent.putExtra("type", customer.getVisitorType());
                        intent.putExtra("marketActId", marketId);
                    }
                    // Started through the hosting activity, so its onActivityResult receives
                    // request code 40005.
                    mContext.startActivityForResult(intent, 40005);
                }
            }
        });

        actionView.findViewById(R.id.action_1).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                List<ContactsDialogData> phoneList = getPhoneData(customer);
                // With no non-empty number only a toast is shown and no dialog opens.
                if (phoneList != null && phoneList.size() > 0) {
                    mDialog = new ListDialog(mContext);
                    mDialog.setAdapter(new ContactsDialogAdapter(mContext, phoneList));
                    // The listener gets the same list object as the dialog adapter, so positions
                    // clicked in the dialog index the entries shown.
                    mDialog.setOnItemClickListener(new MyDialogItemClickListener(phoneList));
                    mDialog.show();
                } else {
                    Utils.showToast(R.string.trail_tip_not_conteacts);
                }
            }
        });

        final View tagView = actionView.findViewById(R.id.action_tag);
        tagView.setVisibility(View.VISIBLE);
        tagView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent tagIntent = new Intent(mContext, TagActivity.class);
                tagIntent.putExtra("module", Common.Module.TRAIL);
                tagIntent.putExtra("id", customer.getId());
                tagIntent.putExtra("flag", true);

                if (customer.getTags() != null) {
                    // Existing tags are passed only when present, cast to Serializable for the
                    // extra.
                    tagIntent.putExtra("tags", (Serializable) customer.getTags());
                }

                // Result arrives in the hosting activity under request code 40014.
                mContext.startActivityForResult(tagIntent, 40014);
            }
        });

        // Visibility is set in both branches because action views are recycled; setting it in only
        // one would carry a hidden call or tag button over to another row.
        if (isFromNewTrail) {
            actionView.findViewById(R.id.action_1).setVisibility(View.GONE);
            tagView.setVisibility(View.GONE);
        } else {
            actionView.findViewById(R.id.action_1).setVisibility(View.VISIBLE);
            tagView.setVisibility(View.VISIBLE);
        }

        actionView.findViewById(R.id.action_2).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (null != customer) {
                    // Deleting needs the delete privilege on Leads; the confirmation dialog is
                    // shown only after that check passes.
                    if (!DataUtils.isPrivileged("Leads", "delete", employeeId)) {
                        Utils.showToast("没有删除权限");
                    } else {
                        final ConfirmDialog confirmDialog = new ConfirmDialog(mContext);
                        confirmDialog.setMessageText(mContext.getResources().getString(
                                R.string.trail_tip_delete_message));
                        confirmDialog.setShowConfirm(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                confirmDialog.dismiss();
                                // position was captured when the action view was bound and is used
                                // to uncheck that row after success.
                                deleteCustomer(position, customer);
                            }
                        });
                        confirmDialog.show();
                    }
                }
            }
        });
    }

    /**
     * Adds the company phone, mobile and landline in that order, skipping empty ones. Each entry
     * carries the trail id and company name with its number and label. A null trail gives an empty
     * list.
     */
    private List<ContactsDialogData> getPhoneData(TrailInfo trailInfo) {
        phoneList.clear();

        if (trailInfo != null) {
            if (!TextUtils.isEmpty(trailInfo.getCompTel())) {
                phoneList.add(new ContactsDialogData(0, trailInfo.getCompTel(), mContext
                        .getResources().getString(R.string.company_phone), trailInfo.getId(), 0, trailInfo.getCompName()));
            }
            if (!TextUtils.isEmpty(trailInfo.getMobile())) {
                phoneList.add(new ContactsDialogData(0, trailInfo.getMobile(), mContext
                        .getResources().getString(R.string.contacts_mobile), trailInfo.getId(), 1, trailInfo.getCompName()));
            }
            if (!TextUtils.isEmpty(trailInfo.getTel())) {
                phoneList.add(new ContactsDialogData(0, trailInfo.getTel(), mContext
                        .getResources().getString(R.string.phone), trailInfo.getId(), 1, trailInfo.getCompName()));
            }
        }
        return phoneList;
    }

    private void deleteCustomer(final int position, final TrailInfo customer) {
        // Cancels any delete still in flight so that only the latest request's callback runs.
        if (deleteCustomerRequestResult != null) {
            deleteCustomerRequestResult.cancle();
            deleteCustomerRequestResult = null;
        }
        // The progress dialog is dismissed in all three callback paths below.
        Utils.showDialog(mContext);
        Map<String, String> paramsMap = new HashMap<String, String>();
        int action = 0;
        // Market mode sends leadsIds with the visitor type to the market-activity delete action;
        // otherwise the trail id goes to the plain delete action.
        if (isFromNewTrail) {
            paramsMap.put("leadsIds", "" + customer.getId());
            paramsMap.put("visitorType", "" + customer.getVisitorType());
            action = R.string.action_market_act__trail_del;
        } else {
            paramsMap.put("id", "" + customer.getId());
            action = R.string.action_trail_del;
        }
        paramsMap.put("CONSTANT_OWNERID", String.valueOf(employeeId));
        deleteCustomerRequestResult = HttpRequestProxy.getInstance().request((Type) Result.class, action, paramsMap,
                new SubRequestCallback<Object>() {
                    @Override
                    public void success(Object result) {
                        try {
                            Utils.showToast(R.string.trail_del_success);
                            // Unchecks the deleted row so it no longer counts in getSelectedItems
                            // or keeps selection mode on.
                            setItemChecked(position, false);

                            // Receivers get the removed trail as a one-element list under
                            // key_trail; the adapter does not remove it from items itself.
                            ArrayList<TrailInfo> trailInfoList = new ArrayList<TrailInfo>();
                            trailInfoList.add(customer);

                            Bundle b = new Bundle();
                            b.putSerializable("key_trail", trailInfoList);
                            Intent intent = new Intent();
                            intent.setAction("com.action.trail_info_remove");
                            intent.putExtras(b);
                            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
                        } catch (Exception e) {
                            // Any exception while notifying shows the failure toast even though
                            // the server call succeeded.
                            Utils.showToast(R.string.trail_del_fail);
                        } finally {
                            Utils.dismissDialog();
                        }
                    }

                    @Override
                    public void responseError(int resultCode, String resultMessage) {
                        Utils.dismissDialog();
                    }

                    @Override
                    public void serverFailure(RetrofitError retrofitError) {
                        Utils.dismissDialog();
                    }
                }, true);
    }

    public void setMarketParams(boolean isFromNewTrail, String marketId) {
        this.isFromNewTrail = isFromNewTrail;
        this.marketId = marketId;
        // Redraws so every row rebinds its status label and action buttons for the new mode.
        this.notifyDataSetChanged();
    }

    /**
     * Dials the number picked in the phone dialog, indexing the list it was built with.
     */
    class MyDialogItemClickListener implements AdapterView.OnItemClickListener {
        private List<ContactsDialogData> phoheList;

        public MyDialogItemClickListener(List<ContactsDialogData> phoheList) {
            this.phoheList = phoheList;
        }

        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
            if (mDialog != null) {
                mDialog.dismiss();
            }

            // The intent carries the entry's phone type, trail id, name and number, and goes to
            // PhoneUtils.callHbyPhone rather than being started directly.
            if (phoheList != null && phoheList.size() > 0) {
                Intent intent = new Intent(mContext, DialingActivity.class);
                intent.putExtra("identity", phoheList.get(position).getPhoneType());// 身份
                intent.putExtra("leadId", String.valueOf(phoheList.get(position).getContactId()));
                intent.putExtra("leadName", phoheList.get(position).getRealName());
                intent.putExtra("calleeNbr", phoheList.get(position).getData());
                PhoneUtils.callHbyPhone(mContext, intent);
            }
        }
    }
}
