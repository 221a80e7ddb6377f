/*
 * Maps one task comment row in task_comment through ORMLite. Unlike the DbEntity models, it
 * implements Serializable directly and keys the row by its own String id. The comment text sits in
 * a separate Content object that is held only in memory.
 */
package com.elvania.crm.data.model.task;

import com.elvania.crm.storage.dao.task.TaskCommentDaoImpl;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import java.io.Serializable;

/**
 * 任务评论，内容另存在 Content 表
 */
@DatabaseTable(tableName = "task_comment", daoClass = TaskCommentDaoImpl.class)
public class TaskComment implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * id = true makes this String the primary key, so two rows in the table cannot share an id.
     */
    @DatabaseField(id = true)
    private String id;
    @DatabaseField
    private Long taskId;
    @DatabaseField
    private Long createBy;
    @DatabaseField
    private String createDate;
    /**
     * Not a database column. The text must be stored through Content's own table, where it is
     * matched by taskCommentId.
     */
    private Content content;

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

    public Content getContent() {
        return content;
    }

    public void setContent(Content content) {
        this.content = content;
    }
}
