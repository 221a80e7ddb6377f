/*
 * Plain holder for one schedule entry: a title, a flag, message text, a start time, an alert
 * delay, and the id and name of a related item. All fields are nullable objects set by the caller
 * or the deserializer, with no checks.
 */
package com.elvania.crm.data.model.schedule;

import java.io.Serializable;

/**
 * 日程
 */
public class Schedlue implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String title;
    private String flag;
    private String msgContent;
    /**
     * Boxed Long, so an absent start time is null rather than 0; a caller that unboxes it must
     * check for null first.
     */
    private Long startTime;
    /**
     * Null when no delay was given; this class applies no unit or range to the value.
     */
    private Long alertDelay;
    private String itemId;
    private String itemName;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getFlag() {
        return flag;
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }

    public String getMsgContent() {
        return msgContent;
    }

    public void setMsgContent(String msgContent) {
        this.msgContent = msgContent;
    }

    public Long getStartTime() {
        return startTime;
    }

    public void setStartTime(Long startTime) {
        this.startTime = startTime;
    }

    public Long getAlertDelay() {
        return alertDelay;
    }

    public void setAlertDelay(Long alertDelay) {
        this.alertDelay = alertDelay;
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public String getItemName() {
        return itemName;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }
}
