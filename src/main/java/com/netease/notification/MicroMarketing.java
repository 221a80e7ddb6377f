/*
 * Holds the payload of a marketing notification, which Gson fills from JSON by field name;
 * getTitle in CustomNotification reads only msgphone from it. The boxed Long fields stay null when
 * their keys are absent. operType is a primitive int and stays 0, so a missing operType cannot be
 * told apart from an explicit 0.
 */
package com.netease.notification;

public class MicroMarketing {
    /**
     * msgweb and msgphone hold two separate message texts, and only msgphone reaches the title.
     */
    private String msgweb;
    private String msgphone;
    private String docName;
    private String companyName;
    private String userName;
    private Long dbid;
    private Long operId;
    private Long operDbId;
    private Long id;
    /**
     * Returned as an int by getOperType; no range is checked here.
     */
    private int operType;
    private String auditMsg;

    public String getAuditMsg() {
        return auditMsg;
    }

    public void setAuditMsg(String auditMsg) {
        this.auditMsg = auditMsg;
    }

    public String getDocName() {
        return docName;
    }

    public void setDocName(String docName) {
        this.docName = docName;
    }

    public String getMsgphone() {
        return msgphone;
    }

    public void setMsgphone(String msgphone) {
        this.msgphone = msgphone;
    }

    public String getMsgweb() {
        return msgweb;
    }

    public void setMsgweb(String msgweb) {
        this.msgweb = msgweb;
    }

    public Long getDbid() {
        return dbid;
    }

    public void setDbid(Long dbid) {
        this.dbid = dbid;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public Long getOperId() {
        return operId;
    }

    public void setOperId(Long operId) {
        this.operId = operId;
    }

    public Long getOperDbId() {
        return operDbId;
    }

    public void setOperDbId(Long operDbId) {
        this.operDbId = operDbId;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public int getOperType() {
        return operType;
    }

    public void setOperType(int operType) {
        this.operType = operType;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

}
