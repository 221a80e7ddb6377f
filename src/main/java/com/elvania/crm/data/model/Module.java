/*
 * ORMLite-mapped menu entry per user, stored through ModuleDaoImpl. Unlike the other mapped
 * classes here, it implements Serializable directly instead of extending DbEntity.
 */
package com.elvania.crm.data.model;

import com.elvania.crm.storage.dao.ModuleDaoImpl;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import java.io.Serializable;

/**
 * A module of the app the user may open, stored per user in menu order.
 */
@DatabaseTable(tableName = "module", daoClass = ModuleDaoImpl.class)
public class Module implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The database generates this on insert, so a new object has a null id until it is created.
     */
    @DatabaseField(generatedId = true)
    private Integer id;
    /**
     * A plain int column, independent of the generated id.
     */
    @DatabaseField
    private int mid;
    /**
     * Owning user, so one table holds the entries of several users.
     */
    @DatabaseField
    private Long userId;
    @DatabaseField
    private String name;
    @DatabaseField
    private String module;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public int getMid() {
        return mid;
    }

    public void setMid(int mid) {
        this.mid = mid;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getModule() {
        return module;
    }

    public void setModule(String module) {
        this.module = module;
    }
}
