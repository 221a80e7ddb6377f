/*
 * Holds the payload of a contract notification, which Gson fills from JSON by field name. getTitle
 * in CustomNotification reads only msgInfo from it, for the contract type and for the four
 * contract reminder types.
 */
package com.netease.notification;

public class Contract {

    /**
     * constId, flag, msg and constName are not read by getTitle; a payload without msgInfo gives a
     * null title.
     */
    private Long constId;

    private String flag;

    private String msg;

    private String constName;

    private String msgInfo;

    public Long getConstId() {
        return constId;
    }

    public void setConstId(Long constId) {
        this.constId = constId;
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getFlag() {
        return flag;
    }

    public String getMsg() {
        return msg;
    }

    public String getConstName() {
        return constName;
    }

    public void setConstName(String constName) {
        this.constName = constName;
    }

    public String getMsgInfo() {
        return msgInfo;
    }

    public void setMsgInfo(String msgInfo) {
        this.msgInfo = msgInfo;
    }

}
