/*
 * Holds an activity id and a submit flag as a mutable bean, where each getter returns its field
 * and each setter overwrites it without checks.
 */
package com.elvania.crm.mvp.market.bean;

/**
 * 营销活动详情信息json类
 */
public class ActivityInfo {
    public boolean getSubmmit() {
        return isSubmmit;
    }

    public void setSubmmit(boolean submmit) {
        isSubmmit = submmit;
    }

    public long getActivityId() {
        return activityId;
    }

    public void setActivityId(long activityId) {
        this.activityId = activityId;
    }

    private boolean isSubmmit;
    private long activityId;
}
