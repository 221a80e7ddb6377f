/*
 * Lists the products on an opportunity as swipeable rows showing name, price, count with its unit,
 * and the total of price times count, with priceUnit after each money value. The swipe side offers
 * edit and delete and hides the third action; each button checks the user's Product privilege when
 * clicked and shows a toast if it is missing. Edit opens OppoProductDetailActivity through the
 * fragment with the product, oppoId and row position, so the result returns to the fragment under
 * RequestCode.OPPO_PRODUCT_DETAIL. Delete asks for confirmation, removes the row at once, hands
 * the remaining list to fragment.dealOppoData, and for a saved product also asks the server to
 * delete it, reloading the fragment on success.
 */
package com.elvania.crm.adapter.opportunity;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import com.elvania.crm.activity.opportunity.OppoProductDetailActivity;
import com.elvania.crm.data.constant.RequestCode;
import com.elvania.crm.data.model.Result;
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

public class OppoProductAdapter extends SwipeLayoutAdapter<OppoProduct> {

    /**
     * Same object as activity; the constructor casts it, so it must be a FragmentActivity.
     */
    private Context context;
    private FragmentActivity activity;
    private OppoProductFragment fragment;
    /**
     * Must not be null: getCount and getItem use it without a check.
     */
    private List<OppoProduct> items;
    private Long oppoId;
    private String priceUnit;

    public OppoProductAdapter(Context context, OppoProductFragment fragment, List<OppoProduct> items, ItemClickListener<OppoProduct> listener, Long oppoId) {
        super(context, R.layout.oppo_product_item, R.layout.trail_list_item_action, DisplayUtil.getWindowWidth());
        this.context = context;
        this.activity = (FragmentActivity) context;
        this.fragment = fragment;
        this.items = items;
        this.itemCliclListener = listener;
        this.oppoId = oppoId;

    }


    @Override
    public void setContentView(View contentView, int position, HorizontalScrollView parent) {
        super.setContentView(contentView, position, parent);
        ViewHolder holder = new ViewHolder(contentView);
        OppoProduct oppoProduct = getItem(position);
        if (oppoProduct != null) {
            holder.productName.setText(oppoProduct.getName());
            // The price pattern "###,###.00" always shows two decimals.
            holder.productPrice.setText(String.format(context.getString(R.string.oppo_product_productPrice), OppoUtil.numberFormat(new BigDecimal(oppoProduct.getPrice()), "###,###.00")) + getPriceUnit());
            DecimalFormat bf = new DecimalFormat("###,###.##");
            // "###,###.##" drops trailing zeros, so a count of 2.50 shows as 2.5 and 3.0 as 3.
            holder.productCount.setText(String.format(context.getString(R.string.oppo_product_productCount), bf.format(Double.valueOf(oppoProduct.getCount()))) + oppoProduct.getUnit());
            // Uses getDoubleCount rather than the displayed count, e.g. a price of 12.5 and a
            // count of 4 give 50.
            double totalCount = oppoProduct.getPrice() * oppoProduct.getDoubleCount();
            holder.productTotal.setText(String.format(context.getString(R.string.oppo_product_productTotal), OppoUtil.numberFormat(new BigDecimal(totalCount), "###,###.##")) + getPriceUnit());
        }
    }

    @Override
    public void setActionView(View actionView, final int position, HorizontalScrollView parent) {
        final OppoProduct oppoProduct = getItem(position);
        if (oppoProduct != null) {
            TextView actionEditView = (TextView) actionView.findViewById(R.id.action_0);
            actionEditView.setText(R.string.edit);
            actionEditView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The privilege is checked on each click, so both buttons are always shown
                    // even without rights.
                    boolean update = DataUtils.isPrivileged("Product", "update", DataUtils.getUserId());
                    if (!update) {
                        Utils.showToast("没有编辑权限");
                    } else {
                        Intent intent = new Intent(activity, OppoProductDetailActivity.class);
                        intent.putExtra("oppoProduct", oppoProduct);
                        intent.putExtra("isEdit", true);
                        intent.putExtra("oppoId", oppoId);
                        // The position lets the fragment's result handling find which row was
                        // edited.
                        intent.putExtra("position", position);
                        fragment.startActivityForResult(intent, RequestCode.OPPO_PRODUCT_DETAIL);
                    }
                }
            });

            TextView actionDeleteView = (TextView) actionView.findViewById(R.id.action_1);
            actionDeleteView.setText(R.string.delete);
            actionDeleteView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean delete = DataUtils.isPrivileged("Product", "delete", DataUtils.getUserId());
                    if (!delete) {
                        Utils.showToast("没有删除权限");
                    } else {
                        final ConfirmDialog confirmDialog = new ConfirmDialog(activity);
                        confirmDialog.setMessageText(activity.getString(R.string.oppo_product_delete_msg));
                        confirmDialog.setShowConfirm(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                confirmDialog.dismiss();
                                // A product with no id exists only locally, so no server call is
                                // made for it.
                                if (oppoProduct.getId() != null) {
                                    delete(oppoProduct.getId());
                                }
                                // Removal happens before, and regardless of, the server reply; a
                                // failed delete leaves the row gone locally until the next load.
                                items.remove(position);
                                notifyDataSetChanged();
                                // The fragment receives the shortened list wrapped in a new
                                // OppoProductInfo.
                                OppoProductInfo oppoProductInfo = new OppoProductInfo();
                                oppoProductInfo.setProducts(items);
                                fragment.dealOppoData(oppoProductInfo);
                            }
                        });
                        confirmDialog.show();
                    }
                }
            });

            // Only two actions are used, so the layout's third button is hidden.
            actionView.findViewById(R.id.action_2).setVisibility(View.GONE);
        }
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public OppoProduct getItem(int position) {
        // An out-of-range position throws here, so the null checks in the bind methods only catch
        // null entries.
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void setItems(List<OppoProduct> items) {
        this.items = items;
    }

    class ViewHolder {
        TextView productName;
        TextView productPrice;
        TextView productCount;
        TextView productTotal;

        public ViewHolder(View contentView) {
            productName = (TextView) contentView.findViewById(R.id.product_name);
            productPrice = (TextView) contentView.findViewById(R.id.product_price);
            productCount = (TextView) contentView.findViewById(R.id.product_count);
            productTotal = (TextView) contentView.findViewById(R.id.product_total);
        }
    }

    /**
     * 删除产品
     *
     * @param id
     */
    private void delete(Long id) {
        // Opens a progress dialog that each of the three callbacks below dismisses.
        Utils.showDialog(activity);
        Map<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("oppoId", String.valueOf(oppoId));
        paramsMap.put("productId", String.valueOf(id));
        HttpRequestProxy.getInstance().request(Result.class, R.string.action_product_del, paramsMap, new SubRequestCallback<Object>() {
            @Override
            public void success(Object object) {
                // If the reload throws, the failure toast is shown instead, and the finally block
                // still closes the dialog.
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
            public void responseError(int errorCode, String errorMessage) {
                // Errors only close the dialog; no message is shown.
                Utils.dismissDialog();
            }

            @Override
            public void serverFailure(RetrofitError retrofitError) {
                Utils.dismissDialog();
            }
        }, true);
    }

    public String getPriceUnit() {
        return priceUnit;
    }

    public void setPriceUnit(String priceUnit) {
        this.priceUnit = priceUnit;
    }
}
