/*
 * Serializable value object for one purchased package: call duration, package type, validity unit,
 * a free flag, an order id and a service time. The two constructors fill different subsets, and
 * the no-arg constructor leaves every reference field null with isFree at 0. equals, hashCode and
 * toString work from the same five fields and leave serviceTime out, so objects that differ only
 * in serviceTime compare equal and hash alike.
 */
package com.elvania.crm.data.model.tenant;

import java.io.Serializable;

public class TradeInfoDetail implements Serializable {

    private Long callDuration; //时长
    private String buyType; //套餐类型
    private String buyUnit; //有效期
    private int isFree; //0收费产品（默认），1免费产品
    private Long siid; //订单id

    private Long serviceTime;//有效期（免费产品也有）

    public TradeInfoDetail() {
    }

    /**
     * Fills every field except serviceTime, which stays null.
     */
    public TradeInfoDetail(Long callDuration, String buyType, String buyUnit, int isFree, Long siid) {
        this.callDuration = callDuration;
        this.buyType = buyType;
        this.buyUnit = buyUnit;
        this.isFree = isFree;
        this.siid = siid;
    }

    /**
     * Leaves callDuration and buyUnit null and sets serviceTime, so objects built here differ in
     * shape from those built by the five-argument constructor.
     */
    public TradeInfoDetail(String buyType, int isFree, Long siid, Long serviceTime) {
        this.buyType = buyType;
        this.isFree = isFree;
        this.siid = siid;
        this.serviceTime = serviceTime;
    }

    public Long getCallDuration() {
        return callDuration;
    }

    public void setCallDuration(Long callDuration) {
        this.callDuration = callDuration;
    }

    public String getBuyType() {
        return buyType;
    }

    public void setBuyType(String buyType) {
        this.buyType = buyType;
    }

    public String getBuyUnit() {
        return buyUnit;
    }

    public void setBuyUnit(String buyUnit) {
        this.buyUnit = buyUnit;
    }

    public int getIsFree() {
        return isFree;
    }

    public void setIsFree(int isFree) {
        this.isFree = isFree;
    }

    public Long getSiid() {
        return siid;
    }

    public void setSiid(Long siid) {
        this.siid = siid;
    }

    /**
     * Uses getClass rather than instanceof, so a subclass instance never equals a TradeInfoDetail.
     * Each object field is compared null-safely, so two nulls count as a match.
     */
    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TradeInfoDetail that = (TradeInfoDetail) o;

        if (isFree != that.isFree) return false;
        if (callDuration != null ? !callDuration.equals(that.callDuration) : that.callDuration != null) return false;
        if (buyType != null ? !buyType.equals(that.buyType) : that.buyType != null) return false;
        if (buyUnit != null ? !buyUnit.equals(that.buyUnit) : that.buyUnit != null) return false;
        return siid != null ? siid.equals(that.siid) : that.siid == null;

    }

    /**
     * Folds the same fields as equals with the multiplier 31, and a null field adds 0. Example:
     * all fields null with isFree 1 gives 0, 0, 0, then 31*0+1=1, then 31*1+0=31.
     */
    @Override public int hashCode() {
        int result = callDuration != null ? callDuration.hashCode() : 0;
        result = 31 * result + (buyType != null ? buyType.hashCode() : 0);
        result = 31 * result + (buyUnit != null ? buyUnit.hashCode() : 0);
        result = 31 * result + isFree;
        result = 31 * result + (siid != null ? siid.hashCode() : 0);
        return result;
    }

    /**
     * A null buyType prints as buyType='null', because string concatenation turns null into the
     * text null inside the quotes.
     */
    @Override public String toString() {
        return "TradeInfoDetail{"
            + "callDuration="
            + callDuration
            + ", buyType='"
            + buyType
            + '\''
            + ", buyUnit='"
            + buyUnit
            + '\''
            + ", isFree="
            + isFree
            + ", siid="
            + siid
            + '}';
    }
}
