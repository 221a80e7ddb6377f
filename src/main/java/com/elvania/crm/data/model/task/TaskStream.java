/*
 * Records one action on a task as a row of the task_stream table, handled by TaskStreamDaoImpl
 * through ORMLite. Each row holds the action, its value, the related dynamic id and the task id.
 */
package com.elvania.crm.data.model.task;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.elvania.crm.storage.dao.task.TaskStreamDaoImpl;

/**
 * Description : 任务流水
 */

@DatabaseTable(tableName = "task_stream", daoClass = TaskStreamDaoImpl.class)
public class TaskStream {
    /*
     * 主键ID
     */
    @DatabaseField(generatedId = true, canBeNull = true)
    private long generatedId;
    /*
     * 操作
     */
    @DatabaseField
    private String action;
    /*
     * 操作值
     */
    @DatabaseField
    private String actionValue;
    /*
     * 动态主键id
     */
    @DatabaseField
    private String taskDynamicId;
    /*
     * 任务Id
     */
    @DatabaseField
    private Long taskId;

    /**
     * generatedId is assigned by ORMLite on insert and has no accessor here. The other four
     * columns are plain get/set pairs with no checks.
     */
    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getActionValue() {
        return actionValue;
    }

    public void setActionValue(String actionValue) {
        this.actionValue = actionValue;
    }

    public String getTaskDynamicId() {
        return taskDynamicId;
    }

    public void setTaskDynamicId(String taskDynamicId) {
        this.taskDynamicId = taskDynamicId;
    }

    /**
     * Boxed Long, so a row without a task id reads back as null.
     */
    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }
}
