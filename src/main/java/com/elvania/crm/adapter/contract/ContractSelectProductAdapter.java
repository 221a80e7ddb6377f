/*
 * Lists products by name for selection, rendering each row from select_contract_product_item. It
 * keeps a separate list of selected products that callers read, replace or clear; no code in this
 * adapter adds to that list.
 */
package com.elvania.crm.adapter.contract;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvania.crm.adapter.DataAdapter;
import com.elvania.crm.adapter.DataViewHolder;
import com.elvania.crm.data.model.opportunity.OppoProduct;
import com.elvania.saas.crm.R;

import java.util.ArrayList;
import java.util.List;

public class ContractSelectProductAdapter extends DataAdapter<OppoProduct> {
    /**
     * Starts empty; the setter replaces the reference, so clearSelectItemValue empties whatever
     * list was last set, including one owned by the caller.
     */
    private List<OppoProduct> selectItemValue = new ArrayList<>();

    public ContractSelectProductAdapter(Context context, List<OppoProduct> items) {
        super(context, items);
    }

    public void setSelectItemValue(List<OppoProduct> selectItemValue) {
        this.selectItemValue = selectItemValue;
    }

    public List<OppoProduct> getSelectItemValue() {
        return selectItemValue;
    }

    public void clearSelectItemValue() {
        selectItemValue.clear();
    }

    @Override
    public int[] getFindViewByIDs() {
        return new int[]{R.id.select_product_item_name};
    }

    @Override
    public View getLayout(int position, DataViewHolder vh) {
        return getResourceView(R.layout.select_contract_product_item);
    }

    /**
     * Only the name is written; a null item leaves the name text unchanged.
     */
    @Override
    public void renderData(int position, DataViewHolder vh, View convertView) {
        TextView name = vh.getView(TextView.class, R.id.select_product_item_name);
        ImageView view = vh.getView(ImageView.class, R.id.select_product_item_check);
        OppoProduct oppoProduct = getItemT(position);

        if (oppoProduct != null) {
            name.setText(oppoProduct.getName());
        }
    }

}
