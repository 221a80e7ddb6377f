/*
 * Keeps schedule tasks in the local database through ORMLite query and delete builders, and keeps
 * each task's alarm, participants and attachments in step with the task row. Reads filter by user
 * plus task, item, parent or finish flag, or by the combined view filter built in getDataByType,
 * and return null when the query throws. Deletion goes through deleteDataById, which cancels the
 * alarm and passes the task id to deleteLinkedData for the participant and attachment tables. Both
 * saveOrUpdate forms rely on this: they delete an existing task before saving it again and setting
 * its alarm. SQL errors are logged, not thrown.
 */
package com.elvania.crm.storage.dao.task;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.elvania.crm.data.model.task.ScheduleTask;
import com.elvania.crm.data.model.task.ScheduleTask_Employee;
import com.elvania.crm.data.model.task.TaskAttachment;
import com.elvania.crm.storage.DBHelper;
import com.elvania.crm.storage.dao.DbBaseDaoImpl;
import com.elvania.crm.util.TaskAlarmManager;
import com.elvania.crm.util.Utils;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScheduleTaskDaoImpl extends DbBaseDaoImpl<ScheduleTask, Long>
{
    private final Logger logger = LoggerFactory.getLogger(ScheduleTaskDaoImpl.class);

    /**
     * Created on first use by deleteLinkedData from the DBHelper singleton and reused for later
     * deletions.
     */
    private TaskAttachmentDaoImpl attDao;

    /**
     * Created the same lazy way as attDao; it removes a task's participant rows.
     */
    private ScheduleTask_EmployeeDaoImpl taskEmplDao;

    public ScheduleTaskDaoImpl(ConnectionSource connectionSource)
            throws SQLException
    {
        super(connectionSource, ScheduleTask.class);
    }

    /**
     * Returns every task of the user in database order, an empty list if there are none, or null
     * if the query fails.
     */
    public List<ScheduleTask> getDataByUserId(Long userId)
    {
        List<ScheduleTask> list = null;
        try
        {
            QueryBuilder<ScheduleTask, Long> builder = queryBuilder();
            builder.where().eq("userId", userId);
            list = builder.query();
        }
        catch (SQLException e)
        {
            logger.error("SQLException:" + Utils.getStackTrace(e));
        }
        return list;
    }

    public List<ScheduleTask> getDataByUserId(Long userId, String isFinished)
    {
        List<ScheduleTask> list = null;
        try
        {
            QueryBuilder<ScheduleTask, Long> builder = queryBuilder();
            // isFinished is compared as a string; orderBy with false sorts descending, so the task
            // ending latest comes first.
            builder.orderBy("endTime", false).where()
                    .eq("userId", userId).and()
                    .eq("isFinished", isFinished);
            list = builder.query();
        }
        catch (SQLException e)
        {
            logger.error("SQLException:" + Utils.getStackTrace(e));
        }
        return list;
    }

    /**
     * Both user and task id must match, so a task owned by another user gives null, the same as a
     * missing row or a failed query.
     */
    public ScheduleTask getDataByTaskId(Long userId, Long taskId)
    {
        ScheduleTask entity = null;
        try
        {
            QueryBuilder<ScheduleTask, Long> builder = queryBuilder();
            builder.where().eq("userId", userId).and().eq("id", taskId);
            entity = builder.queryForFirst();
        }
        catch (SQLException e)
        {
            logger.error("SQLException:" + Utils.getStackTrace(e));
        }
        return entity;
    }

    /**
     * Like the two-argument form, plus the finish flag; a task whose flag differs gives null.
     */
    public ScheduleTask getDataByTaskId(Long userId, Long taskId,
            String isFinished)
    {
        ScheduleTask entity = null;
        try
        {
            QueryBuilder<ScheduleTask, Long> builder = queryBuilder();
            builder.where().eq("userId", userId).and().eq("id", taskId)
                    .and().eq("isFinished", isFinished);
            entity = builder.queryForFirst();
        }
        catch (SQLException e)
        {
            logger.error("SQLException:" + Utils.getStackTrace(e));
        }
        return entity;
    }

    public List<ScheduleTask> getDataByItemId(Long userId, Long itemid)
    {
        List<ScheduleTask> list = null;
        try
        {
            QueryBuilder<ScheduleTask, Long> builder = queryBuilder();
            // Sorted by updatedDate descending, so the most recently changed task for the item
            // comes first.
            builder.orderBy("updatedDate", false).where()
                    .eq("userId", userId).and().eq("itemid", itemid);
            list = builder.query();
        }
        catch (SQLException e)
        {
            logger.error("SQLException:" + Utils.getStackTrace(e));
        }
        return list;
    }

    public List<ScheduleTask> getDataByParentId(Long userId, Long parentId)
    {
        List<ScheduleTask> list = null;
        QueryBuilder<ScheduleTask, Long> builder = queryBuilder();
        try
        {
            // Same newest-update-first order as getDataByItemId, filtered by parent id instead.
            builder.orderBy("updatedDate", false).where()
                    .eq("userId", userId).and()
                    .eq("parentid", parentId);
            list = builder.query();
        }
        catch (SQLException e)
        {
            logger.error("SQLException:" + Utils.getStackTrace(e));
        }
        return list;
    }

    /**
     * Removes only the task rows of the user with the given finish flag. Unlike deleteDataById it
     * cancels no alarms and leaves participants and attachments in place. Returns true whenever
     * the statement runs, even if nothing matched.
     */
    public boolean deleteDataByUserId(Long userId, String isFinished)
    {
        boolean res = false;
        try
        {
            DeleteBuilder<ScheduleTask, Long> deleteBuilder = deleteBuilder();
            deleteBuilder.where().eq("userId", userId).and()
                    .eq("isFinished", isFinished);
            deleteBuilder.delete();
            res = true;
        }
        catch (SQLException e)
        {
            logger.error("SQLException:" + Utils.getStackTrace(e));
        }
        return res;
    }

    public boolean deleteDataById(Long userId, Long id)
    {
        boolean res = false;
        try
        {
            // The user id is part of the match, so a task of another user is not deleted here.
            DeleteBuilder<ScheduleTask, Long> deleteBuilder = deleteBuilder();
            deleteBuilder.where().eq("userId", userId).and()
                    .eq("id", id);
            deleteBuilder.delete();
            // The alarm is cancelled and linked rows are removed by task id alone, even when the
            // delete above matched no row.
            TaskAlarmManager.cancelTaskAlarm(id);
            // 删除相关的任务参与人和任务附件
            deleteLinkedData(id);
            // true means no SQLException was thrown, not that a row was removed.
            res = true;
        }
        catch (SQLException e)
        {
            logger.error("SQLException:" + Utils.getStackTrace(e));
        }
        return res;
    }

    /**
     * Deletes each listed task through deleteDataById, so alarms, participants and attachments go
     * too; a null or empty list does nothing.
     */
    public void deleteData(final List<ScheduleTask> taskList)
    {
        if (taskList == null || taskList.size() == 0)
        {
            return;
        }

        try
        {
            // callBatchTasks runs the whole loop as one batch call; deleteDataById catches its own
            // SQL errors, so one failed task does not stop the rest.
            callBatchTasks(new Callable<ScheduleTask>()
            {
                @Override
                public ScheduleTask call()
                {
                    for (int i = 0; i < taskList.size(); i++)
                    {
                        ScheduleTask entity = taskList.get(i);
                        deleteDataById(entity.getUserId(), entity.getId());
                    }
                    return null;
                }
            });
        }
        catch (SQLException e)
        {
            logger.error("SQLException:" + Utils.getStackTrace(e));
        }
    }

    /**
     * Replaces the listed tasks: each is first deleted with its linked data and alarm, then saved
     * and given its alarm again. The participants and attachments of these tasks are not restored
     * here.
     */
    public void saveOrUpdate(final List<ScheduleTask> taskList)
    {
        if (taskList == null || taskList.size() == 0)
        {
            return;
        }
        // 删除所有同id数据
        deleteData(taskList);
        try
        {
            callBatchTasks(new Callable<ScheduleTask>()
            {
                @Override
                public ScheduleTask call()
                {
                    ScheduleTask task;
                    for (int i = 0; i < taskList.size(); i++)
                    {
                        task = taskList.get(i);
                        // Null entries and tasks without an id are skipped, so they are neither
                        // saved nor given an alarm.
                        if (task != null && task.getId() != null)
                        {
                            saveData(task);
                            TaskAlarmManager.setTaskAlarm(task);
                        }
                    }
                    return null;
                }
            });
        }
        catch (SQLException e)
        {
            logger.error("SQLException:" + Utils.getStackTrace(e));
        }
    }

    /**
     * Saves one task, replacing any row with the same id. The lookup matches the id alone, while
     * the delete also needs the user id to match. A null task or a task without an id is ignored,
     * and any exception is only logged.
     */
    public void saveOrUpdate(ScheduleTask task)
    {
        try
        {
            if (task != null && task.getId() != null)
            {
                QueryBuilder<ScheduleTask, Long> queryBuilder = queryBuilder();
                queryBuilder.where().eq("id", task.getId());

                ScheduleTask data = queryBuilder.queryForFirst();
                if (data != null)
                {
                    // This also removes the task's participants and attachments and cancels its
                    // alarm, which is set again below.
                    deleteDataById(task.getUserId(), task.getId());
                }

                saveData(task);
                TaskAlarmManager.setTaskAlarm(task);
            }
        }
        catch (Exception e)
        {
            logger.error("SQLException:" + Utils.getStackTrace(e));
        }
    }

    /**
     * Builds the list view for one user and dbId, joining the user, dbId, viewType relation,
     * priority and progress filters with AND. progress and priority must not be null; a null list
     * throws NullPointerException, which is not caught here.
     */
    public List<ScheduleTask> getDataByType(Long dbId, Long userId,
            Integer viewType, List<Integer> progress, List<Integer> priority,
            String orderBy)
    {
        List<ScheduleTask> taskList = null;
        try
        {
            QueryBuilder<ScheduleTask, Long> builder = queryBuilder();
            // "UP" sorts by last update; any other value, null included, sorts by creation date.
            // Both sorts are descending.
            if ("UP".equals(orderBy))
            {
                builder.orderBy("updatedDate", false);
            }
            else
            {
                builder.orderBy("createdDate", false);
            }
            // In ORMLite each eq, ne, or and and call adds to the clause stack of wp and returns
            // wp itself. The final and(...) joins as many pending clauses as it has arguments, so
            // the argument count, not the variables, decides the query.
            Where<ScheduleTask, Long> wp = builder.where();
            Where<ScheduleTask, Long> w0 = wp.eq("userId", userId);
            Where<ScheduleTask, Long> w1 = wp.eq("dbId", dbId);
            Where<ScheduleTask, Long> w2 = null, w3 = null, w4 = null;
            if (viewType != null)
            {
                switch (viewType)
                {
                    // Tasks the user manages.
                    case 0:
                        // 我负责的
                        w2 = wp.eq("managerId", userId);
                        break;
                    // 我下达的
                    case 1:
                        // Tasks the user created but assigned to someone else as manager.
                        w2 = wp.eq("createdBy", userId).and().ne("managerId",
                                userId);
                        break;
                    // Tasks managed by someone else with the participator flag set to true.
                    case 2:
                        // 有我参与的
                        w2 = wp.ne("managerId", userId).and()
                                .eq("participator", true);
                        break;
                    // No relation clause is added, so the final and takes one argument fewer.
                    case 3:
                        break;
                }
            }

            // One or two progress values are used as given. Any other count, empty or three and
            // more, falls back to progress 0, 1 or 2; for example [1, 3, 4] queries 0, 1 and 2.
            if (progress.size() == 1)
            {
                w3 = wp.eq("progress", progress.get(0));
            }
            else if (progress.size() == 2)
            {
                w3 = wp.or(wp.eq("progress", progress.get(0)),
                        wp.eq("progress", progress.get(1)));
            }
            else
            {
                w3 = wp.or(wp.eq("progress", 0), wp.eq("progress", 1),
                        wp.eq("progress", 2));
            }

            // Three or more values are all honoured. An empty list falls back to the full range
            // 0 to 6, so it means "any priority".
            if (priority.size() == 1)
            {
                w4 = wp.eq("priority", priority.get(0));
            }
            else if (priority.size() == 2)
            {
                w4 = wp.or(wp.eq("priority", priority.get(0)),
                        wp.eq("priority", priority.get(1)));
            }
            else if (priority.size() > 2)
            {
                // Each value adds one eq clause and or(size) then joins that many; for example [1,
                // 3, 5] gives priority 1 OR 3 OR 5.
                for (Integer p : priority)
                {
                    wp.eq("priority", p);
                }
                w4 = wp.or(priority.size());
            }
            else
            {
                w4 = wp.or(wp.eq("priority", 0), wp.eq("priority", 1),
                        wp.eq("priority", 2), wp.eq("priority", 3),
                        wp.eq("priority", 4), wp.eq("priority", 5),
                        wp.eq("priority", 6));
            }
            // With viewType null or 3, w2 is never set, so four clauses are joined instead of
            // five.
            if (viewType == null || viewType == 3)
            {
                wp.and(w1, w0, w4, w3);
            }
            else
            {
                wp.and(w1, w0, w2, w4, w3);
            }
            // Null if any builder step threw SQLException; otherwise a list, possibly empty.
            taskList = builder.query();
        }
        catch (SQLException e)
        {
            logger.error("SQLException:" + Utils.getStackTrace(e));
        }
        return taskList;
    }

    /**
     * Removes the participant rows and attachment rows of a task; a null id does nothing.
     */
    private void deleteLinkedData(Long taskid)
    {
        if (taskid == null)
        {
            return;
        }
        try
        {
            // Each DAO is fetched from DBHelper once and kept in its field for later calls.
            if (attDao == null)
            {
                attDao = DBHelper.getInstance().getDao(TaskAttachment.class);
            }
            if (taskEmplDao == null)
            {
                taskEmplDao = DBHelper.getInstance().getDao(
                        ScheduleTask_Employee.class);
            }
        }
        catch (SQLException e)
        {
            logger.error("SQLException:" + Utils.getStackTrace(e));
        }
        // Participants go first, then attachments; each DAO logs its own SQL errors.
        taskEmplDao.deleteDataByTaskId(taskid);
        // 删除附件
        attDao.deleteDataByTaskId(taskid);
    }
}
