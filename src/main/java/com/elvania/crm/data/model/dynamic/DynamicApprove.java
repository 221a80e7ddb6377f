/*
 * Maps one like to the dynamic_approve table through ORMLite, with DynamicApproveDaoImpl as its
 * DAO. A row holds only the post id and the user id, so counting a post's likes means counting the
 * rows with its dynamicId.
 */
package com.elvania.crm.data.model.dynamic;

import com.elvania.crm.data.model.DbEntity;
import com.elvania.crm.storage.dao.dynamic.DynamicApproveDaoImpl;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 动态的一个赞
 */
@DatabaseTable(tableName = "dynamic_approve", daoClass = DynamicApproveDaoImpl.class)
public class DynamicApprove extends DbEntity {

    private static final long serialVersionUID = 1L;

    @DatabaseField
    private String dynamicId;
    @DatabaseField
    private Long userId;

    public String getDynamicId() {
        return dynamicId;
    }

    public void setDynamicId(String dynamicId) {
        this.dynamicId = dynamicId;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }
}
