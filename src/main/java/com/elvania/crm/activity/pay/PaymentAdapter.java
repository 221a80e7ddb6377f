/*
 * Renders each PaymentMode as a list row showing its logo, its name and a check icon that appears
 * only when the mode is checked. Rows are reused through a ViewHolder stored as the view's tag, so
 * the child lookups run once per inflated row. PayActivity changes the checked flags and calls
 * notifyDataSetChanged to redraw.
 */
package com.elvania.crm.activity.pay;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvania.crm.adapter.base.AbstractAdapter;
import com.elvania.saas.crm.R;

import java.util.List;

public class PaymentAdapter extends AbstractAdapter<PaymentMode> {

    public PaymentAdapter(Context context) {
        super(context);
    }

    public PaymentAdapter(Context context, List<PaymentMode> listData) {
        super(context, listData);
    }

    /**
     * Caches a row's child views; it is attached with setTag and read back when the row is
     * recycled.
     */
    class ViewHolder {
        /**
         * logo
         */
        ImageView ivLogo;

        /**
         * 支付方式名字
         */
        TextView tvName;

        /**
         * 是否被选择
         */
        ImageView ivChecked;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A null convertView means no recycled row is available, so one is inflated and its holder
        // built; otherwise the holder saved in the tag is reused.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.layout_payment_mode_item, null);
            holder = new ViewHolder();
            holder.tvName = (TextView) convertView.findViewById(R.id.payment_name);
            holder.ivLogo = (ImageView) convertView.findViewById(R.id.payment_logo);
            holder.ivChecked = (ImageView) convertView.findViewById(R.id.payment_check);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        PaymentMode mode = getItem(position);
        holder.ivLogo.setImageResource(mode.getLogoSrc());
        holder.tvName.setText(mode.getModeName());
        // Visibility is set on both branches, so a recycled row never keeps the previous item's
        // check state; GONE also frees the icon's space.
        holder.ivChecked.setVisibility(mode.isChecked() ? View.VISIBLE : View.GONE);

        return convertView;
    }
}
