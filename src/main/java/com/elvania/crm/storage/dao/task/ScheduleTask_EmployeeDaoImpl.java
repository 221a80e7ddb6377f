/*
 * Stores which employees take part in which task, one row per task and user pair. Rows are read by
 * task or by user and cleared by task id. saveOrUpdate adds a pair only when it is not stored yet,
 * and getEmployeesByTaskId matches the pairs against the employee table with raw SQL to get names.
 * ScheduleTaskDaoImpl calls deleteDataByTaskId when it deletes a task. SQL errors are logged and
 * turn into null, false or an empty list.
 */
package com.elvania.crm.storage.dao.task;

import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.elvania.crm.data.model.Employee;
import com.elvania.crm.data.model.task.ScheduleTask_Employee;
import com.elvania.crm.storage.dao.DbBaseDaoImpl;
import com.elvania.crm.util.Utils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScheduleTask_EmployeeDaoImpl extends
        DbBaseDaoImpl<ScheduleTask_Employee, Long>
{
    private final Logger logger = LoggerFactory
            .getLogger(ScheduleTask_EmployeeDaoImpl.class);

    public ScheduleTask_EmployeeDaoImpl(ConnectionSource connectionSource)
            throws SQLException
    {
        super(connectionSource, ScheduleTask_Employee.class);
    }

    /**
     * Participant rows of one task; null if the query fails.
     */
    public List<ScheduleTask_Employee> getDataByTaskId(Long taskId)
    {
        List<ScheduleTask_Employee> list = null;
        try
        {
            QueryBuilder<ScheduleTask_Employee, Long> builder = queryBuilder();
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
     * Rows for every task the given user takes part in.
     */
    public List<ScheduleTask_Employee> getDataByUserId(Long userId)
    {
        List<ScheduleTask_Employee> list = null;
        try
        {
            QueryBuilder<ScheduleTask_Employee, Long> builder = queryBuilder();
            builder.where().eq("userId", userId);
            list = builder.query();
        }
        catch (SQLException e)
        {
            logger.error("SQLException:" + Utils.getStackTrace(e));
        }
        return list;
    }

    /**
     * A null task id returns false without touching the table. Otherwise the result is true once
     * the delete runs, even with no matching rows.
     */
    public boolean deleteDataByTaskId(Long taskId)
    {
        boolean res = false;
        if (taskId != null)
        {
            try
            {
                DeleteBuilder<ScheduleTask_Employee, Long> deleteBuilder = deleteBuilder();
                deleteBuilder.where().eq("taskId", taskId);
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
     * Insert-only: if a row with the same task id and user id exists, nothing is written, so the
     * other fields of data are not updated. Any exception is only logged.
     */
    public void saveOrUpdate(ScheduleTask_Employee data)
    {
        try
        {
            if (data != null)
            {
                QueryBuilder<ScheduleTask_Employee, Long> queryBuilder = queryBuilder();
                queryBuilder.where().eq("taskId", data.getTaskId()).and()
                        .eq("userId", data.getUserId());
                ScheduleTask_Employee task_emp = queryBuilder.queryForFirst();
                if (task_emp == null)
                {
                    saveData(data);
                }
            }
        }
        catch (Exception e)
        {
            logger.error("SQLException:" + Utils.getStackTrace(e));
        }
    }

    /**
     * Returns id and display name for each participant of the task. The result is never null: it
     * is an empty list when there are no rows or on any error.
     */
    public ArrayList<Employee> getEmployeesByTaskId(Long taskId)
    {
        ArrayList<Employee> empList = new ArrayList<Employee>();
        try
        {
            String sql = "select id, displayName from comm_employee where id in (select userId from task_employee where taskId = ?)";
            GenericRawResults<String[]> rawResults = queryRaw(sql,
                    String.valueOf(taskId));
            if (rawResults != null)
            {
                List<String[]> results = rawResults.getResults();
                if (results != null && !results.isEmpty())
                {
                    for (String[] result : results)
                    {
                        // Column order follows the select list: index 0 is id, index 1 is
                        // displayName. A non-numeric id throws, ending the loop but keeping the
                        // employees already added.
                        Long id = Long.valueOf(result[0]);
                        String displayName = result[1];
                        empList.add(new Employee(id, displayName, null));
                    }
                }
            }
        }
        catch (Exception e)
        {
            logger.error(Utils.getStackTrace(e));
        }
        return empList;
    }
}
