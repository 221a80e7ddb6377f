/*
 * Describes one node shown in an approval's progress: a name, an operateType and a status as ints,
 * the photo URL of its user, and a finish time as text. ApprovalState uses it both for its
 * exectorNode and for each element of items.
 */
package com.elvania.crm.data.model.approval;

import java.io.Serializable;

/**
 * 审批状态里的一个流程节点
 */
public class FlowNode implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private int operateType;
    private int status;
    private String userPhoto;
    /**
     * finishTime is held as text and never parsed here, so its format is whatever was set.
     */
    private String finishTime;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getOperateType() {
        return operateType;
    }

    public void setOperateType(int operateType) {
        this.operateType = operateType;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getUserPhoto() {
        return userPhoto;
    }

    public void setUserPhoto(String userPhoto) {
        this.userPhoto = userPhoto;
    }

    public String getFinishTime() {
        return finishTime;
    }

    public void setFinishTime(String finishTime) {
        this.finishTime = finishTime;
    }
}
