/*
 * A row in the "dynamic_type" table, written by ORMLite through DynamicTypeDaoImpl, that ties a
 * dynamicId to a numeric type, a createDate string, a send-failure flag, a groupId string and a
 * userId. Unlike in Dynamic, the failure flag here is a boolean and the type is a long, so
 * Dynamic's int isSendFailed must be converted to a boolean before it can be stored here.
 */
package com.elvania.crm.data.model.dynamic;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.elvania.crm.data.model.DbEntity;
import com.elvania.crm.storage.dao.dynamic.DynamicTypeDaoImpl;

@DatabaseTable(daoClass = DynamicTypeDaoImpl.class, tableName = "dynamic_type")
public class DynamicType extends DbEntity {

    private static final long serialVersionUID = 3112108978278471317L;

    /**
     * 动态ID
     */
    @DatabaseField
    private String dynamicId;

    /**
     * Stored as a long, while DynamicServiceBase carries dynamicType as an int, so assigning from
     * there widens without loss.
     */
    @DatabaseField
    private long dynamicType;

    /**
     * 创建日期
     */
    @DatabaseField
    private String createDate;

    /**
     * 是否是发送失败
     */
    @DatabaseField
    private boolean isSendFailed;

    /**
     * 群组ID+是否部门
     */
    @DatabaseField
    private String groupId;

    /**
     * 过滤条件
     */
    @DatabaseField
    private Long userId;

    public String getDynamicId() {
        return dynamicId;
    }

    public void setDynamicId(String dynamicId) {
        this.dynamicId = dynamicId;
    }

    public long getDynamicType() {
        return dynamicType;
    }

    public void setDynamicType(long dynamicType) {
        this.dynamicType = dynamicType;
    }

    public String getCreateDate() {
        return createDate;
    }

    public void setCreateDate(String createDate) {
        this.createDate = createDate;
    }

    public boolean isSendFailed() {
        return isSendFailed;
    }

    /**
     * A JavaBean-style setter, named setSendFailed, for the isSendFailed field.
     */
    public void setSendFailed(boolean isSendFailed) {
        this.isSendFailed = isSendFailed;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }
}
