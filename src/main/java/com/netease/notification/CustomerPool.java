/*
 * Plain serializable bean of one customer pool notification; setters store values as given and
 * getters return them, with no checks, so every field may be null.
 */
package com.netease.notification;

import java.io.Serializable;

/**
 * A customer pool notification: the message, its summary and the customer it is about.
 */
public class CustomerPool implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Boxed customer id; null when absent.
     */
    private Long custId;
    private String custName;
    /**
     * msg and msgInfo are two separate texts; nothing here derives one from the other.
     */
    private String msg;
    private String msgInfo;

    public Long getCustId() {
        return custId;
    }

    public void setCustId(Long custId) {
        this.custId = custId;
    }

    public String getCustName() {
        return custName;
    }

    public void setCustName(String custName) {
        this.custName = custName;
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
