/*
 * Keeps the task–employee link rows, mapped as ScheduleTask_Employee, one per taskId and userId
 * pair. Rows can be listed by task or by user, added once per pair through saveOrUpdate, and
 * cleared per task. getEmployeesByTaskId reads task_employee and comm_employee directly with raw
 * SQL to produce Employee objects holding an id and display name. Each method logs a failure
 * instead of throwing it.
 */
package com.elvania.crm.storage.dao.workreport;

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

/**
 * 任务人员表
 *
 */
public class ScheduleWorkReport_EmployeeDaoImpl extends DbBaseDaoImpl<ScheduleTask_Employee, Long> {
	private final Logger logger = LoggerFactory.getLogger(ScheduleWorkReport_EmployeeDaoImpl.class);

    public ScheduleWorkReport_EmployeeDaoImpl(ConnectionSource connectionSource)
        throws SQLException {
        super(connectionSource, ScheduleTask_Employee.class);
    }
    
    /**
     * A thrown SQLException leaves this null. A task with no linked employees yields an empty
     * list.
     */
    public List<ScheduleTask_Employee> getDataByTaskId(Long taskId){
    	List<ScheduleTask_Employee> datas= null;
		QueryBuilder<ScheduleTask_Employee, Long> qb;
		try {
			qb = queryBuilder();
			qb.where().eq("taskId", taskId);
			datas= qb.query();
		} catch (SQLException e) {
			logger.error("SQLException:"+Utils.getStackTrace(e));
		}
        return datas;
    }
    
    /**
     * Lists every task link of one employee, or null when the query fails.
     */
    public List<ScheduleTask_Employee> getDataByUserId(Long userId){
    	List<ScheduleTask_Employee> datas= null;
		QueryBuilder<ScheduleTask_Employee, Long> qb;
		try {
			qb = queryBuilder();
			qb.where().eq("userId", userId);
			datas= qb.query();
		} catch (SQLException e) {
			logger.error("SQLException:"+Utils.getStackTrace(e));
		}
        return datas;
    }
    
    /**
     * A null taskId is rejected with false before any builder is created. Otherwise true means the
     * delete finished, whatever number of rows it removed.
     */
    public boolean deleteDataByTaskId(Long taskId){
    	boolean flag= false;
		DeleteBuilder<ScheduleTask_Employee, Long> deletebd;
		if(taskId!=null){
			try {
				deletebd = deleteBuilder();
				deletebd.where().eq("taskId", taskId);
				deletebd.delete();
				flag= true;
			} catch (SQLException e) {
				logger.error("SQLException:"+Utils.getStackTrace(e));
			}
		}
		return flag;
    }
    
    /**
     * Inserts the link only if the taskId and userId pair is not already stored. A duplicate call
     * does nothing and never updates the existing row. Exceptions of any type are logged and
     * dropped.
     */
    public void saveOrUpdate(ScheduleTask_Employee data){
    	if(data!=null){
    		QueryBuilder<ScheduleTask_Employee, Long> queryBuilder;
			try {
				queryBuilder = queryBuilder();
				queryBuilder.where().eq("taskId", data.getTaskId()).and().eq("userId", data.getUserId());
	    		ScheduleTask_Employee task_emp = queryBuilder.queryForFirst();
	    		if(task_emp == null){
	    			saveData(data); 
	    		}
			} catch (Exception e) {
				logger.error("SQLException:"+Utils.getStackTrace(e));
			}
    		
    	}
    }
    
    public ArrayList<Employee> getEmployeesByTaskId(Long taskId) {
        ArrayList<Employee> empList = new ArrayList<Employee>();
        try {
            String sql = "select id, displayName from comm_employee where id in "
                         + "(select userId from task_employee where taskId = ?)";
            // The placeholder receives String.valueOf(taskId). The selected columns arrive as a
            // String array per row, id at index 0 and displayName at index 1.
            GenericRawResults<String[]> rawResults = queryRaw(sql, String.valueOf(taskId));
            if (rawResults != null) {
                List<String[]> results = rawResults.getResults();
                if (results != null && !results.isEmpty()) {
                    for (String[] result : results) {
                        // If an id does not parse, the catch below ends the loop. The caller then
                        // receives the list as it stood, possibly empty.
                        Long id = Long.valueOf(result[0]);
                        String displayName = result[1];
                        empList.add(new Employee(id, displayName, null));
                    }
                }
            }
        }
        catch (Exception e) {
        	logger.error(Utils.getStackTrace(e));
        }
        return empList;
    }

}
