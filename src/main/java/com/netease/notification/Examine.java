/*
 * Holds an approval notification payload that Gson fills from JSON; getTitle in CustomNotification
 * shows only its msg. equals and hashCode compare documentId, msg, operateStateEnum and
 * documentCode but leave out orderId and orderNo. Two payloads that differ only in those two
 * fields therefore count as equal and hash alike.
 */
package com.netease.notification;

import com.elvania.crm.data.constant.ApprovalConstant;

/**
 * 
 * 审批的消息
 * 
 */
public class Examine {

    /*
     * ID 关联的对象
     */
    private long documentId;

    /*
     * 操作的信息
     */
    private String msg;

    /*
     * 操作类型
     */
    private ApprovalConstant.OperateStatusEnum operateStateEnum;

    /*
     * 跳转类型
     */
    private String documentCode;

    private long orderId; //审批ID
    private String orderNo; //审批编号

    public long getOrderId() {
        return orderId;
    }

    public void setOrderId(long orderId) {
        this.orderId = orderId;
    }

    public String getOrderNo() {
        return orderNo;
    }

    public void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }

    public long getDocumentId() {
        return documentId;
    }

    public void setDocumentId(long documentId) {
        this.documentId = documentId;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public ApprovalConstant.OperateStatusEnum getOperateStateEnum() {
        return operateStateEnum;
    }

    public void setOperateStateEnum(ApprovalConstant.OperateStatusEnum operateStateEnum) {
        this.operateStateEnum = operateStateEnum;
    }

    public String getDocumentCode() {
        return documentCode;
    }

    public void setDocumentCode(String documentCode) {
        this.documentCode = documentCode;
    }

    /**
     * Both string fields are compared null-safely: two null msg values match, while a null and a
     * non-null value do not. The enum field is compared by identity, which is exact for enum
     * constants.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        Examine examine = (Examine) o;

        if (documentId != examine.documentId) {
            return false;
        }
        if (msg != null ? !msg.equals(examine.msg) : examine.msg != null) {
            return false;
        }
        if (operateStateEnum != examine.operateStateEnum) {
            return false;
        }
        return documentCode != null ? documentCode.equals(examine.documentCode)
                : examine.documentCode == null;

    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits by XOR of its high and low halves, so documentId 1
        // starts at 1. The other three fields are mixed in with multiplier 31, and any null one
        // adds 0.
        int result = (int) (documentId ^ (documentId >>> 32));
        result = 31 * result + (msg != null ? msg.hashCode() : 0);
        result = 31 * result + (operateStateEnum != null ? operateStateEnum.hashCode() : 0);
        result = 31 * result + (documentCode != null ? documentCode.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Unlike equals, this text includes orderId and orderNo.
        return "Examine{" + "documentId=" + documentId + ", msg='" + msg + '\''
                + ", operateStateEnum=" + operateStateEnum + ", documentCode='" + documentCode
                + '\'' + ",orderId = '" + orderId + ",orderNo = '" + orderNo + '}';
    }

}
