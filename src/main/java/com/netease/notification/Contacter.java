/*
 * Plain serializable bean of one contact notification; setters store values unchanged and getters
 * return them, with nothing checked or derived, so any field may be null.
 */
package com.netease.notification;

import java.io.Serializable;

/**
 * A contact notification: the message, its summary and the contact it is about.
 */
public class Contacter implements Serializable {

    /**
     * Fixed so instances serialized earlier still read back after compatible changes.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Boxed id of the contact; null when the notification carries none.
     */
    private Long contId;
    private String contactName;
    private String msg;
    private String msgInfo;

    public Long getContId() {
        return contId;
    }

    public void setContId(Long contId) {
        this.contId = contId;
    }

    public String getContactName() {
        return contactName;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getMsgInfo() {
        return msgInfo;
    }

    public void setMsgInfo(String msgInfo) {
        this.msgInfo = msgInfo;
    }

}
