/*
 * Stores an approval order locally as an ORMLite row in table approval, using ApprovalDaoImpl as
 * its DAO and extending DbEntity. Besides orderId it keeps action, type and userId, plus a read
 * flag and the creator's name. No column is declared unique here, so nothing in this class stops
 * several rows from sharing one orderId.
 */
package com.elvania.crm.data.model.approval;

import com.elvania.crm.data.model.DbEntity;
import com.elvania.crm.storage.dao.approval.ApprovalDaoImpl;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 本地缓存的审批单，按操作(action)、类型(type)和用户分开
 */
@DatabaseTable(tableName = "approval", daoClass = ApprovalDaoImpl.class)
public class Approval extends DbEntity {

    private static final long serialVersionUID = 1L;

    @DatabaseField
    private Long orderId;
    @DatabaseField
    private int action;
    @DatabaseField
    private int type;
    @DatabaseField
    private Long userId;
    /**
     * isRead is an int column that defaults to 0 on a new instance. AprovalDocumentBean holds read
     * state as a boolean, so copying between the two needs a mapping of values.
     */
    @DatabaseField
    private int isRead;
    @DatabaseField
    private String creatorName;

    public Long getOrderId() {
        return orderId;
    }

    public void setOrderId(Long orderId) {
        this.orderId = orderId;
    }

    public int getAction() {
        return action;
    }

    public void setAction(int action) {
        this.action = action;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public int getIsRead() {
        return isRead;
    }

    public void setIsRead(int isRead) {
        this.isRead = isRead;
    }

    public String getCreatorName() {
        return creatorName;
    }

    public void setCreatorName(String creatorName) {
        this.creatorName = creatorName;
    }
}
