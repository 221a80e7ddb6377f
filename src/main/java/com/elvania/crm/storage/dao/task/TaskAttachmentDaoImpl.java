/*
 * Stores the attachments of schedule tasks, linked to a task through the eventId column. Rows are
 * read by that id and deleted by attachment id, by stored file id or by task id. saveOrUpdate
 * inserts or updates by id, and ScheduleTaskDaoImpl calls deleteDataByTaskId when it deletes a
 * task. SQL errors are logged and turn into null or false.
 */
package com.elvania.crm.storage.dao.task;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.elvania.crm.data.model.task.TaskAttachment;
import com.elvania.crm.storage.dao.DbBaseDaoImpl;
import com.elvania.crm.util.Utils;

import java.sql.SQLException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @描述 日程任务关联的附件表
 */
public class TaskAttachmentDaoImpl extends DbBaseDaoImpl<TaskAttachment, Long>
{
    private final Logger logger = LoggerFactory.getLogger(TaskAttachmentDaoImpl.class);

    public TaskAttachmentDaoImpl(ConnectionSource connectionSource) throws SQLException
    {
        super(connectionSource, TaskAttachment.class);
    }

    /**
     * Attachments whose eventId matches; null if the query fails.
     */
    public List<TaskAttachment> getDataByEventId(Long eventId)
    {
        List<TaskAttachment> list = null;
        try
        {
            QueryBuilder<TaskAttachment, Long> builder = queryBuilder();
            builder.where().eq("eventId", eventId);
            list = builder.query();
        }
        catch (SQLException e)
        {
            logger.error("SQLException:" + Utils.getStackTrace(e));
        }
        return list;
    }

    /**
     * Removes every attachment whose mongodbFileId equals the argument; a null argument returns
     * false without running a query.
     */
    public boolean deleteDataByMangoDbId(String mongodbFileId)
    {
        boolean res = false;
        if (mongodbFileId != null)
        {
            try
            {
                DeleteBuilder<TaskAttachment, Long> deleteBuilder = deleteBuilder();
                deleteBuilder.where().eq("mongodbFileId", mongodbFileId);
                deleteBuilder.delete();
                res = true;
            }
            catch (SQLException e)
            {
                logger.error("SQLException:" + Utils.getStackTrace(e));
            }
        }
        return res;
    }

    /**
     * true means the statement ran, not that a row with this id existed.
     */
    public boolean deleteDataById(Long id)
    {
        boolean res = false;
        try
        {
            DeleteBuilder<TaskAttachment, Long> deleteBuilder = deleteBuilder();
            deleteBuilder.where().eq("id", id);
            deleteBuilder.delete();
            res = true;
        }
        catch (SQLException e)
        {
            logger.error("SQLException:" + Utils.getStackTrace(e));
        }
        return res;
    }

    /**
     * The id is matched against eventId, the column getDataByEventId reads; ScheduleTaskDaoImpl
     * passes its task id here.
     */
    public boolean deleteDataByTaskId(Long eventId)
    {
        boolean res = false;
        try
        {
            DeleteBuilder<TaskAttachment, Long> deleteBuilder = deleteBuilder();
            deleteBuilder.where().eq("eventId", eventId);
            deleteBuilder.delete();
            res = true;
        }
        catch (SQLException e)
        {
            logger.error("SQLException:" + Utils.getStackTrace(e));
        }
        return res;
    }

    /**
     * Looks the id up first: a missing row is inserted with saveData and an existing one is
     * overwritten with update. A null attachment or one without an id is ignored, and any
     * exception is only logged.
     */
    public void saveOrUpdate(TaskAttachment attachment)
    {
        try
        {
            if (attachment != null && attachment.getId() != null)
            {
                QueryBuilder<TaskAttachment, Long> queryBuilder = queryBuilder();
                queryBuilder.where().eq("id", attachment.getId());
                TaskAttachment data = queryBuilder.queryForFirst();
                if (data == null)
                {
                    saveData(attachment);
                }
                else
                {
                    update(attachment);
                }
            }
        }
        catch (Exception e)
        {
            logger.error("SQLException:" + Utils.getStackTrace(e));
        }
    }
}
