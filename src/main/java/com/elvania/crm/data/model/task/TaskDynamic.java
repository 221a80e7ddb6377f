/*
 * Maps one task activity row in task_dynamic through ORMLite, keyed by its own String id like
 * TaskComment. The columns hold the task, the author, the date and a display text. The stream
 * detail is a TaskStream object kept only in memory.
 */
package com.elvania.crm.data.model.task;

import com.elvania.crm.storage.dao.task.TaskDynamicDaoImpl;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import java.io.Serializable;

/**
 * 任务动态（日志），流水另存在 TaskStream 表
 */
@DatabaseTable(tableName = "task_dynamic", daoClass = TaskDynamicDaoImpl.class)
public class TaskDynamic implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Primary key, so a second row with the same id cannot be inserted.
     */
    @DatabaseField(id = true)
    private String id;
    @DatabaseField
    private Long taskId;
    @DatabaseField
    private Long createBy;
    @DatabaseField
    private String createDate;
    @DatabaseField
    private String itemTypeText;
    /**
     * Not persisted; after a row is read from the table this field is null until it is set again.
     */
    private TaskStream stream;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public Long getCreateBy() {
        return createBy;
    }

    public void setCreateBy(Long createBy) {
        this.createBy = createBy;
    }

    public String getCreateDate() {
        return createDate;
    }

    public void setCreateDate(String createDate) {
        this.createDate = createDate;
    }

    public String getItemTypeText() {
        return itemTypeText;
    }

    public void setItemTypeText(String itemTypeText) {
        this.itemTypeText = itemTypeText;
    }

    public TaskStream getStream() {
        return stream;
    }

    public void setStream(TaskStream stream) {
        this.stream = stream;
    }
}
