/*
 * Pairs an id with its read state. Status is a primitive int, so it defaults to 0 (unread) when
 * never set, while id may stay null.
 */
package com.elvania.crm.data.model.workreport;

import java.io.Serializable;

/**
 * 工作报告的阅读状态（0 未读，1 已读）
 */
public class WorkReportStatus implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private int status;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
