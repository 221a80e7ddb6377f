/*
 * Holds one row of an approval list: the order's id and code, an icon, a read flag, a modification
 * time, displayName and name, a numeric state with its stateDes text, and the approvers. Nothing
 * is derived. stateDes is stored next to state rather than computed from it, so the two only agree
 * if whoever fills the object sets both.
 */
package com.elvania.crm.data.model.approval;

import java.io.Serializable;
import java.util.List;

/**
 * 审批列表中的一张审批单
 */
public class AprovalDocumentBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private Long code;
    private String icon;
    /**
     * Primitive boolean, so it defaults to false. JavaBeans introspection derives the property
     * name isRead from the accessor isIsRead.
     */
    private boolean isRead;
    /**
     * modifyOn is kept as text, so no date parsing or time zone handling happens here.
     */
    private String modifyOn;
    private String displayName;
    private String name;
    private int state;
    private String stateDes;
    private List<ApproverBean> approvers;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getCode() {
        return code;
    }

    public void setCode(Long code) {
        this.code = code;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public boolean isIsRead() {
        return isRead;
    }

    public void setIsRead(boolean isRead) {
        this.isRead = isRead;
    }

    public String getModifyOn() {
        return modifyOn;
    }

    public void setModifyOn(String modifyOn) {
        this.modifyOn = modifyOn;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public String getStateDes() {
        return stateDes;
    }

    public void setStateDes(String stateDes) {
        this.stateDes = stateDes;
    }

    public List<ApproverBean> getApprovers() {
        return approvers;
    }

    public void setApprovers(List<ApproverBean> approvers) {
        this.approvers = approvers;
    }
}
