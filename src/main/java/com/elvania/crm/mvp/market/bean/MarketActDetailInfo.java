/*
 * Holds the detail page's header as the server sends it, with getters and setters and no logic.
 * The state arrives three ways (state as text, stateCode as a number and stateDesc for display),
 * and nothing here keeps them in step, so a caller that changes one must change the others itself.
 * Fields absent from the reply keep their defaults: 0 for id, the dates, stateCode and
 * aprvdocumentid, and null for the strings.
 */
package com.elvania.crm.mvp.market.bean;

import java.io.Serializable;

/**
 * Header of one market activity's detail page.
 */
public class MarketActDetailInfo implements Serializable {

    private long id;

    private String name;

    /**
     * Start and end, in milliseconds.
     */
    private long startDate;

    private long endDate;

    /**
     * The state code as text, e.g. "4002".
     */
    private String state;

    /**
     * The same state as a number, e.g. 4002.
     */
    private int stateCode;

    /**
     * The state's display text, e.g. "进行中".
     */
    private String stateDesc;

    private long aprvdocumentid;

    /**
     * "是" or "否".
     */
    private String needApplyCode;

    private String needChargeCode;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getStartDate() {
        return startDate;
    }

    public void setStartDate(long startDate) {
        this.startDate = startDate;
    }

    public long getEndDate() {
        return endDate;
    }

    public void setEndDate(long endDate) {
        this.endDate = endDate;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    /**
     * Returns the number form; MarketActInfo in the list bean swaps these names, keeping text in
     * stateCode and the number in state.
     */
    public int getStateCode() {
        return stateCode;
    }

    public void setStateCode(int stateCode) {
        this.stateCode = stateCode;
    }

    public String getStateDesc() {
        return stateDesc;
    }

    public void setStateDesc(String stateDesc) {
        this.stateDesc = stateDesc;
    }

    public long getAprvdocumentid() {
        return aprvdocumentid;
    }

    public void setAprvdocumentid(long aprvdocumentid) {
        this.aprvdocumentid = aprvdocumentid;
    }

    public String getNeedApplyCode() {
        return needApplyCode;
    }

    public void setNeedApplyCode(String needApplyCode) {
        this.needApplyCode = needApplyCode;
    }

    public String getNeedChargeCode() {
        return needChargeCode;
    }

    public void setNeedChargeCode(String needChargeCode) {
        this.needChargeCode = needChargeCode;
    }
}
