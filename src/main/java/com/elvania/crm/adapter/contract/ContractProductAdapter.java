/*
 * Binds contract product rows in a swipeable list: each row shows name, unit price, quantity and a
 * computed total. When approval mode is on, the row also gets a badge, with struck-through old
 * values shown beside new ones. Swiping exposes edit and delete actions. Edit opens the product
 * detail screen through the owning fragment with request code 9013. Delete asks for confirmation,
 * sends a server delete for products with a positive id, and removes the row from the adapter's
 * own list. setUnit and setApprovalFlag are read only when a row binds, so they must be set before
 * the list is drawn.
 */
package com.elvania.crm.adapter.contract;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.text.SpannableString;
import android.text.style.StrikethroughSpan;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import com.elvania.crm.activity.opportunity.OppoProductDetailActivity;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.data.model.contract.ContractProductInfo;
import com.elvania.crm.fragment.opportunity.OppoProductFragment;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.util.DisplayUtil;
import com.elvania.crm.util.Utils;
import com.elvania.crm.util.opportunity.OppoUtil;
import com.elvania.crm.widget.customer.ConfirmDialog;
import com.elvania.crm.widget.swipeLayout.SwipeLayoutAdapter;
import com.elvania.saas.crm.R;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.RetrofitError;

public class ContractProductAdapter extends SwipeLayoutAdapter<ContractProductInfo> {

    private FragmentActivity activity;
    private Context context;
    private OppoProductFragment fragment;
    private List<ContractProductInfo> items;
    /**
     * Opportunity id sent as "oppoId" both in the edit intent and in the server delete request.
     */
    private Long id;
    /**
     * Suffix appended to every price and total string; until setUnit is called it is null, and
     * Java string concatenation would then append the text "null".
     */
    private String unit;
    /**
     * Defaults to false, so badges and old/new comparisons appear only after
     * setApprovalFlag(true).
     */
    private boolean approvalFlag;

    /**
     * The context is cast to FragmentActivity, so passing any other Context throws
     * ClassCastException here; the base class gets the row layout, the trail action layout and the
     * window width.
     */
    public ContractProductAdapter(Context context, OppoProductFragment fragment, List<ContractProductInfo> items, ItemClickListener<ContractProductInfo> itemClickListener, Long id) {
        super(context, R.layout.contract_product_item, R.layout.trail_list_item_action, DisplayUtil.getWindowWidth());
        this.context = context;
        this.activity = (FragmentActivity) context;
        this.fragment = fragment;
        this.items = items;
        this.itemCliclListener = itemClickListener;
        this.id = id;

    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    /**
     * Fills one row from the item at position; price and total carry the adapter's unit, while
     * quantity carries the item's own unit.
     */
    @Override
    public void setContentView(View contentView, final int position, HorizontalScrollView container) {
        super.setContentView(contentView, position, container);
        // A new holder is built on every bind, so every view lookup runs again each time.
        final ViewHolder holder = new ViewHolder(contentView);

        final ContractProductInfo contractProductInfo = getItem(position);
        if (contractProductInfo != null) {
            holder.productName.setText(contractProductInfo.getProductName());
            // Price uses the pattern with two fixed decimals and is kept in salePrice so the
            // approval branch can strike it through later.
            String salePrice = OppoUtil.numberFormat(
                    new BigDecimal(contractProductInfo.getSalePrice()), "###,###.00")
                    + unit;
            holder.productPrice.setText(salePrice);

            // Optional decimals drop trailing zeros, so a number of 1500.0 becomes "1,500" and 2.5
            // becomes "2.5" before the item unit is appended.
            DecimalFormat bf = new DecimalFormat("###,###.##");
            String number = bf.format(contractProductInfo.getNumber()) + contractProductInfo.getUnit();
            holder.productCount.setText(number);

            // The total is computed here as price times number rather than read from the item; for
            // example 12.5 × 4 gives 50.0.
            double totalCount = contractProductInfo.getSalePrice() * contractProductInfo.getNumber();
            String sumPrice = OppoUtil.numberFormat(new BigDecimal(totalCount), "###,###.##")
                    + unit;
            holder.productTotal.setText(sumPrice);

            // Only modify types 1, 2 and 3 change the row; any other value leaves the badge and
            // colours as they are.
            if (approvalFlag) {
                switch (contractProductInfo.getModifyType()) {
                    case 1:
                        holder.modifyType.setText("修改");
                        holder.modifyType.setBackgroundResource(R.drawable.product_blue_shape);

                        // Price, number and total are compared separately, and only a changed
                        // field gets the strikethrough and its new value; the total comparison
                        // uses the stored sumProduct fields, not the totalCount computed above.
                        if (contractProductInfo.getSalePrice() != contractProductInfo.getSalePriceNew()) {
                            String salePriceNew = OppoUtil.numberFormat(
                                    new BigDecimal(contractProductInfo.getSalePriceNew()), "###,###.00")
                                    + unit;
                            setModifyText(holder.productPrice, holder.productPriceNew, salePrice, salePriceNew);
                        }
                        if (contractProductInfo.getNumber() != contractProductInfo.getNumberNew()) {
                            String numberNew = bf.format(contractProductInfo.getNumberNew()) + contractProductInfo.getUnit();
                            setModifyText(holder.productCount, holder.productCountNew, number, numberNew);
                        }
                        if (contractProductInfo.getSumProduct() != contractProductInfo.getSumProductNew()) {
                            // The new total uses the two-fixed-decimals pattern, while the old
                            // total shown beside it uses optional decimals.
                            String sumPriceNew = OppoUtil.numberFormat(new BigDecimal(contractProductInfo.getSumProductNew()), "###,###.00") + unit;
                            setModifyText(holder.productTotal, holder.productTotalNew, sumPrice, sumPriceNew);
                        }

                        break;
                    // Type 2 only sets the badge; no values are compared.
                    case 2:
                        holder.modifyType.setText("新增");
                        holder.modifyType.setBackgroundResource(R.drawable.product_blue_shape);

                        break;
                    // Type 3 greys every value and its title with the same colour resource, so the
                    // whole row reads as inactive.
                    case 3:
                        holder.modifyType.setText("已删除");
                        holder.modifyType.setBackgroundResource(R.drawable.product_red_shape);
                        holder.productName.setTextColor(mContext.getResources().getColor(R.color.color_999999));
                        holder.productCount.setTextColor(mContext.getResources().getColor(R.color.color_999999));
                        holder.productPrice.setTextColor(mContext.getResources().getColor(R.color.color_999999));
                        holder.productTotal.setTextColor(mContext.getResources().getColor(R.color.color_999999));
                        holder.priceTitle.setTextColor(mContext.getResources().getColor(R.color.color_999999));
                        holder.countTitle.setTextColor(mContext.getResources().getColor(R.color.color_999999));
                        holder.totalTitle.setTextColor(mContext.getResources().getColor(R.color.color_999999));
                        break;
                }
            }
        }
    }

    /**
     * Strikes through the whole old text, from index 0 to its length, then shows the matching new
     * view with the new text; nothing in this adapter hides that view again.
     */
    private void setModifyText(TextView oldTv, TextView newTv, String oldText, String newText){
        SpannableString ssOld = new SpannableString(oldText);
        ssOld.setSpan(new StrikethroughSpan(), 0, ssOld.length(), SpannableString.SPAN_INCLUSIVE_EXCLUSIVE);
        oldTv.setText(ssOld);
        newTv.setVisibility(View.VISIBLE);
        newTv.setText(newText);
    }

    class ViewHolder {
        TextView productName;
        TextView productPrice;
        TextView productCount;
        TextView productTotal;
        TextView modifyType;
        TextView productPriceNew;
        TextView productCountNew;
        TextView productTotalNew;
        TextView priceTitle;
        TextView countTitle;
        TextView totalTitle;

        public ViewHolder(View contentView) {
            this.productName = (TextView) contentView.findViewById(R.id.product_name);
            this.productPrice = (TextView) contentView.findViewById(R.id.product_price);
            this.productCount = (TextView) contentView.findViewById(R.id.product_count);
            this.productTotal = (TextView) contentView.findViewById(R.id.product_total);
            this.modifyType = (TextView) contentView.findViewById(R.id.product_modify_type);
            this.productPriceNew = (TextView) contentView.findViewById(R.id.product_price_new);
            this.productCountNew = (TextView) contentView.findViewById(R.id.product_count_new);
            this.productTotalNew = (TextView) contentView.findViewById(R.id.product_total_new);
            this.priceTitle = (TextView) contentView.findViewById(R.id.product_price_title);
            this.countTitle = (TextView) contentView.findViewById(R.id.product_count_title);
            this.totalTitle = (TextView) contentView.findViewById(R.id.product_total_title);
        }
    }

    /**
     * The trail view is set to GONE before its buttons are wired, so the listeners below are
     * attached to a hidden action area.
     */
    @Override
    public void setActionView(View trailView, final int position, HorizontalScrollView hsv) {
        trailView.setVisibility(View.GONE);
        final ContractProductInfo oppoProduct = getItem(position);
        if (oppoProduct != null) {
            TextView editView = (TextView) trailView
                    .findViewById(R.id.action_0);
            editView.setText(R.string.edit);
            editView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The detail screen receives the item itself, the edit flag, the opportunity
                    // id and the row position.
                    Intent intent = new Intent(activity, OppoProductDetailActivity.class);
                    intent.putExtra("oppoProduct", oppoProduct);
                    intent.putExtra("isEdit", true);
                    intent.putExtra("oppoId", id);
                    intent.putExtra("position", position);

                    // Starting from the fragment sends the result back to that fragment, not to
                    // the activity.
                    fragment.startActivityForResult(intent, 9013);
                }
            });

            TextView deleteView = (TextView) trailView
                    .findViewById(R.id.action_1);
            deleteView.setText(R.string.delete);
            deleteView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final ConfirmDialog confirmDialog = new ConfirmDialog(activity);
                    confirmDialog.setMessageText(activity.getString(R.string.oppo_product_delete_msg));
                    confirmDialog.setShowConfirm(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            confirmDialog.dismiss();
                            // Only a positive product id triggers the server delete; any other
                            // item is just dropped from the list.
                            if (oppoProduct.getProductId() > 0) {
                                delete(oppoProduct.getProductId());
                            }
                            // The row is removed at once and does not wait for the server, using
                            // the position captured when this row was bound.
                            ContractProductAdapter.this.items.remove(position);
                            ContractProductAdapter.this.notifyDataSetChanged();
                        }
                    });
                    confirmDialog.show();
                }
            });

            View copyButton = trailView.findViewById(R.id.action_2);
            copyButton.setVisibility(View.GONE);
        }
    }

    @Override
    public int getCount() {
        // Count, lookup and removal all use the adapter's own items list rather than any list held
        // by the base class.
        return items.size();
    }

    @Override
    public ContractProductInfo getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so ids shift whenever an earlier row is removed.
        return position;
    }

    /**
     * Swaps the list reference without calling notifyDataSetChanged; the caller must refresh.
     */
    public void setItems(List<ContractProductInfo> items) {
        this.items = items;
    }

    /**
     * The parameter shadows the field of the same name, which is why the opportunity id is read as
     * this.id.
     */
    private void delete(Long id) {
        Utils.showDialog(activity);
        Map<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("oppoId", String.valueOf(this.id));
        paramsMap.put("productId", String.valueOf(id));

        HttpRequestProxy.getInstance().request(Result.class, R.string.action_product_del,
                paramsMap, new SubRequestCallback<Object>() {

                    @Override
                    public void success(final Object result) {
                        // The finally block closes the progress dialog even if reloading the
                        // fragment throws; an exception there shows the failure toast.
                        try {
                            Utils.showToast(R.string.oppo_product_del_success);
                            fragment.loadData();
                        } catch (Exception e) {
                            Utils.showToast(R.string.oppo_product_del_fail);
                        } finally {
                            Utils.dismissDialog();
                        }
                    }

                    @Override
                    public void responseError(int returnCode, String returnMsg) {
                        Utils.dismissDialog();
                    }

                    @Override
                    public void serverFailure(RetrofitError error) {
                        Utils.dismissDialog();
                    }
                }, true);
    }

    /**
     * Takes effect on the next bind, since setContentView reads the flag each time.
     */
    public void setApprovalFlag(boolean approvalFlag) {
        this.approvalFlag = approvalFlag;
    }

}
