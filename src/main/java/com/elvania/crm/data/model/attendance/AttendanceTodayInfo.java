/*
 * Holds one user's attendance for a single day: the rule's begin and end times, the sign-in and
 * sign-out positions, sites and times, a status code, and the late and early-leave values. It has
 * no ORMLite annotations and no logic, so every value comes from whoever fills it.
 */
package com.elvania.crm.data.model.attendance;

public class AttendanceTodayInfo {
    /**
     * Begin and end times are kept as text, not as numbers like signinTime and signoutTime.
     */
    private String beginTime;
    
    private long deptId;
    
    private String endTime;
    
    private long id;
    
    private long ruleId;
    
    private String signDate;
    
    /**
     * Primitive doubles, so a missing sign-in position reads as 0.0, not as null the way a missing
     * time does.
     */
    private double signinDimensionality;
    
    private double signinLongitude;
    
    private String signinSite;
    
    /**
     * Boxed Long, as is signoutTime: a missing sign-in or sign-out reads as null.
     */
    private Long signinTime;
    
    /**
     * Like the sign-in position, this reads as 0.0 when never set.
     */
    private double signoutDimensionality;
    
    private double signoutLongitude;
    
    private String signoutSite;
    
    private Long signoutTime;
    
    // 1 出勤 ，2旷工，3 漏签，4 正常签到
    private int todayStatus;
    
    /**
     * A primitive long here, while AttendanceCheckingData keeps its userId boxed.
     */
    private long userId;

    // 迟到时长
    private int islate = -1;

    // 早退时长
    private int isleftearly = -1;

    /**
     * Text fields that sit beside islate and isleftearly; nothing in this class ties their content
     * to those numbers.
     */
    private String latetime;

    private String lefttime;

    public String getBeginTime() {
        return beginTime;
    }

    public void setBeginTime(String beginTime) {
        this.beginTime = beginTime;
    }

    public long getDeptId() {
        return deptId;
    }

    /**
     * Takes an int although the field is a long; Java widens the argument without loss.
     */
    public void setDeptId(int deptId) {
        this.deptId = deptId;
    }

    public String getEndTime() {
        return endTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getRuleId() {
        return ruleId;
    }

    public void setRuleId(long ruleId) {
        this.ruleId = ruleId;
    }

    public String getSignDate() {
        return signDate;
    }

    public void setSignDate(String signDate) {
        this.signDate = signDate;
    }

    public double getSigninDimensionality() {
        return signinDimensionality;
    }

    public void setSigninDimensionality(double signinDimensionality) {
        this.signinDimensionality = signinDimensionality;
    }

    public double getSigninLongitude() {
        return signinLongitude;
    }

    public void setSigninLongitude(double signinLongitude) {
        this.signinLongitude = signinLongitude;
    }

    public String getSigninSite() {
        return signinSite;
    }

    public void setSigninSite(String signinSite) {
        this.signinSite = signinSite;
    }

    public Long getSigninTime() {
        return signinTime;
    }

    public void setSigninTime(Long signinTime) {
        this.signinTime = signinTime;
    }

    public double getSignoutDimensionality() {
        return signoutDimensionality;
    }

    public void setSignoutDimensionality(double signoutDimensionality) {
        this.signoutDimensionality = signoutDimensionality;
    }

    public double getSignoutLongitude() {
        return signoutLongitude;
    }

    public void setSignoutLongitude(double signoutLongitude) {
        this.signoutLongitude = signoutLongitude;
    }

    public String getSignoutSite() {
        return signoutSite;
    }

    public void setSignoutSite(String signoutSite) {
        this.signoutSite = signoutSite;
    }

    public Long getSignoutTime() {
        return signoutTime;
    }

    public void setSignoutTime(Long signoutTime) {
        this.signoutTime = signoutTime;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public int getIslate() {
        return islate;
    }

    public void setIslate(int islate) {
        this.islate = islate;
    }

    public String getLatetime() {
        return latetime;
    }

    public void setLatetime(String latetime) {
        this.latetime = latetime;
    }

    public int getIsleftearly() {
        return isleftearly;
    }

    public void setIsleftearly(int isleftearly) {
        this.isleftearly = isleftearly;
    }

    public String getLefttime() {
        return lefttime;
    }

    public void setLefttime(String lefttime) {
        this.lefttime = lefttime;
    }

    /**
     * Returns the raw code with no mapping; the field's comment lists the codes.
     */
    public int getTodayStatus() {
        return todayStatus;
    }

    public void setTodayStatus(int todayStatus) {
        this.todayStatus = todayStatus;
    }
}
