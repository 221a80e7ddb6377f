/*
 * Backs a list of market activities that the user ticks on and off, where each row shows the
 * activity name, a status or fee text and a check icon. A Boolean list kept parallel to the items
 * and seeded from each item's checked flag holds the tick state. getView recycles rows through
 * ViewHolder and hands binding to handleDataInfo, which draws the icon from that list and copies
 * the state back into the item. Row clicks and setAllCheckOrAllRemove change the list and then
 * call notifyDataSetChanged, so the next bind pushes the new state into the items.
 */
package com.elvania.crm.mvp.market.adapter;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvania.crm.mvp.market.bean.MarketActListInfo;
import com.elvania.crm.util.UserInfoUtil;
import com.elvania.saas.crm.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 市场活动Adapter
 * 
 */
public class MarketSignEditAdapter extends BaseAdapter {

    /**
     * Display mode; the value 2 makes the status view visible and lets it show the fee in place of
     * the status text.
     */
    private final int type;

    private final Context mContext;

    /**
     * 市场活动List集合
     */
    private List<MarketActListInfo.DataBean.MarketActInfo> items;

    // 布局填充
    private LayoutInflater inflater = null;

    /**
     * Tick state by position, kept parallel to items; handleDataInfo reads it with the row
     * position, so it needs an entry for every position that gets bound.
     */
    private List<Boolean> mCheckItemState;

    /**
     * 构造方法
     *
     * @param context
     * @param datas
     * @param type
     */
    public MarketSignEditAdapter(final Activity context, List<MarketActListInfo.DataBean.MarketActInfo> datas, int type) {
        this.mContext = context;
        this.items = datas;
        this.type = type;
        this.inflater = LayoutInflater.from(context);
        mCheckItemState = new ArrayList<>();
        initData();
    }

    /**
     * Copies each item's checked flag into mCheckItemState at the same index, so the tick state
     * starts as a snapshot of the data.
     */
    private void initData() {
        for (int i = 0; i < items.size(); i++) {
            mCheckItemState.add(i, items.get(i).isChecked());
        }

    }

    /*
     * (non-Javadoc)
     *
     * @see android.widget.Adapter#getCount()
     */
    @Override
    public int getCount() {
        return (null == items ? 0 : items.size());
    }

    /*
     * (non-Javadoc)
     *
     * @see android.widget.Adapter#getItem(int)
     */
    @Override
    public Object getItem(int position) {
        return null == items ? null : items.get(position);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.widget.Adapter#getItemId(int)
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.widget.Adapter#getView(int, android.view.View,
     * android.view.ViewGroup)
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.market_active_sign_list_item, null);
            holder = new ViewHolder();
            holder.itemView = convertView;
            holder.mActNameTv = (TextView) convertView.findViewById(R.id.market_act_list_item_name);
            holder.mArrowIv = (ImageView) convertView.findViewById(R.id.market_act_list_item_arrow);
            holder.mCheckBox = (ImageView) convertView.findViewById(R.id.comm_item_check);
            holder.mActSelectStatus = (TextView) convertView.findViewById(R.id.market_act_list_item_status);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final MarketActListInfo.DataBean.MarketActInfo marketActInfo = items.get(position);
        handleDataInfo(holder.mActNameTv, holder.mArrowIv, holder.mCheckBox, holder.mActSelectStatus, marketActInfo, position);

        // A new listener is set on every bind, so a recycled row toggles the position it now
        // shows; after the flip, notifyDataSetChanged rebinds and handleDataInfo writes the new
        // state into the item.
        holder.itemView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mCheckItemState.set(position, !mCheckItemState.get(position));
                notifyDataSetChanged();

            }
        });
        return convertView;
    }

    public void addData(List<MarketActListInfo.DataBean.MarketActInfo> data) {
        items.addAll(data);
        initData();
        this.notifyDataSetChanged();
    }

    public void clearData() {
        if (null != items) {
            items.clear();
            this.notifyDataSetChanged();
        }
    }

    private void handleDataInfo(TextView mNameTv, ImageView mArrowIv, ImageView mCheckBox, TextView mSelectStatus,
            MarketActListInfo.DataBean.MarketActInfo marketActInfo, final int position) {
        // These settings are applied on every bind because a recycled row keeps whatever an
        // earlier position left on its views.
        mSelectStatus.setTextColor(mContext.getResources().getColor(R.color.call_dialing_system_pressed));
        mSelectStatus.setClickable(false);
        mArrowIv.setVisibility(View.GONE);
        mCheckBox.setVisibility(View.VISIBLE);
        if (type == 2) {
            mSelectStatus.setVisibility(View.VISIBLE);
        }
        // The icon follows mCheckItemState, and the item's own flag is overwritten to match, so
        // the items carry the tick state when the caller reads them back.
        if (mCheckItemState.get(position)) {
            mCheckBox.setBackgroundResource(R.mipmap.checked);
            items.get(position).setChecked(true);
        } else {
            mCheckBox.setBackgroundResource(R.mipmap.unchecked);
            items.get(position).setChecked(false);
        }
        if (marketActInfo == null) {
            return;
        }

        if (marketActInfo.getOriginName() != null) {
            mNameTv.setText(marketActInfo.getOriginName());
        } else {
            mNameTv.setText("");
        }

        // When type is 2 and the pay standard turned into text is not empty, the fee followed by
        // UserInfoUtil.unit is shown; otherwise the status value is shown, or an empty string if
        // there is none.
        if (TextUtils.isEmpty(marketActInfo.getPayStandar() + "") || type != 2) {
            if (!TextUtils.isEmpty(marketActInfo.getStatusVal())) {
                mSelectStatus.setText(marketActInfo.getStatusVal());
            } else {
                mSelectStatus.setText("");
            }
        } else {
            mSelectStatus.setText(marketActInfo.getPayStandar() + UserInfoUtil.unit);
        }
    }

    public static class ViewHolder {
        public View itemView;

        public TextView mActNameTv;

        public TextView mActSelectStatus;

        public ImageView mArrowIv;

        public ImageView mCheckBox;
    }

    /**
     * Updates both the items' flags and mCheckItemState so the two stay in step, then rebinds
     * every row.
     */
    public void setAllCheckOrAllRemove(boolean isAllSelect) {
        for (int i = 0; i < items.size(); i++) {
            items.get(i).setChecked(isAllSelect);
            mCheckItemState.set(i, isAllSelect);
        }
        notifyDataSetChanged();
    }

}
