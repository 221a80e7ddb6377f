/*
 * Holds what a task save returns: the task id, which is null if absent, and the list of
 * attachments. It has no logic and is filled by the deserializer or the caller.
 */
package com.elvania.crm.data.model.task;

import java.io.Serializable;
import java.util.List;

/**
 * 保存任务后服务器返回的任务 id 和附件
 */
public class TaskResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private List<TaskAttachment> attList;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public List<TaskAttachment> getAttList() {
        return attList;
    }

    public void setAttList(List<TaskAttachment> attList) {
        this.attList = attList;
    }
}
