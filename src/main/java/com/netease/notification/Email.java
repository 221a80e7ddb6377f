/*
 * Plain serializable bean of one new mail notification; values go in through setters and come out
 * unchanged through getters.
 */
package com.netease.notification;

import java.io.Serializable;

/**
 * A new mail notification: the mail (dataId), its folder, subject, sender and whether a receipt is asked for.
 */
public class Email implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Boxed ids of the mail and its folder, null until set.
     */
    private Long dataId;
    private Long folderId;
    private String subject;
    private String sender;
    /**
     * Primitive flag, so it reads false when the notification never set it, unlike the boxed ids.
     */
    private boolean needReceipt;

    public Long getDataId() {
        return dataId;
    }

    public void setDataId(Long dataId) {
        this.dataId = dataId;
    }

    public Long getFolderId() {
        return folderId;
    }

    public void setFolderId(Long folderId) {
        this.folderId = folderId;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public boolean isNeedReceipt() {
        return needReceipt;
    }

    public void setNeedReceipt(boolean needReceipt) {
        this.needReceipt = needReceipt;
    }

}
