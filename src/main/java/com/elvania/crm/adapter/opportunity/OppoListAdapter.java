/*
 * Shows opportunities as swipeable rows with name, customer, formatted sales amount plus unit,
 * finish date and a stage label that opens a stage picker. When module has text the action side
 * uses an empty frame layout and setActionView binds nothing; otherwise edit, transfer and delete
 * buttons call OppoUtil with the row's opportunity and employeeId. isFromMarket removes the stage
 * arrow and stage listener and hides all three actions. Once a stage is picked, the opportunity is
 * sent as a local broadcast so listeners can refresh. setItems, romoveItem and updateItem change
 * the list and refresh the view; setUnit and setFromMarket do not.
 */
package com.elvania.crm.adapter.opportunity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvania.crm.data.model.opportunity.OppoInfo;
import com.elvania.crm.data.model.opportunity.OppoStageInfo;
import com.elvania.crm.util.DisplayUtil;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.opportunity.OppoStatusOnClick;
import com.elvania.crm.util.opportunity.OppoUtil;
import com.elvania.crm.widget.swipeLayout.SwipeLayoutAdapter;
import com.elvania.saas.crm.R;

import java.math.BigDecimal;
import java.util.List;

public class OppoListAdapter extends SwipeLayoutAdapter<OppoInfo> {
    /**
     * Suffix after the sales amount; while it is null the text 元 is appended instead.
     */
    private String unit;
    /**
     * Set through setFromMarket; read at bind time, so rows already shown keep their old state
     * until rebound.
     */
    private boolean isFromMarket = false;
    /**
     * Only stored and returned here; no bind code reads it.
     */
    List<OppoStageInfo> stageInfosList = null;
    /**
     * Passed to OppoUtil and the stage click handler with every action.
     */
    private Long employeeId;
    /**
     * 若传入此参数, 则action不显示
     */
    private String module;

    public OppoListAdapter(Context context, List<OppoInfo> items, ItemClickListener listener, Long employeeId, String module) {
        // A module with text selects R.layout.frame_layout for the action side, matching the skip
        // in setActionView.
        super(context, R.layout.oppo_list_item, StringUtils.hasLength(module) ? R.layout.frame_layout : R.layout.oppo_list_action, DisplayUtil.getWindowWidth());
        this.mContext = context;
        this.items = items;
        // items must not be null here, because toString is called on it.
        Log.e("商机", "items: "+items.toString());
        this.employeeId = employeeId;
        this.itemCliclListener = listener;
        this.module = module;
    }

    public void setFromMarket(boolean flag) {
        isFromMarket = flag;
    }

    public List<OppoInfo> getItems() {
        return items;
    }

    public void setItems(List<OppoInfo> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public OppoInfo getItem(int position) {
        // Only a null list is guarded; the position must lie within 0..size-1 or List.get throws.
        return items == null ? null : items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public void setContentView(View contentView, int position, HorizontalScrollView parent) {
        super.setContentView(contentView, position, parent);
        TextView nameTv = (TextView) contentView.findViewById(R.id.oppo_list_item_name_tv);
        TextView tvCustName = (TextView) contentView.findViewById(R.id.oppo_list_item_tv_cust_name);
        TextView tvFinishDate = (TextView) contentView.findViewById(R.id.oppo_list_item_tv_finish_date);
        TextView tvSalesAmount = (TextView) contentView.findViewById(R.id.oppo_list_item_tv_sales_amount);
        TextView statusTv = (TextView) contentView.findViewById(R.id.oppo_list_item_status_tv);
        // Entries must not be null, since the fields are read without a check.
        final OppoInfo oppoInfo = getItem(position);
        nameTv.setText(oppoInfo.getName());
        tvCustName.setText(oppoInfo.getCustName());
        // The amount is turned into a BigDecimal through its string form; a missing amount passes
        // null on to numberFormat.
        String salesAmount = OppoUtil.numberFormat(oppoInfo.getSalesAmount() != null ? new BigDecimal(String.valueOf(oppoInfo.getSalesAmount())) : null, "###,##0.##");
        tvSalesAmount.setText(mContext.getString(R.string.oppo_sales_amount) + salesAmount + (getUnit() == null ? "元" : getUnit()));
        tvFinishDate.setText(mContext.getString(R.string.oppo_finish_date) + oppoInfo.getFinishDate());
        String stageName = oppoInfo.getStageName();
        // Names longer than 10 characters keep their first 7 plus "...": a 12-character name shows
        // as 7 characters and "...", 10 in all.
        if (StringUtils.hasLength(stageName) && stageName.length() > 10) {
            stageName = stageName.substring(0, 7) + "...";
        }
        statusTv.setText(stageName);
        if (isFromMarket) {
            statusTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        } else {
            statusTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.more_down_blue, 0);
            // The handler gets this adapter and the row's scroll view, and it reports the chosen
            // stage through the callback below.
            statusTv.setOnClickListener(new OppoStatusOnClick(mContext, statusTv, oppoInfo, this, parent, employeeId, new OnSelectStageListener() {
                @Override
                public void onComplete(OppoStageInfo oppoStageInfo) {
                    Bundle data = new Bundle();
                    // The broadcast carries the same OppoInfo instance this row was bound with,
                    // under the key "data".
                    data.putSerializable("data", oppoInfo);
                    Intent intent = new Intent();
                    intent.setAction("com.action.oppo.info.update");
                    if (data != null) {
                        intent.putExtras(data);
                    }
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);

                }
            }));
        }
    }

    @Override
    public void setActionView(View actionView, int position, HorizontalScrollView parent) {
        // Nothing is bound when a module is set, since the frame layout has no action ids.
        if (!StringUtils.hasLength(module)) {
            View action1 = actionView.findViewById(R.id.action_0);
            View action2 = actionView.findViewById(R.id.action_1);
            View action3 = actionView.findViewById(R.id.action_2);
            if (isFromMarket) {
                action1.setVisibility(View.GONE);
                action2.setVisibility(View.GONE);
                action3.setVisibility(View.GONE);
            } else {
                action1.setVisibility(View.VISIBLE);
                action2.setVisibility(View.VISIBLE);
                action3.setVisibility(View.VISIBLE);
                final OppoInfo oppoInfo = getItem(position);
                action1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The id is sent in its string form.
                        OppoUtil.editOppo(mContext, true, oppoInfo.getId() + "", employeeId);
                    }
                });
                action2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        OppoUtil.transferOppo(mContext, oppoInfo, employeeId);
                    }
                });
                action3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        OppoUtil.delDialog(oppoInfo, mContext, employeeId, null);
                    }
                });
                // Runs only when the three actions are visible.
                setMarginBottom(action1, action2, action3);
            }
        }

    }

    /**
     * 移除一条商机
     *
     * @param oppoInfo
     */
    public void romoveItem(OppoInfo oppoInfo) {
        // contains and remove match by OppoInfo.equals, so an equal copy removes the stored entry.
        if (items != null && items.contains(oppoInfo)) {
            items.remove(oppoInfo);
            notifyDataSetChanged();
        }
    }

    /**
     * 更新一条商机
     *
     * @param oppoInfo
     */
    public void updateItem(OppoInfo oppoInfo) {
        if (items != null && items.contains(oppoInfo)) {
            // Replaces the first entry equal to the given one with the given object, so an edited
            // copy that equals the original swaps in its new field values.
            int poistion = items.indexOf(oppoInfo);
            items.set(poistion, oppoInfo);
            notifyDataSetChanged();
        }
    }

    public List<OppoStageInfo> getStageInfosList() {
        return stageInfosList;
    }

    public void setStageInfosList(List<OppoStageInfo> stageInfosList) {
        this.stageInfosList = stageInfosList;
    }

    public interface OnSelectStageListener {
        void onComplete(OppoStageInfo oppoStageInfo);
    }

    public interface StageListListener {
        void onComplete(List<OppoStageInfo> stageInfos);
    }

    public void setEmployeeId(Long employeeId) {
        this.employeeId = employeeId;
    }

    /**
     * Gives each given action button an 11dp bottom margin; null buttons are skipped.
     */
    private void setMarginBottom(View... textView) {
        // A null or empty argument does nothing; null entries are skipped below.
        if (textView == null || textView.length < 1) {
            return;
        }
        for (View tv : textView) {
            if (tv == null) {
                continue;
            }
            // The cast requires each button to sit in a LinearLayout, otherwise
            // ClassCastException.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tv.getLayoutParams();
            float scale = mContext.getResources().getDisplayMetrics().density;
            // Converts dp to pixels, rounded by the added 0.5 before truncation: density 1.5 gives
            // 16.5 + 0.5 = 17 px, density 2 gives 22.5 truncated to 22 px.
            params.bottomMargin = (int) (11 * scale + 0.5f);
            tv.setLayoutParams(params);
        }
    }
}
