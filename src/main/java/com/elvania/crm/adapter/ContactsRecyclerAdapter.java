/*
 * Shows employees as avatar tiles in a RecyclerView, holding its own copy of the list. Binding
 * tags each item view with the employee it currently shows. The adapter itself is the click
 * listener for every tile and turns a tap into an onItemClick call with that tagged employee.
 */
package com.elvania.crm.adapter;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvania.crm.data.model.Employee;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.UserIconUtil;

import im.quar.autolayout.R;

import java.util.ArrayList;
import java.util.List;

public class ContactsRecyclerAdapter extends RecyclerView.Adapter<ContactsRecyclerAdapter.MyViewHolder> implements View.OnClickListener {
    /**
     * Holds no view references, so the icon and header views are looked up again on every bind.
     */
    class MyViewHolder extends RecyclerView.ViewHolder {
        public MyViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Adapter-owned copy; getItems returns this live list, not a copy.
     */
    private ArrayList<Employee> items = new ArrayList<Employee>();

    private Activity activity;

    public interface OnRecyclerViewItemClickListener {
        void onItemClick(View view, Employee employee);
    }

    public ContactsRecyclerAdapter(Activity activity, ArrayList<Employee> items) {
        this.activity = activity;
        this.items.clear();
        if (items != null)
            this.items.addAll(items);

    }

    private OnRecyclerViewItemClickListener mOnItemClickListener = null;

    public void setOnItemClickListener(OnRecyclerViewItemClickListener listener) {
        this.mOnItemClickListener = listener;
    }

    /**
     * Copies the given list, with null meaning empty, and redraws all tiles.
     */
    public void setItems(ArrayList<Employee> items) {
        this.items.clear();
        if (items != null)
            this.items.addAll(items);

        notifyDataSetChanged();
    }

    public List<Employee> getItems() {
        return this.items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        // Retagging on every bind keeps onClick in step with recycled views.
        holder.itemView.setTag(items.get(position));
        Employee emp = items.get(position);

        ImageView iamgeView = (ImageView) holder.itemView.findViewById(R.id.icon);
        TextView textview = (TextView) holder.itemView.findViewById(com.elvania.saas.crm.R.id.header);

        // The icon is only requested when the employee has an id and a non-empty display name.
        if (emp.getId() != null && StringUtils.hasLength(emp.getDisplayName())) {
            UserIconUtil.getUserIcon(emp.getId(), emp.getDisplayName(), iamgeView, textview);
        }
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(activity).inflate(com.elvania.saas.crm.R.layout.contacts_gridview_item, null);
        MyViewHolder holder = new MyViewHolder(v);
        // Every tile shares this adapter as its listener; the tapped employee comes from the
        // view's tag.
        v.setOnClickListener(this);
        return holder;
    }

    @Override
    public void onClick(View v) {
        // Taps are ignored until a listener is set.
        if (mOnItemClickListener != null) {

            Employee emp = (Employee) v.getTag();
            mOnItemClickListener.onItemClick(v, emp);
        }
    }
}
