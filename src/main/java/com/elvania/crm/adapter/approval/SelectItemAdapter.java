/*
 * Lists CombboxValue choices by label and marks each one found in checkedItems with a lock icon
 * and a selected background. checkedItems starts empty and is handed out by getCheckedItems as the
 * live list, so callers change the selection directly and the next redraw reflects it. Rows reuse
 * views through a ViewHolder kept in the view's tag.
 */
package com.elvania.crm.adapter.approval;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvania.crm.data.model.approval.CombboxValue;
import com.elvania.saas.crm.R;

import java.util.ArrayList;
import java.util.List;

public class SelectItemAdapter extends BaseAdapter {
    private Context                mContext;
    private List<CombboxValue>     items;
    /**
     * Rows are matched with contains, so CombboxValue's equals decides which rows look checked.
     */
    private ArrayList<CombboxValue> checkedItems = new ArrayList<CombboxValue>();

    public SelectItemAdapter(Context context, List<CombboxValue> items){
        mContext = context;
        this.items = items;
    }

    public void setItems(List<CombboxValue>  items)  {
        // There is no notifyDataSetChanged here, so the view shows the new list only after the
        // caller refreshes it.
        this.items = items;
    }

    /**
     * Returns the list itself, not a copy; edits to it drive the marking in getView.
     */
    public ArrayList<CombboxValue>  getCheckedItems(){
        return checkedItems;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public CombboxValue  getItem(int position) {
        return items == null ? null : items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Returns -1 when there is no list; a choice made from a field's text has no id and answers its position.
        return items == null ? -1 : items.get(position).getId() == null ? position : items.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.select_item_item, null);
            holder = new ViewHolder();
            holder.tvLabel = (TextView) convertView.findViewById(R.id.item_content);
            holder.ivLock = (ImageView) convertView.findViewById(R.id.iv_lock);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        CombboxValue combboxValue = items.get(position);

        // A null entry skips binding, so the row keeps whatever the reused view last showed.
        if(combboxValue != null) {
            String label = combboxValue.getLabel();
            holder.tvLabel.setText(label);

            if(checkedItems.contains(combboxValue)){
                holder.ivLock.setVisibility(View.VISIBLE);
                convertView.setBackgroundResource(R.color.common_list_selected);
            }else{
                // INVISIBLE rather than GONE keeps the lock's space, so the row's layout does not
                // shift between checked and unchecked.
                holder.ivLock.setVisibility(View.INVISIBLE);
                convertView.setBackgroundResource(R.drawable.bg_list_active);
            }

        }
        return convertView;
    }

    class ViewHolder {
        public TextView tvLabel;
        public ImageView ivLock;
    }
}
