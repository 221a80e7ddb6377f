/*
 * Keeps the content rows of task comments, each tied to a comment by taskCommentId and to a task
 * by taskId. Content is read one row per comment, and rows are deleted by comment or by task, with
 * the number removed returned. SQL errors are logged; reads then give null and deletes 0.
 */
package com.elvania.crm.storage.dao.task;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.elvania.crm.data.model.task.Content;
import com.elvania.crm.storage.dao.DbBaseDaoImpl;
import com.elvania.crm.util.Utils;

import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaskCommentContentDaoImpl extends DbBaseDaoImpl<Content, Long>
{
    private final Logger logger = LoggerFactory.getLogger(TaskCommentContentDaoImpl.class);

    public TaskCommentContentDaoImpl(ConnectionSource connectionSource) throws SQLException
    {
        super(connectionSource, Content.class);
    }

    /**
     * Returns the first row for the comment id, or null when none exists or the query fails.
     */
    public Content getByTaskCommentId(String taskCommentId)
    {
        Content obj = null;
        QueryBuilder<Content, Long> queryBuilder = queryBuilder();
        try
        {
            queryBuilder.where().eq("taskCommentId", taskCommentId);
            obj = queryBuilder.queryForFirst();
        }
        catch (SQLException e)
        {
            logger.error("Error ocurred in getData()." + Utils.getStackTrace(e));
        }
        return obj;
    }

    /**
     * @描述 删除日志评论内容
     * @param taskCommentId
     * @return
     */
    public int deleteByTaskCommentId(String taskCommentId)
    {
        // Stays 0 if the delete throws, so 0 covers both no matching rows and a failure.
        int count = 0;
        DeleteBuilder<Content, Long> deleteBuilder = deleteBuilder();
        try
        {
            deleteBuilder.where().eq("taskCommentId", taskCommentId);
            count = deleteBuilder.delete();
        }
        catch (SQLException e)
        {
            logger.error("SQLException:" + Utils.getStackTrace(e));
        }
        return count;
    }

    /**
     * @描述 根据日志id删除相关数据
     * @param taskid
     * @return
     */
    public int deleteByTaskId(Long taskid)
    {
        int count = 0;
        DeleteBuilder<Content, Long> deleteBuilder = deleteBuilder();
        try
        {
            // Every content row of the task is removed, whichever comment it belongs to.
            deleteBuilder.where().eq("taskId", taskid);
            count = deleteBuilder.delete();
        }
        catch (SQLException e)
        {
            logger.error("SQLException:" + Utils.getStackTrace(e));
        }
        return count;
    }
}
