/*
 * An ORMLite entity for cached administrative regions, stored in the territories table and queried
 * through TerritoriesDaoImpl. The regions form a tree: parentId points at the enclosing region and
 * level names the tier as a string.
 */
package com.elvania.crm.data.model.approval;

import com.elvania.crm.data.model.DbEntity;
import com.elvania.crm.storage.dao.approval.TerritoriesDaoImpl;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 行政区域（省、市、区三级），本地缓存
 */
@DatabaseTable(tableName = "territories", daoClass = TerritoriesDaoImpl.class)
public class Territories extends DbEntity {

    private static final long serialVersionUID = 1L;

    @DatabaseField
    private Long id;
    @DatabaseField
    private String name;
    @DatabaseField
    private String level;
    @DatabaseField
    private Long parentId;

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

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public Long getParentId() {
        return parentId;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }
}
