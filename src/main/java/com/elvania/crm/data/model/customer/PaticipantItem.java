/*
 * Groups a list of employees under a section name as a serializable bean, with a canAdd flag and
 * an addName beside the list. Nothing is initialized, so items stays null until set.
 */
package com.elvania.crm.data.model.customer;

import com.elvania.crm.data.model.Employee;

import java.io.Serializable;
import java.util.List;

public class PaticipantItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String addName;
    /**
     * canAdd and addName are stored independently of items; nothing here keeps them in step with
     * the list's contents.
     */
    private boolean canAdd;
    private List<Employee> items;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddName() {
        return addName;
    }

    public void setAddName(String addName) {
        this.addName = addName;
    }

    public boolean isCanAdd() {
        return canAdd;
    }

    public void setCanAdd(boolean canAdd) {
        this.canAdd = canAdd;
    }

    public List<Employee> getItems() {
        return items;
    }

    public void setItems(List<Employee> items) {
        this.items = items;
    }
}
