/*
 * Binds contract product rows in a swipeable list showing name, unit price, quantity and a
 * computed total, with no approval-change markup. The edit and delete actions each first check the
 * current user's Product privilege, and stop with a toast when it is missing. Edit opens the
 * product detail screen in contract mode through the fragment, with request code 9013. Delete asks
 * for confirmation, removes the row, refreshes the list, and passes the remaining items to the
 * fragment wrapped in an OppoProductInfo; that path makes no server call.
 */
package com.elvania.crm.adapter.contract;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.RequiresApi;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import com.elvania.crm.activity.opportunity.OppoProductDetailActivity;
import com.elvania.crm.data.constant.Common;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.data.model.contract.ContractProductInfo;
import com.elvania.crm.data.model.opportunity.OppoProduct;
import com.elvania.crm.data.model.opportunity.OppoProductInfo;
import com.elvania.crm.fragment.opportunity.OppoProductFragment;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.util.DataUtils;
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

public class ContractProductInfoAdapter extends SwipeLayoutAdapter<ContractProductInfo> {

    private FragmentActivity activity;
    private Context context;
    private OppoProductFragment fragment;
    private List<ContractProductInfo> items;
    /**
     * Opportunity id sent as "oppoId" in the edit intent and in the delete request parameters.
     */
    private Long oppoId;
    private String unit;

    /**
     * Unlike the sibling adapter, the unit is fixed here; the context must be a FragmentActivity
     * or the cast throws.
     */
    public ContractProductInfoAdapter(Context context, OppoProductFragment fragment, List<ContractProductInfo> items, ItemClickListener<ContractProductInfo> contractProductListener, Long oppoId,String unit) {
        super(context, R.layout.contract_product_item, R.layout.trail_list_item_action, DisplayUtil.getWindowWidth());
        this.context = context;
        this.activity = (FragmentActivity) context;
        this.fragment = fragment;
        this.items = items;
        this.itemCliclListener = contractProductListener;
        this.oppoId = oppoId;
        this.unit = unit;

    }

    @Override
    public void setContentView(View contentView, final int position, HorizontalScrollView container) {
        super.setContentView(contentView, position, container);
        ViewHolder holder = new ViewHolder(contentView);
        ContractProductInfo oppoProduct = getItem(position);
        if (oppoProduct != null) {
            holder.productName.setText(oppoProduct.getProductName());
            holder.productPrice.setText(OppoUtil.numberFormat(new BigDecimal(oppoProduct.getSalePrice()), "###,###.00") + unit);

            DecimalFormat bf = new DecimalFormat("###,###.##");
            String number = bf.format(oppoProduct.getNumber()) + oppoProduct.getUnit();
            holder.productCount.setText(number);

            // The total is price times number computed on each bind, for example 12.5 × 4 = 50.0,
            // shown with optional decimals.
            double totalCount = oppoProduct.getSalePrice() * oppoProduct.getNumber();
            holder.productTotal.setText(OppoUtil.numberFormat(new BigDecimal(totalCount), "###,###.##") + unit);
        }
    }

    class ViewHolder {
        TextView productName;
        TextView productPrice;
        TextView productCount;
        TextView productTotal;

        public ViewHolder(View contentView) {
            this.productName = (TextView) contentView.findViewById(R.id.product_name);
            this.productPrice = (TextView) contentView.findViewById(R.id.product_price);
            this.productCount = (TextView) contentView.findViewById(R.id.product_count);
            this.productTotal = (TextView) contentView.findViewById(R.id.product_total);
        }
    }

    /**
     * The annotation declares this method as needing API level 23 to lint.
     */
    @RequiresApi(api = 23)
    @Override
    public void setActionView(View trailView, final int position, HorizontalScrollView hsv) {
        final ContractProductInfo oppoProduct = getItem(position);
        if (oppoProduct != null) {
            TextView editView = (TextView) trailView
                    .findViewById(R.id.action_0);
            editView.setText(R.string.edit);
            editView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The privilege is checked when the button is clicked, not when it is bound,
                    // so a change in rights applies without rebinding.
                    boolean has = DataUtils.isPrivileged("Product", "update", DataUtils.getUserId());
                    if (!has){
                        Utils.showToast("没有编辑权限");
                        return;
                    }
                    Intent intent = new Intent(activity, OppoProductDetailActivity.class);
                    // The item goes under the "contractProduct" key together with the contract
                    // module name, so the detail screen can tell this caller apart from the
                    // opportunity flow.
                    intent.putExtra("contractProduct", oppoProduct);
                    intent.putExtra("isEdit", true);
                    intent.putExtra("oppoId", oppoId);
                    intent.putExtra("module", Common.Module.CONTRACT.getName());
                    intent.putExtra("position", position);

                    fragment.startActivityForResult(intent, 9013);
                }
            });

            TextView deleteView = (TextView) trailView
                    .findViewById(R.id.action_1);
            deleteView.setText(R.string.delete);
            // The delete button gets an explicit red background through ContextCompat, using the
            // base class context.
            deleteView.setBackgroundColor(ContextCompat.getColor(mContext, R.color.red));
            deleteView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    boolean has = DataUtils.isPrivileged("Product", "delete", DataUtils.getUserId());
                    if (!has){
                        Utils.showToast("没有删除权限");
                        return;
                    }
                    final ConfirmDialog confirmDialog = new ConfirmDialog(activity);
                    confirmDialog.setMessageText(activity.getString(R.string.oppo_product_delete_msg));
                    confirmDialog.setShowConfirm(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            confirmDialog.dismiss();
                            // The row is removed from the adapter's list before the list is handed
                            // to the fragment, so the fragment receives only the remaining
                            // products.
                            ContractProductInfoAdapter.this.items.remove(position);
                            ContractProductInfoAdapter.this.notifyDataSetChanged();
                            final OppoProductInfo oppoProductInfo = new OppoProductInfo();
                            // The wrapper holds this same list reference, not a copy, so later
                            // removals through this adapter also change what the fragment was
                            // given.
                            oppoProductInfo.setProduct(items);
                            fragment.dealContractData(oppoProductInfo);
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
        return items.size();
    }

    @Override
    public ContractProductInfo getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id equals the position, so ids shift after each removal.
        return position;
    }

    /**
     * Replaces the list reference without a refresh; the caller must call notifyDataSetChanged.
     */
    public void setItems(List<ContractProductInfo> items) {
        this.items = items;
    }

    /**
     * Shows a progress dialog, posts the opportunity and product ids, and closes the dialog on
     * every callback path; success also reloads the fragment.
     */
    private void delete(Long id) {
        Utils.showDialog(activity);
        Map<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("oppoId", String.valueOf(oppoId));
        paramsMap.put("productId", String.valueOf(id));

        HttpRequestProxy.getInstance().request(Result.class, R.string.action_product_del,
                paramsMap, new SubRequestCallback<Object>() {

                    @Override
                    public void success(final Object result) {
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
}
