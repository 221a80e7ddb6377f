/*
 * Describes an approval flow template: its id and name, a cc text with an isRemoveCc flag, the
 * agenter, the copied-to users and the ordered approval steps. Each step in aprvTemplateFlowItems
 * is an AprvTemplateFlowItemBean with its own approvers, so the full set of approvers is a list of
 * lists.
 */
package com.elvania.crm.data.model.approval;

import java.io.Serializable;
import java.util.List;

/**
 * 审批流程：审批节点、经办人和抄送人
 */
public class Flow implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * id is a primitive long, unlike the Long ids of the other beans in this package, so an unset
     * id reads as 0 and can never be null.
     */
    private long id;
    private String name;
    /**
     * cc is a single string held beside the structured ccUsers list, and nothing here keeps the
     * two in step.
     */
    private String cc;
    /**
     * isRemoveCc is an int flag, 0 on a new instance; its other values are not defined here.
     */
    private int isRemoveCc;
    private AgenterBean agenter;
    private List<CcUsersBean> ccUsers;
    private List<AprvTemplateFlowItemBean> aprvTemplateFlowItems;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCc() {
        return cc;
    }

    public void setCc(String cc) {
        this.cc = cc;
    }

    public int getIsRemoveCc() {
        return isRemoveCc;
    }

    public void setIsRemoveCc(int isRemoveCc) {
        this.isRemoveCc = isRemoveCc;
    }

    public AgenterBean getAgenter() {
        return agenter;
    }

    public void setAgenter(AgenterBean agenter) {
        this.agenter = agenter;
    }

    public List<CcUsersBean> getCcUsers() {
        return ccUsers;
    }

    public void setCcUsers(List<CcUsersBean> ccUsers) {
        this.ccUsers = ccUsers;
    }

    public List<AprvTemplateFlowItemBean> getAprvTemplateFlowItems() {
        return aprvTemplateFlowItems;
    }

    public void setAprvTemplateFlowItems(List<AprvTemplateFlowItemBean> aprvTemplateFlowItems) {
        this.aprvTemplateFlowItems = aprvTemplateFlowItems;
    }
}
