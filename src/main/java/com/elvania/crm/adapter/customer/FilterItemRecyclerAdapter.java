/*
 * Shows filter values as a list of labels and reports each tap back by position through
 * OnItemClick; setItems replaces the data and refreshes the whole list.
 */
package com.elvania.crm.adapter.customer;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvania.crm.data.model.customer.FilterItemValue;
import com.elvania.saas.crm.R;

import java.util.List;

public class FilterItemRecyclerAdapter extends RecyclerView.Adapter<FilterItemRecyclerAdapter.MyViewHolder> {
    private List<FilterItemValue> items;
    private Context mContext;
    private OnItemClick onItemClickListener;

    public FilterItemRecyclerAdapter(Context context, OnItemClick listener) {
        super();
        mContext = context;
        onItemClickListener = listener;
    }

    public void setItems(List<FilterItemValue> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    /**
     * Returns the list as set, so positions reported by OnItemClick index straight into it.
     */
    public List<FilterItemValue> getItems() {
        return items;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.layout_filter_item_checkeditem, null);
        MyViewHolder holder = new MyViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        // items is non-null here because getItemCount returns 0 for a null list, so no row is
        // bound.
        FilterItemValue item = items.get(position);
        if (item != null) {
            // MyViewHolder caches no views, so the label is looked up on every bind.
            TextView name = (TextView) holder.itemView.findViewById(R.id.filter_item_value);
            name.setText(item.getLabel());
            name.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                   // Reports the position captured when the row was bound.
                   onItemClickListener.onItemClick(position);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    class MyViewHolder extends RecyclerView.ViewHolder {

        public MyViewHolder(View itemView) {
            super(itemView);
        }
    }

    public interface OnItemClick {
        void onItemClick(int position);
    }
}
