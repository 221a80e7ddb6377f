/*
 * Holds one step of a flow template as a list of ApproverBean. Flow keeps these steps, in list
 * order, in aprvTemplateFlowItems.
 */
package com.elvania.crm.data.model.approval;

import java.io.Serializable;
import java.util.List;

/**
 * 流程模板里的一个审批步骤
 */
public class AprvTemplateFlowItemBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<ApproverBean> approvers;

    public List<ApproverBean> getApprovers() {
        return approvers;
    }

    public void setApprovers(List<ApproverBean> approvers) {
        this.approvers = approvers;
    }
}
