/*
 * Opens a chat with one employee when the view is clicked, wrapping them in a one-element list for
 * IMManager.createChat. A null employee makes the click do nothing.
 */
package com.elvania.crm.adapter.im;

import android.content.Context;
import android.view.View;

import com.netease.helper.IMManager;
import com.elvania.crm.data.model.Employee;

import java.util.ArrayList;
import java.util.List;

public class OnIconClickListener implements View.OnClickListener {

    private Context context;
    private Employee employee;

    public OnIconClickListener(Context context, Employee employee) {
        this.context = context;
        this.employee = employee;
    }

    @Override
    public void onClick(View v) {
        if (employee != null) {
            List<Employee> employees = new ArrayList<Employee>();
            employees.add(employee);
            IMManager.createChat(context, employees);
        }
    }
}
