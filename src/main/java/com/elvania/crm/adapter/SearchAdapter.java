/*
 * Renders Employee rows with an avatar, a name, a checkbox and a number field, in one of two modes
 * chosen by module. Outside the address book, rows act as selection rows: the checkbox and
 * background follow selectedEmps, and with exceptme set, the signed-in user's checkbox is hidden.
 * In the address book the checkbox is removed. A tap then either starts a call through
 * DialingActivity or opens UserDynamicActivity, depending on isShowPhoneNumber.
 */
package com.elvania.crm.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvania.crm.activity.call.DialingActivity;
import com.elvania.crm.activity.dynamic.UserDynamicActivity;
import com.elvania.crm.data.constant.Common;
import com.elvania.crm.data.model.Employee;
import com.elvania.crm.data.model.customer.saas.ContactsDialogData;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.PhoneUtils;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.UserIconUtil;
import com.elvania.crm.util.call.CallUtil;
import com.elvania.saas.crm.R;

import java.util.ArrayList;
import java.util.List;

public class SearchAdapter extends DataAdapter<Employee> {
    private int module;
    private Context context;
    private boolean exceptme;
    private ArrayList<Employee> selectedEmps = new ArrayList<Employee>();

    /**
     * This constructor sets none of context, module or exceptme, so they keep their defaults of
     * null, 0 and false.
     */
    public SearchAdapter(Context context, List<Employee> list) {
        super(context, list);
    }

    public SearchAdapter(Context context, List<Employee> list, int module, boolean exceptme) {
        super(context, list);
        this.context = context;
        this.module = module;
        this.exceptme = exceptme;
    }

    public ArrayList<Employee> getSelectedEmps() {
        return selectedEmps;
    }

    /**
     * Copies the given employees into the adapter's own list, and null simply clears it. No
     * refresh is triggered here.
     */
    public void setSelectedEmps(ArrayList<Employee> selectedEmps) {
        this.selectedEmps.clear();
        if (selectedEmps != null) {
            this.selectedEmps.addAll(selectedEmps);
        }
    }

    @Override
    public int[] getFindViewByIDs() {
        return new int[] { R.id.emp_header, R.id.tv_emp_header, R.id.contacts_name, R.id.iv_lock, R.id.contacts_number
        };
    }

    @Override
    public View getLayout(int position, DataViewHolder dataViewHolder) {
        return this.getResourceView(R.layout.contacts_list_item);
    }

    /**
     * In address-book mode, true shows the number and makes a tap dial. False hides neither the
     * field nor dials, and a tap opens the user's dynamic page instead.
     */
    private boolean isShowPhoneNumber;

    @Override
    public void renderData(int position, DataViewHolder holder, View convertView) {
        Employee employee = this.getItemT(position);
        if (employee != null) {
            ImageView empHeader = holder.getView(ImageView.class, R.id.emp_header);
            TextView tvEmpHeader = holder.getView(TextView.class, R.id.tv_emp_header);
            TextView tvName_data = holder.getView(TextView.class, R.id.contacts_name);
            final CheckBox ivLock = holder.getView(CheckBox.class, R.id.iv_lock);
            TextView tvNumber = holder.getView(TextView.class, R.id.contacts_number);
            String name = employee.getDisplayName();
            Long empId = employee.getId();
            tvName_data.setText(name);
            UserIconUtil.getUserIcon(empId, name, empHeader, tvEmpHeader);

            // Every module other than the address book gets selection behaviour.
            if (this.module != Common.Module.ADDRESSBOOK.getValue()) {
                // The signed-in user's row keeps its layout space but hides the checkbox, because
                // INVISIBLE is used rather than GONE.
                if (exceptme && empId.equals(DataUtils.getUserId())) {
                    ivLock.setVisibility(View.INVISIBLE);
                }
                else {
                    ivLock.setVisibility(View.VISIBLE);
                }
                // Membership uses List.contains, which depends on Employee.equals. Both the
                // checked state and the background are reset on each bind, since views are
                // recycled.
                if (selectedEmps.contains(employee)) {
                    ivLock.setChecked(true);
                    convertView.setBackgroundResource(R.color.common_list_selected);
                }
                else {
                    ivLock.setChecked(false);
                    convertView.setBackgroundResource(R.drawable.bg_list_active);
                }
            }
            else {

                ivLock.setVisibility(View.GONE);
                // A new listener is attached on every bind, so a recycled view always acts on the
                // employee it currently shows.
                convertView.setOnClickListener(new MyOnClickListener(employee));

                String phone = employee.getPhone();
                String mobile = employee.getMobile();
                if ((StringUtils.hasLength(phone) || StringUtils.hasLength(mobile))
                        && !empId.equals(DataUtils.getUserId())) {
                    List<ContactsDialogData> dataList = new ArrayList<ContactsDialogData>();
                    if (StringUtils.hasLength(phone) && StringUtils.hasLength(mobile)) {
                        dataList.add(new ContactsDialogData(0, phone));
                        dataList.add(new ContactsDialogData(0, mobile));
                    }
                    else if (StringUtils.hasLength(mobile)) {
                        dataList.add(new ContactsDialogData(0, mobile));
                    }
                    else if (StringUtils.hasLength(phone)) {
                        dataList.add(new ContactsDialogData(0, phone));
                    }
                }
                // When both numbers exist, phone is shown in preference to mobile. If neither
                // exists, the field keeps whatever text the recycled view had.
                if (isShowPhoneNumber) {
                    tvNumber.setVisibility(View.VISIBLE);
                    if (StringUtils.hasLength(phone)) {
                        tvNumber.setText(phone);
                    }
                    else if (StringUtils.hasLength(mobile)) {
                        tvNumber.setText(mobile);
                    }
                }

            }

        }
    }

    class MyOnClickListener implements View.OnClickListener {
        private Employee employee;

        public MyOnClickListener(Employee employee) {
            this.employee = employee;
        }

        @Override
        public void onClick(View v) {
            // CallUtil.getEmpPhone chooses the number, and the dialing screen is started only when
            // that number is non-empty.
            if (isShowPhoneNumber) {
                String callNumber = CallUtil.getEmpPhone(employee);
                Intent dialing = new Intent(context, DialingActivity.class);
                dialing.putExtra("calleeNbr", callNumber);
                dialing.putExtra("comeFrom", CallUtil.CALL_COMEFROM_TYPE_2);
                dialing.putExtra("calleeName", employee.getDisplayName());
                if (StringUtils.hasLength(callNumber)) {
                    // context is cast to FragmentActivity, so this path needs the adapter to have
                    // been built with such an activity through the four-argument constructor.
                    PhoneUtils.callHbyPhone((FragmentActivity) context, dialing);
                }
            }
            else {
                Intent intent = new Intent(context, UserDynamicActivity.class);
                // Passes employee.getUserId() here, not the getId() used for the avatar and the
                // current-user check.
                intent.putExtra("userId", employee.getUserId());
                context.startActivity(intent);
            }

        }
    }
}
