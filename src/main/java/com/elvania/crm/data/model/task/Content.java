/*
 * Maps one row of the task_comment_content table through ORMLite, with the base fields inherited
 * from DbEntity. It stores a comment's text together with the task id and the comment id it
 * belongs to.
 */
package com.elvania.crm.data.model.task;

import com.elvania.crm.data.model.DbEntity;
import com.elvania.crm.storage.dao.task.TaskCommentContentDaoImpl;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 任务评论的内容
 */
@DatabaseTable(tableName = "task_comment_content", daoClass = TaskCommentContentDaoImpl.class)
public class Content extends DbEntity {

    private static final long serialVersionUID = 1L;

    @DatabaseField
    private String content;
    @DatabaseField
    private Long taskId;
    /**
     * A String, matching the String id of TaskComment, so a comment's content is found by that id.
     */
    @DatabaseField
    private String taskCommentId;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public String getTaskCommentId() {
        return taskCommentId;
    }

    public void setTaskCommentId(String taskCommentId) {
        this.taskCommentId = taskCommentId;
    }
}
