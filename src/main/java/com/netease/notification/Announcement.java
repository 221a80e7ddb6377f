package com.netease.notification;

import java.io.Serializable;

/**
 * Gson-mapped payload for a version_announcement notification; getTitle shows only the
 * announcement text.
 */
public class Announcement implements Serializable {
    String announcement;

    /**
     * Dates are boxed, so a field missing from the JSON stays null rather than 0.
     */
    Long createDate;

    Long expiredDate;

    /**
     * Numeric here, while CustomNotification keeps its own dataId as a String.
     */
    Long dataId;

    /**
     * Kept as text, so a version is compared as a string, not as a number.
     */
    String versionNum;

    /**
     * @return the announcement
     */
    public String getAnnouncement() {
        return announcement;
    }

    /**
     * @param announcement the announcement to set
     */
    public void setAnnouncement(String announcement) {
        this.announcement = announcement;
    }

    /**
     * @return the createDate
     */
    public Long getCreateDate() {
        return createDate;
    }

    /**
     * @param createDate the createDate to set
     */
    public void setCreateDate(Long createDate) {
        this.createDate = createDate;
    }

    /**
     * @return the expiredDate
     */
    public Long getExpiredDate() {
        return expiredDate;
    }

    /**
     * @param expiredDate the expiredDate to set
     */
    public void setExpiredDate(Long expiredDate) {
        this.expiredDate = expiredDate;
    }

    /**
     * @return the dataId
     */
    public Long getDataId() {
        return dataId;
    }

    /**
     * @param dataId the dataId to set
     */
    public void setDataId(Long dataId) {
        this.dataId = dataId;
    }

    /**
     * @return the versionNum
     */
    public String getVersionNum() {
        return versionNum;
    }

    /**
     * @param versionNum the versionNum to set
     */
    public void setVersionNum(String versionNum) {
        this.versionNum = versionNum;
    }

}
