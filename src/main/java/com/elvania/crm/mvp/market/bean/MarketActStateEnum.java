/*
 * Pairs each activity or registration state with an int key from getKey and a Chinese display
 * label from getValue. The activity keys start at 4001 and skip from 4004 to 4008.
 */
package com.elvania.crm.mvp.market.bean;

public enum MarketActStateEnum {
    PLANNED(4001,"已计划"), // 已计划
    ONGOING(4002,"进行中"), // 进行中
    END(4003, "已结束"), // 已结束
    TERMINATION(4004, "已终止"), // 已终止
    NOT_SUMMIT_APPROVAL(4008, "草稿"), // 草稿
    APPROVAL_SUMMITING(4009,"（新建）审批中"), // （新建）审批中
    APPROVAL_NOT_PASS(4010, "已否决"), // 已否决
    MODIFY_APPROVAL(4011, "（变更）审批中"), // （变更）审批中
    /**
     * The entries from here on use the small keys 1 to 4, a separate range from the 4000-series
     * activity states above.
     */
    NOT_SIGN_UP(1, "未报名"),
    SIGN_UP_NOT_PAY(2, "已报名未付费"),
    PAY_NOT_SIGN_IN(3, "已付费未签到"),
    SIGN_IN(4, "已签到");

    private int id;
    private String state;

    MarketActStateEnum(int id, String state) {
        this.id = id;
        this.state = state;
    }

    public int getKey() {
        return this.id;
    }

    public String getValue() {
        return this.state;
    }


}
