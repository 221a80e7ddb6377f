/*
 * Holds the state of one filter: its label and mapping name, the values it offers, the currently
 * selected values, an employee list and several flags. Calling setSetDefaultValaue immediately
 * runs resetValaule, which clears the date range of the last offered value, empties the selection,
 * replaces the employee list and puts the default back as the only selection. setEmployeeList
 * copies into this object's own list rather than keeping the caller's list. Equality is by id when
 * the id is set.
 */
package com.elvania.crm.data.model.customer;

import com.elvania.crm.data.model.Employee;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FilterItem implements Serializable {

    private Long id;
    private String label;
    private String mappingName;
    private int index;
    private boolean isEnable;
    /**
     * Starts true, so isRadio() returns true until setRadio(false) is called.
     */
    private boolean isRadio = true;
    private boolean isChecked;
    private boolean isItemChecked;
    private List<FilterItemValue> items;
    private String initLabel;
    private String ftype;
    private FilterItemValue setDefaultValaue;
    private boolean isFilter;
    private boolean isFlag;
    private boolean isTag;

    /**
     * Package-private and initialised to an empty list; setEmployeeList copies into it, so
     * getEmployeeList returns this object's own list, not the one a caller passed in.
     */
    List<Employee> employeeList = new ArrayList<Employee>();

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getMappingName() {
        return mappingName;
    }

    public void setMappingName(String mappingName) {
        this.mappingName = mappingName;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public boolean isEnable() {
        return isEnable;
    }

    public void setEnable(boolean isEnable) {
        this.isEnable = isEnable;
    }

    public boolean isRadio() {
        return isRadio;
    }

    public void setRadio(boolean isRadio) {
        this.isRadio = isRadio;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean isChecked) {
        this.isChecked = isChecked;
    }

    public boolean isItemChecked() {
        return isItemChecked;
    }

    public void setItemChecked(boolean isItemChecked) {
        this.isItemChecked = isItemChecked;
    }

    public List<FilterItemValue> getItems() {
        return items;
    }

    public void setItems(List<FilterItemValue> items) {
        this.items = items;
    }

    private List<FilterItemValue> selItemValue;

    public List<FilterItemValue> getSelItemValue() {
        return selItemValue;
    }

    public void setSelItemValue(List<FilterItemValue> selItemValue) {
        this.selItemValue = selItemValue;
    }

    public String getInitLabel() {
        return initLabel;
    }

    public void setInitLabel(String initLabel) {
        this.initLabel = initLabel;
    }

    public String getFtype() {
        return ftype;
    }

    public void setFtype(String ftype) {
        this.ftype = ftype;
    }

    /**
     * Because resetValaule runs right after storing the default, the selection ends up holding
     * only this default; passing null leaves the selection empty, or null if it was never created.
     */
    public void setSetDefaultValaue(FilterItemValue setDefaultValaue) {
        this.setDefaultValaue = setDefaultValaue;
        resetValaule();
    }

    public boolean isFilter() {
        return isFilter;
    }

    public void setIsFilter(boolean isFilter) {
        this.isFilter = isFilter;
    }

    public boolean isFlag() {
        return isFlag;
    }

    public void setIsFlag(boolean isFlag) {
        this.isFlag = isFlag;
    }

    public boolean isTag() {
        return isTag;
    }

    public void setIsTag(boolean isTag) {
        this.isTag = isTag;
    }

    /**
     * Clears the date range of the last value, empties the selection, replaces the employee list
     * with an empty one, then re-adds the default if one is set.
     */
    public void resetValaule() {
        // Only the last offered value loses its dates; with three values, index 2 has its start
        // and end dates set to null while indices 0 and 1 keep theirs.
        if (this.items != null && this.items.size() > 0) {
            FilterItemValue itemValue = this.items.get(this.items.size() - 1);
            itemValue.setEndDate(null);
            itemValue.setStartDate(null);
        }

        if (this.selItemValue != null) {
            // Clears in place, so a list passed earlier to setSelItemValue is emptied for its
            // caller as well.
            this.selItemValue.clear();
        }

        // A list obtained earlier from getEmployeeList keeps its old contents, because the field
        // is pointed at a new list instead of being cleared.
        if (employeeList != null) {
            // After this, employeeList is a new empty list, so a later setEmployeeList can refill it.
            employeeList = new ArrayList<Employee>();
        }

        if (setDefaultValaue != null) {
            // Created here so the default can be added even when setSelItemValue was never called.
            if (this.selItemValue == null) {
                this.selItemValue = new ArrayList<FilterItemValue>();
            }
            selItemValue.add(setDefaultValaue);
        }
    }

    public List<Employee> getEmployeeList() {
        return this.employeeList;
    }

    public void setEmployeeList(List<Employee> employeeList) {
        // A null argument leaves the current employees untouched, and an empty list clears them;
        // otherwise the contents replace the current ones, so passing [a, b] over [c] leaves [a,
        // b].
        if (employeeList != null) {
            this.employeeList.clear();
        }

        if (employeeList != null && employeeList.size() > 0) {
            this.employeeList.addAll(employeeList);
        }
    }

    private boolean isNumber;

    public boolean isNumber() {
        return isNumber;
    }

    public void setNumber(boolean number) {
        isNumber = number;
    }

    @Override
    public boolean equals(Object object) {
        // Two items with the same non-null id are equal; otherwise it falls back to Object
        // identity, so an item with a null id equals only itself.
        if (object instanceof FilterItem && id != null && id.equals(((FilterItem) object).getId())) {
            return true;
        }
        return super.equals(object);
    }
}
