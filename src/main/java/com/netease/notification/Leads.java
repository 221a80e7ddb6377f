/*
 * Holds the payload of a leads notification, which Gson fills from JSON by field name. getTitle in
 * CustomNotification reads only msgInfo from it, so a payload without that key gives a null title.
 */
package com.netease.notification;

public class Leads {

    /**
     * flag, leadsId, leadsName and msg are not read by getTitle.
     */
    private String flag;

    private Long leadsId;

    private String leadsName;

    private String msg;

    private String msgInfo;

    public Long getLeadsId() {
        return leadsId;
    }

    public void setLeadsId(Long leadsId) {
        this.leadsId = leadsId;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getLeadsName() {
        return leadsName;
    }

    public void setLeadsName(String leadsName) {
        this.leadsName = leadsName;
    }

    public String getFlag() {
        return flag;
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }

    public String getMsgInfo() {
        return msgInfo;
    }

    public void setMsgInfo(String msgInfo) {
        this.msgInfo = msgInfo;
    }

}
