/*
 * Carries one reviewer's id with their review state. Because status is a primitive int, an
 * instance whose status was never set reads 0, which is the not-yet-reviewed state.
 */
package com.elvania.crm.data.model.workreport;

import java.io.Serializable;

/**
 * 工作报告的一个批阅人及其批阅状态（0 未批阅，1 已批阅）
 */
public class WorkReportCheckInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long checkerId;
    private int status;

    public Long getCheckerId() {
        return checkerId;
    }

    public void setCheckerId(Long checkerId) {
        this.checkerId = checkerId;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
