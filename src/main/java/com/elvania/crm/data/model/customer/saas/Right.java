/*
 * Maps one privilege row to the comm_right table through ORMLite, with RightDaoImpl as its DAO. A
 * row is a module and object pair stored for a user under a department id.
 */
package com.elvania.crm.data.model.customer.saas;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.elvania.crm.data.model.DbEntity;
import com.elvania.crm.storage.dao.RightDaoImpl;

import java.io.Serializable;

/**
 * 权限: one privilege of a user on a module's object, stored per department (deptId -2 holds the
 * user's own rights).
 */
@DatabaseTable(tableName = "comm_right", daoClass = RightDaoImpl.class)
public class Right extends DbEntity implements Serializable {

    private static final long serialVersionUID = 1L;


    /**
     * deptId and userId are boxed Longs that stay null until set. Compare them with equals, since
     * == on boxed Longs above 127 compares references.
     */
    @DatabaseField
    private Long deptId;
    @DatabaseField
    private Long userId;
    /**
     * module and object are free strings with no checks here, so matching a right means comparing
     * both of them.
     */
    @DatabaseField
    private String module;
    @DatabaseField
    private String object;

    public Long getDeptId() {
        return deptId;
    }

    public void setDeptId(Long deptId) {
        this.deptId = deptId;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getModule() {
        return module;
    }

    public void setModule(String module) {
        this.module = module;
    }

    public String getObject() {
        return object;
    }

    public void setObject(String object) {
        this.object = object;
    }
}
