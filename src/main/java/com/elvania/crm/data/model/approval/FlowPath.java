/*
 * Pairs an executorId with a name for one path of a flow; executorId is a Long, so it can be null,
 * unlike a primitive id.
 */
package com.elvania.crm.data.model.approval;

import java.io.Serializable;

/**
 * 自定义流程路径
 */
public class FlowPath implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long executorId;
    private String name;

    public Long getExecutorId() {
        return executorId;
    }

    public void setExecutorId(Long executorId) {
        this.executorId = executorId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
