/*
 * Plain holder of two values with getters and setters; the boolean stays false and groupid stays
 * null until set.
 */
package com.netease.notification;

/**
 * 群创建后，通知UI层消息类
 * 
 */
public class GroupAddition {
    /**
     * 群id，此id同accid
     */
    private Long groupid;

    /**
     * 是否通知IM层
     */
    private boolean isNotifyIm;

    public Long getGroupid() {
        return groupid;
    }

    public void setGroupid(Long groupid) {
        this.groupid = groupid;
    }

    public boolean isNotifyIm() {
        return isNotifyIm;
    }

    public void setNotifyIm(boolean isNotifyIm) {
        this.isNotifyIm = isNotifyIm;
    }
}
