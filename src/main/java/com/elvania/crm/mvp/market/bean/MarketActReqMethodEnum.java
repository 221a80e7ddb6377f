/*
 * Maps three request constants to fixed camel-case method names that getValue returns in place of
 * the constant names.
 */
package com.elvania.crm.mvp.market.bean;

public enum  MarketActReqMethodEnum {
    SAVE_MODEL("saveModel"),
    TO_TRANSFER("toTransfer"),
    CREATE_VIEW("createView");

    private String methodName;

    MarketActReqMethodEnum(String methodName) {
        this.methodName = methodName;
    }

    public String getValue() {
        return methodName;
    }
}
