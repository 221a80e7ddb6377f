/*
 * Keeps task comments, keyed by a string id, and reads them by task or deletes them by task or by
 * comment id. Deletes return how many rows were removed, 0 if the statement fails, and the read
 * gives null on failure. Comment content lives in the table handled by TaskCommentContentDaoImpl,
 * and nothing here deletes it.
 */
package com.elvania.crm.storage.dao.task;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.elvania.crm.data.model.task.TaskComment;
import com.elvania.crm.storage.dao.DbBaseDaoImpl;
import com.elvania.crm.util.Utils;

import java.sql.SQLException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaskCommentDaoImpl extends DbBaseDaoImpl<TaskComment, String>
{
    private final Logger logger = LoggerFactory.getLogger(TaskCommentDaoImpl.class);

    public TaskCommentDaoImpl(ConnectionSource connectionSource) throws SQLException
    {
        super(connectionSource, TaskComment.class);
    }

    /**
     * All comments of a task in database order; null if the query fails.
     */
    public List<TaskComment> getDataByTaskId(Long taskId)
    {
        List<TaskComment> list = null;
        QueryBuilder<TaskComment, String> builder = queryBuilder();
        try
        {
            builder.where().eq("taskId", taskId);
            list = builder.query();
        }
        catch (SQLException e)
        {
            logger.error("SQLException:" + Utils.getStackTrace(e));
        }
        return list;
    }

    /**
     * @描述 根据taskId删除评论
     * @param taskId
     * @return
     */
    public int deleteByTaskId(Long taskId)
    {
        int count = 0;
        DeleteBuilder<TaskComment, String> deleteBuilder = deleteBuilder();

        try
        {
            // Removes every comment of the task; their content rows are left to
            // TaskCommentContentDaoImpl.deleteByTaskId.
            deleteBuilder.where().eq("taskId", taskId);
            count = deleteBuilder.delete();
        }
        catch (SQLException e)
        {
            logger.error("SQLException:" + Utils.getStackTrace(e));
        }
        return count;
    }

    /**
     * 删除传递的commentId的评论值
     * 
     * @param id
     * @return
     */
    public int deleteByCommentId(String id)
    {
        int count = 0;
        DeleteBuilder<TaskComment, String> deleteBuilder = deleteBuilder();

        try
        {
            // Matches the id column; a result of 0 means no such comment or a failed delete.
            deleteBuilder.where().eq("id", id);
            count = deleteBuilder.delete();
        }
        catch (SQLException e)
        {
            logger.error("SQLException:" + Utils.getStackTrace(e));
        }
        return count;
    }
}
