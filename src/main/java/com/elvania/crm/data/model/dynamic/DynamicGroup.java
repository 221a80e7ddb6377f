/*
 * A group record persisted by ORMLite in the "dynamic_group" table through DynamicGroupDaoImpl,
 * holding an id, the creator, name and fname, the updater, an isDept flag and a userId. The full
 * constructor fills every column at once, while ORMLite uses the no-argument one when reading
 * rows. getName falls back to fname when no name is set.
 */
package com.elvania.crm.data.model.dynamic;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.elvania.crm.data.model.DbEntity;
import com.elvania.crm.storage.dao.dynamic.DynamicGroupDaoImpl;

/**
 * 群组信息
 */
@DatabaseTable(daoClass = DynamicGroupDaoImpl.class, tableName = "dynamic_group")
public class DynamicGroup extends DbEntity {
    private static final long serialVersionUID = 1728635874706869707L;

    @DatabaseField
    private Long id;

    @DatabaseField
    private String createdBy;

    @DatabaseField
    private String name;

    @DatabaseField
    private String fname;

    @DatabaseField
    private String updatedBy;

    @DatabaseField
    private boolean isDept;

    @DatabaseField
    private Long userId;

    public DynamicGroup() {
    }

    public DynamicGroup(Long id, String createdBy, String name, String fname, String updatedBy, boolean isDept, Long userId) {
        this.id = id;
        this.createdBy = createdBy;
        this.name = name;
        this.fname = fname;
        this.updatedBy = updatedBy;
        this.isDept = isDept;
        this.userId = userId;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public String getFname() {
        return fname;
    }

    public void setFname(String fname) {
        this.fname = fname;
    }

    public String getUpdatedBy() {
        return updatedBy;
    }

    public void setUpdatedBy(String updatedBy) {
        this.updatedBy = updatedBy;
    }

    /**
     * When name is null, copies fname into name and returns it, so later setFname calls no longer
     * change the result; for example, with name null and fname "Sales" the first call returns
     * "Sales" and keeps it in name.
     */
    public String getName() {
        if (name == null) {
            name = fname;
        }
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isDept() {
        return isDept;
    }

    /**
     * A JavaBean-style boolean setter, named setDept to pair with isDept() for the isDept field.
     */
    public void setDept(boolean isDept) {
        this.isDept = isDept;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }
}
