/*
 * Holds a user's device-binding record as seven String fields with plain getters and setters.
 * CheckoutInfoManager's device-info request parses its response into this type and hands it to
 * VerifyEquipmentBindListener. Flag-like values such as isOn, forbid and limitBind stay text, so
 * callers compare strings rather than booleans.
 */
package com.elvania.crm.checkoutinfo.beans;

import java.io.Serializable;

public class UserDeviceBean implements Serializable {

    /**
     * Fields are package-private, so other classes in the beans package can read them without the
     * getters.
     */
    String bind;
    String forbid;
    String mobile;
    String workTel;
    String messager;
    String limitBind;
    String isOn;
    public String getBind() {
        return bind;
    }

    public void setBind(String bind) {
        this.bind = bind;
    }

    public String getForbid() {
        return forbid;
    }

    public void setForbid(String forbid) {
        this.forbid = forbid;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getWorkTel() {
        return workTel;
    }

    public void setWorkTel(String workTel) {
        this.workTel = workTel;
    }

    public String getMessager() {
        return messager;
    }

    public void setMessager(String messager) {
        this.messager = messager;
    }

    public String getLimitBind() {
        return limitBind;
    }

    public void setLimitBind(String limitBind) {
        this.limitBind = limitBind;
    }

    public String getIsOn() {
        return isOn;
    }

    public void setIsOn(String isOn) {
        this.isOn = isOn;
    }
}
