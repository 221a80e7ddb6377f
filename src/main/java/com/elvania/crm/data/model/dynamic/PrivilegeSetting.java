/*
 * Holds two lists of DynamicGroup, crmGroupList and departmengList; each setter replaces its list
 * wholesale, and each getter returns the field it holds.
 */
package com.elvania.crm.data.model.dynamic;

import java.util.List;

public class PrivilegeSetting {

    private List<DynamicGroup> crmGroupList;

    private List<DynamicGroup> departmengList;

    public List<DynamicGroup> getCrmGroupList() {
        return crmGroupList;
    }

    public void setCrmGroupList(List<DynamicGroup> crmGroupList) {
        this.crmGroupList = crmGroupList;
    }

    public List<DynamicGroup> getDepartmengList() {
        return departmengList;
    }

    public void setDepartmengList(List<DynamicGroup> departmengList) {
        this.departmengList = departmengList;
    }
}
