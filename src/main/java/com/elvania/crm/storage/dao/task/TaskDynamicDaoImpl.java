/*
 * Keeps the activity entries of tasks, keyed by a string id, and reads or deletes all entries of
 * one task by taskId. The read gives null when the query fails, and the delete returns the number
 * of rows removed, or 0 on failure.
 */
package com.elvania.crm.storage.dao.task;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.elvania.crm.data.model.task.TaskDynamic;
import com.elvania.crm.storage.dao.DbBaseDaoImpl;
import com.elvania.crm.util.Utils;

import java.sql.SQLException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TaskDynamicDaoImpl extends DbBaseDaoImpl<TaskDynamic, String>
{
    private final Logger logger = LoggerFactory.getLogger(TaskDynamicDaoImpl.class);

    public TaskDynamicDaoImpl(ConnectionSource connectionSource) throws SQLException
    {
        super(connectionSource, TaskDynamic.class);
    }

    /**
     * Entries come back in database order, with no sorting.
     */
    public List<TaskDynamic> getDataByTaskId(Long taskId)
    {
        List<TaskDynamic> list = null;
        QueryBuilder<TaskDynamic, String> builder = queryBuilder();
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
     * @描述 根据taskId删除动态
     * @param taskId
     * @return
     */
    public int deleteByTaskId(Long taskId)
    {
        // 0 means either the task had no entries or the delete failed.
        int count = 0;
        DeleteBuilder<TaskDynamic, String> deleteBuilder = deleteBuilder();

        try
        {
            deleteBuilder.where().eq("taskId", taskId);
            count = deleteBuilder.delete();
        }
        catch (SQLException e)
        {
            logger.error("SQLException:" + Utils.getStackTrace(e));
        }
        return count;
    }
}
