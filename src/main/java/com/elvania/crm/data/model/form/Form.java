/*
 * Holds one approval form cached in the local ORMLite table form, loaded and saved through
 * FormDaoImpl. Each row belongs to one user through userId, and every field is a column.
 */
package com.elvania.crm.data.model.form;

import com.elvania.crm.data.model.DbEntity;
import com.elvania.crm.storage.dao.approval.FormDaoImpl;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 本地缓存的审批表单（type 为 common 的是常用表单）
 */
@DatabaseTable(tableName = "form", daoClass = FormDaoImpl.class)
public class Form extends DbEntity {

    private static final long serialVersionUID = 1L;

    /**
     * Boxed Long, so a row whose id was never set stores null rather than 0.
     */
    @DatabaseField
    private Long id;
    @DatabaseField
    private Long userId;
    /**
     * Kept as a String, so matching a type is a text comparison and case matters.
     */
    @DatabaseField
    private String type;
    @DatabaseField
    private String name;
    @DatabaseField
    private String icon;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }
}
