/*
 * Describes one node of an approval order's flow: its approver and agenter, its state with a
 * stateDesc text and colorRgb, an approveStandard, and a modification time. It also carries
 * parentState and parentColorRgb, and may hold childAprvFlowItems of its own type. Because of
 * that, a node's children can have children in turn, and code reading the flow must recurse or
 * iterate to reach every level.
 */
package com.elvania.crm.data.model.approval;

import java.io.Serializable;
import java.util.List;

/**
 * 审批单状态里的审批节点，可带子节点
 */
public class AprvFlowNodeItemsBean implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * No reference to a parent node object is kept; only these two values are stored, so anything
     * else about the parent must come from the enclosing structure.
     */
    private int parentState;
    private String parentColorRgb;
    private int approveStandard;
    private ApproverBean approver;
    private AgenterBean agenter;
    private int state;
    private String stateDesc;
    /**
     * Colours are held as strings and never parsed here, so a malformed value only fails where it
     * is converted.
     */
    private String colorRgb;
    private String modifyOn;
    /**
     * May be null as well as empty, since nothing initialises it; anything walking the tree must
     * guard against null before descending.
     */
    private List<AprvFlowNodeItemsBean> childAprvFlowItems;

    public int getParentState() {
        return parentState;
    }

    public void setParentState(int parentState) {
        this.parentState = parentState;
    }

    public String getParentColorRgb() {
        return parentColorRgb;
    }

    public void setParentColorRgb(String parentColorRgb) {
        this.parentColorRgb = parentColorRgb;
    }

    public int getApproveStandard() {
        return approveStandard;
    }

    public void setApproveStandard(int approveStandard) {
        this.approveStandard = approveStandard;
    }

    public ApproverBean getApprover() {
        return approver;
    }

    public void setApprover(ApproverBean approver) {
        this.approver = approver;
    }

    public AgenterBean getAgenter() {
        return agenter;
    }

    public void setAgenter(AgenterBean agenter) {
        this.agenter = agenter;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public String getStateDesc() {
        return stateDesc;
    }

    public void setStateDesc(String stateDesc) {
        this.stateDesc = stateDesc;
    }

    public String getColorRgb() {
        return colorRgb;
    }

    public void setColorRgb(String colorRgb) {
        this.colorRgb = colorRgb;
    }

    public String getModifyOn() {
        return modifyOn;
    }

    public void setModifyOn(String modifyOn) {
        this.modifyOn = modifyOn;
    }

    public List<AprvFlowNodeItemsBean> getChildAprvFlowItems() {
        return childAprvFlowItems;
    }

    public void setChildAprvFlowItems(List<AprvFlowNodeItemsBean> childAprvFlowItems) {
        this.childAprvFlowItems = childAprvFlowItems;
    }
}
