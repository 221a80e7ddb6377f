/*
 * Bundles one user's data: the detail record, rights, managed users, departments, an activation
 * string, an int charge and a numeric user id. Equality is by value: equals compares all seven
 * fields, and hashCode folds the same seven. A null field equals only null and hashes as 0. The
 * list fields are returned and stored by reference, so changing a list a caller holds also changes
 * this object's equality and hash.
 */
package com.elvania.crm.data.model;

import com.elvania.crm.data.model.customer.saas.Right;

import java.util.List;

public class BaseData {
    private UserDetail userDetail;
    private List<Right> rights;
    private List<ManageUser> manageUsers;
    private List<Department> departments;
    private String isActivated;
    private int charge;
    private long dbUserId;

    public UserDetail getUserDetail() {
        return userDetail;
    }

    public void setUserDetail(UserDetail userDetail) {
        this.userDetail = userDetail;
    }

    public List<Right> getRights() {
        return rights;
    }

    public void setRights(List<Right> rights) {
        this.rights = rights;
    }

    public List<ManageUser> getManageUsers() {
        return manageUsers;
    }

    public void setManageUsers(List<ManageUser> manageUsers) {
        this.manageUsers = manageUsers;
    }

    public List<Department> getDepartments() {
        return departments;
    }

    public void setDepartments(List<Department> departments) {
        this.departments = departments;
    }

    public String getIsActivated() {
        return isActivated;
    }

    public void setIsActivated(String isActivated) {
        this.isActivated = isActivated;
    }

    public int getCharge() {
        return charge;
    }

    public void setCharge(int charge) {
        this.charge = charge;
    }

    public long getDbUserId() {
        return dbUserId;
    }

    public void setDbUserId(long dbUserId) {
        this.dbUserId = dbUserId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // 判断类是否相等
        if (o == null || getClass() != o.getClass()) return false;

        // The getClass comparison above means a subclass instance never equals a BaseData, so this
        // cast cannot fail.
        BaseData baseData = (BaseData) o;

        // 判断 int 与 long 是否相等
        if (charge != baseData.charge) return false;
        // The two primitives are checked first, so a mismatch there returns before any list equals
        // has to walk its elements.
        if (dbUserId != baseData.dbUserId) return false;
        // 判断 userDetail 是否相等
        if (userDetail != null ? !userDetail.equals(baseData.userDetail) : baseData.userDetail != null) return false;
        // 判断 rights 是否相等
        if (rights != null ? !rights.equals(baseData.rights) : baseData.rights != null) return false;
        // 判断 manageUsers 是否相等
        if (manageUsers != null ? !manageUsers.equals(baseData.manageUsers) : baseData.manageUsers != null)
            return false;
        // 判断 departments 是否相等
        if (departments != null ? !departments.equals(baseData.departments) : baseData.departments != null)
            return false;
        // 判断 isActivated 是否相等
        return isActivated != null ? isActivated.equals(baseData.isActivated) : baseData.isActivated == null;

    }

    @Override
    public int hashCode() {
        // Folds every field that equals compares, so equal objects produce equal hashes. For
        // example, with all references null, charge 2 and dbUserId 5: the result stays 0 through
        // the five references, then becomes 31*0+2 = 2, then 31*2+5 = 67.
        int result = userDetail != null ? userDetail.hashCode() : 0;
        result = 31 * result + (rights != null ? rights.hashCode() : 0);
        result = 31 * result + (manageUsers != null ? manageUsers.hashCode() : 0);
        result = 31 * result + (departments != null ? departments.hashCode() : 0);
        result = 31 * result + (isActivated != null ? isActivated.hashCode() : 0);
        result = 31 * result + charge;
        // XOR of the high and low 32 bits folds the long into an int, as Long.hashCode does; for 5
        // the high half is 0, so it contributes 5.
        result = 31 * result + (int) (dbUserId ^ (dbUserId >>> 32));
        return result;
    }

    @Override
    public String toString() {
        // Lists print through their own toString, and only isActivated is wrapped in quotes.
        return "BaseData{" +
                "userDetail=" + userDetail +
                ", rights=" + rights +
                ", manageUsers=" + manageUsers +
                ", departments=" + departments +
                ", isActivated='" + isActivated + '\'' +
                ", charge=" + charge +
                ", dbUserId=" + dbUserId +
                '}';
    }
}
