/*
 * Describes one choice in the payment list: a drawable resource id for its logo, a display name, a
 * checked flag and the payment type that PayActivity switches on to pick a payment flow.
 * PaymentAdapter reads it to draw each row, and PayActivity's item clicks change the flag.
 */
package com.elvania.crm.activity.pay;

import com.elvania.crm.data.constant.Common;

/**
 * 支付方式
 */
public class PaymentMode {

    /**
     * logo资源
     */
    private int logoSrc;

    /**
     * 支付方式名称
     */
    private String modeName;

    /**
     * 是否被选择
     */
    private boolean isChecked;

    /**
     * 支付类型
     */
    private Common.PaymentType type;

    /**
     * Leaves every field at its default: logoSrc 0, modeName and type null, unchecked.
     */
    public PaymentMode() {

    }

    /**
     * Creates an unchecked mode.
     */
    public PaymentMode(int logoSrc, String modeName, Common.PaymentType type) {
        this.logoSrc = logoSrc;
        this.modeName = modeName;
        this.type = type;
    }

    /**
     * Sets the initial checked state; PayActivity builds its Alipay entry with true so it starts
     * selected.
     */
    public PaymentMode(int logoSrc, String modeName, Common.PaymentType type, boolean isChecked) {
        this.logoSrc = logoSrc;
        this.modeName = modeName;
        this.type = type;
        this.isChecked = isChecked;
    }

    public int getLogoSrc() {
        return logoSrc;
    }

    public void setLogoSrc(int logoSrc) {
        this.logoSrc = logoSrc;
    }

    public String getModeName() {
        return modeName;
    }

    public void setModeName(String modeName) {
        this.modeName = modeName;
    }

    public boolean isChecked() {
        return isChecked;
    }

    public void setIsChecked(boolean isChecked) {
        this.isChecked = isChecked;
    }

    public Common.PaymentType getType() {
        return type;
    }

    public void setType(Common.PaymentType type) {
        this.type = type;
    }
}
