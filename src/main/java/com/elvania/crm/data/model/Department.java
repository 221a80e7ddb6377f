/*
 * ORMLite-mapped department row stored through DepartmentDaoImpl, also used in memory to build the
 * organisation and picker lists. Only id, name, deptName and parentId are columns. onlines,
 * checked and both user lists are not stored, so a department read back from the database has them
 * at 0, false and null.
 */
package com.elvania.crm.data.model;

import com.elvania.crm.storage.dao.DepartmentDaoImpl;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import java.io.Serializable;
import java.util.List;

/**
 * A department of the company, with its users for the organisation and picker lists.
 */
@DatabaseTable(tableName = "comm_department", daoClass = DepartmentDaoImpl.class)
public class Department extends DbEntity {

    private static final long serialVersionUID = 1L;

    /**
     * Plain column set by the caller, not a generated id.
     */
    @DatabaseField
    private Long id;
    @DatabaseField
    private String name;
    /**
     * name and deptName are separate columns, and the class never syncs one with the other.
     */
    @DatabaseField
    private String deptName;
    /**
     * Parent department id, which links the rows into a tree.
     */
    @DatabaseField
    private Long parentId;
    /**
     * Not a column, so it is lost when the row is saved and reloaded.
     */
    private int onlines;
    /**
     * Picker selection, kept in memory only; it resets to false on reload.
     */
    private boolean checked;
    /**
     * userList holds Employee objects and manageUserList holds ManageUser rows; the two lists are
     * set independently.
     */
    private List<Employee> userList;
    private List<ManageUser> manageUserList;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDeptName() {
        return deptName;
    }

    public void setDeptName(String deptName) {
        this.deptName = deptName;
    }

    public Long getParentId() {
        return parentId;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    public int getOnlines() {
        return onlines;
    }

    public void setOnlines(int onlines) {
        this.onlines = onlines;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public List<Employee> getUserList() {
        return userList;
    }

    public void setUserList(List<Employee> userList) {
        this.userList = userList;
    }

    public List<ManageUser> getManageUserList() {
        return manageUserList;
    }

    public void setManageUserList(List<ManageUser> manageUserList) {
        this.manageUserList = manageUserList;
    }

    /**
     * Returns the same field as isChecked.
     */
    public boolean getChecked() {
        return checked;
    }

    /**
     * Flips the checked state.
     */
    public void toggle() {
        checked = !checked;
    }
}
