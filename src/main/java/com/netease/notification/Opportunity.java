/*
 * Holds the payload of an opportunity notification, which Gson fills from JSON by field name.
 * getTitle in CustomNotification reads only msgInfo, so a payload without that key gives a null
 * title.
 */
package com.netease.notification;

public class Opportunity {
    /**
     * oppoId, flag, msg and oppoName are not read by getTitle.
     */
    private Long oppoId;

    private String flag;

    private String msg;

    private String oppoName;

    private String msgInfo;

    public void setOppoId(Long oppoId) {
        this.oppoId = oppoId;
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public Long getOppoId() {
        return oppoId;
    }

    public String getFlag() {
        return flag;
    }

    public String getMsg() {
        return msg;
    }

    public String getOppoName() {
        return oppoName;
    }

    public void setOppoName(String oppoName) {
        this.oppoName = oppoName;
    }

    public String getMsgInfo() {
        return msgInfo;
    }

    public void setMsgInfo(String msgInfo) {
        this.msgInfo = msgInfo;
    }

}
