/*
 * Adapts a letter-sorted employee list for a list view with pinned section headers, supplying each
 * section's sort letter and the display name the sorting base class works from. Rows are drawn in
 * one of two modes chosen by the module value. Outside the address book, a row shows a checkbox
 * whose state mirrors membership in selectedEmps, and the row itself is not clickable. In the
 * address book the checkbox is gone, and tapping a row either starts a call or opens the
 * employee's dynamics page. isShowPhoneNumber is read at bind time to show a number and at click
 * time to pick the action.
 */
package com.elvania.crm.adapter;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvania.crm.activity.call.DialingActivity;
import com.elvania.crm.activity.dynamic.UserDynamicActivity;
import com.elvania.crm.data.constant.Common;
import com.elvania.crm.data.model.Employee;
import com.elvania.crm.storage.MainApplication;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.PhoneUtils;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.UserIconUtil;
import com.elvania.crm.util.call.CallUtil;
import com.elvania.crm.widget.sortlist.SortAdapter;
import com.elvania.crm.widget.sortlist.SortModel;
import com.elvania.crm.widget.sortlist.SuspendingHeaderListView;
import com.elvania.saas.crm.R;

import java.util.ArrayList;
import java.util.List;

public class ContactsAdapter extends SortAdapter<Employee> implements SuspendingHeaderListView.PinnedHeaderAdapter {
    private int headCount = 1;

    private int mLocationPosition = -1;

    /**
     * When true, and only outside the address book, the signed-in user's row hides its checkbox.
     */
    private boolean exceptme;

    /**
     * Read only when a row view is first inflated, so it must be fixed before the list is shown.
     */
    private boolean isSearch;

    private Activity activity;

    /**
     * Compared with the address-book module value in getView to choose selection mode or tap mode.
     */
    private int module;

    /**
     * Employees shown as checked; rows are matched with contains, so Employee.equals decides which
     * rows appear selected.
     */
    private ArrayList<Employee> selectedEmps = new ArrayList<Employee>();

    private boolean isShowPhoneNumber;

    /**
     * Returns the sort letter of the model at the position, or null when that slot holds no model.
     */
    @Override
    public String getSuspendingText(int position) {
        SortModel<Employee> sm = modelItems.get(position);

        if (sm == null) {
            return null;
        }
        return sm.getSortLetters();
    }

    /**
     * The selection starts empty and phone numbers stay hidden until the setters are called.
     */
    public ContactsAdapter(Activity activity, List<Employee> list, int module, boolean exceptme, boolean isSearch) {
        this.activity = activity;
        this.module = module;
        this.exceptme = exceptme;
        this.isSearch = isSearch;
        super.setItems(list);
    }

    /**
     * Returns the adapter's own list rather than a copy, so changes made through it affect later
     * renderings.
     */
    public ArrayList<Employee> getSelectedEmps() {
        return selectedEmps;
    }

    /**
     * Replaces the selection with the given employees; null just clears it.
     */
    public void setSelectedEmps(ArrayList<Employee> selectedEmps) {
        this.selectedEmps.clear();
        if(selectedEmps != null){
            this.selectedEmps.addAll(selectedEmps);
        }
    }

    public void setIsShowPhoneNumber(boolean isShowPhoneNumber) {
        this.isShowPhoneNumber = isShowPhoneNumber;
    }
    
    /**
     * Changes the rendering mode together with the list, so the new rows are drawn in the new
     * mode.
     */
    public void setItems(List<Employee> list, int module){
        this.module = module;
        super.setItems(list);
    }

    @Override
    protected String getName(Employee item) {
        return item.getDisplayName();
    }

    /**
     * Reuses convertView and its ViewHolder tag when present; only a freshly inflated row has its
     * views looked up and, in search mode, its padding removed.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            LayoutInflater inflater = MainApplication.getInstance().getInflater();

            convertView = inflater.inflate(R.layout.contacts_list_item_all, null);

            holder = new ViewHolder();

            holder.data = convertView.findViewById(R.id.item_data);
            holder.tvName_index = (TextView) convertView.findViewById(R.id.tv_index);
            holder.tvName_data = (TextView) convertView.findViewById(R.id.contacts_name);
            holder.tvNumber = (TextView) convertView.findViewById(R.id.contacts_number);
            holder.tvEmpHeader = (TextView) convertView.findViewById(R.id.tv_emp_header);
            holder.empHeader = (ImageView) convertView.findViewById(R.id.emp_header);
            holder.llHeader = (LinearLayout) convertView.findViewById(R.id.ll_header);

            holder.ivLock = (CheckBox) convertView.findViewById(R.id.iv_lock);
            holder.imagLine = (ImageView) convertView.findViewById(R.id.img_index_line);
            holder.rootLayout = (LinearLayout) convertView.findViewById(R.id.contacts_list_item_layout);
            if (isSearch) {
                holder.rootLayout.setPadding(0, 0, 0, 0);
            }
            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The section index is updated before the null check, so even a row with no employee gets
        // its header visibility set.
        shouldIndexShow(holder.tvName_index, position, holder.imagLine);

        Employee item = getItem(position);

        if (item == null)
            return convertView;

        String name = item.getDisplayName();

        Long empId = item.getId();

        holder.tvName_data.setText(name);


        UserIconUtil.getUserIcon(empId, name, holder.empHeader
                , holder.tvEmpHeader);

        if (module != Common.Module.ADDRESSBOOK.getValue()) {
            if (exceptme && empId.equals(DataUtils.getUserId())) { // 排除自己时不显示复选框
                // INVISIBLE keeps the checkbox's space, so this row's name stays aligned with the
                // others.
                holder.ivLock.setVisibility(View.INVISIBLE);
            }
            else {
                holder.ivLock.setVisibility(View.VISIBLE);
            }

            if (selectedEmps.contains(item)) {
                holder.ivLock.setChecked(true);
                convertView.setBackgroundResource(R.color.common_list_selected);
            }
            else {
                holder.ivLock.setChecked(false);
                convertView.setBackgroundResource(R.drawable.bg_list_active);
            }
            // Clears any tap listener left on a recycled view from address-book mode and leaves
            // the row unclickable.
            convertView.setOnClickListener(null);
            convertView.setClickable(false);
        }
        else {
            // GONE frees the checkbox's space, and a fresh listener bound to this employee
            // replaces whatever the recycled view carried.
            holder.ivLock.setVisibility(View.GONE);
            convertView.setOnClickListener(new MyOnClickListener(item));

            String phone = item.getPhone();
            String workTel = item.getMobile();

            // phone wins over mobile. When neither is present, the text view is cleared.
            if (isShowPhoneNumber) {
                holder.tvNumber.setVisibility(View.VISIBLE);
                if (StringUtils.hasLength(phone)) {
                    holder.tvNumber.setText(StringUtils.formatPhoneNumber(phone));
                }
                else if (StringUtils.hasLength(workTel)) {
                    holder.tvNumber.setText(StringUtils.formatPhoneNumber(workTel));
                }
                else {
                    holder.tvNumber.setText("");
                }
            }
        }

        return convertView;
    }

    /**
     * Bound to one employee; it reads isShowPhoneNumber when tapped, so the setter changes the
     * action of rows already on screen.
     */
    class MyOnClickListener implements View.OnClickListener {
        private Employee employee;

        public MyOnClickListener(Employee employee) {
            this.employee = employee;
        }

        @Override
        public void onClick(View v) {
            if (isShowPhoneNumber) {
                // The intent is always built but only handed on when CallUtil finds a number; with
                // none the tap does nothing. The activity must be a FragmentActivity or the cast
                // below throws.
                String calleeNbr = CallUtil.getEmpPhone(employee);

                Intent intent = new Intent(activity, DialingActivity.class);
                intent.putExtra("calleeNbr", calleeNbr);
                intent.putExtra("comeFrom", CallUtil.CALL_COMEFROM_TYPE_2);
                intent.putExtra("calleeName", employee.getDisplayName());
                if (StringUtils.hasLength(calleeNbr)) {
                    PhoneUtils.callHbyPhone((FragmentActivity) activity, intent);
                }
            }
            else {
                // Opens the dynamics page keyed by getUserId, not the getId value used for the
                // icon.
                Intent intent = new Intent(activity, UserDynamicActivity.class);

                intent.putExtra("userId", employee.getUserId());
                activity.startActivity(intent);
            }
        }

    }

    /**
     * Caches the row's views, looked up once at inflation and stored as the view's tag.
     */
    public class ViewHolder {
        View data;
        LinearLayout llHeader;
        TextView tvName_index;
        TextView tvName_data;
        TextView tvNumber;
        TextView tvEmpHeader;
        ImageView empHeader;
        TextView groupName;
        CheckBox ivLock;
        ImageView imagLine;
        LinearLayout rootLayout;
    }

}
