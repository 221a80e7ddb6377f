/*
 * Records which employees have read a work report, one row per taskId and userId pair. Each lookup
 * filters on one of the two keys. saveOrUpdate adds a pair only when it is missing, and
 * deleteDataByTaskId removes every pair of a task. getEmployeesByTaskId builds Employee objects
 * with a raw SQL subquery over comm_employee and task_employee rather than this DAO's own table.
 * SQL errors are logged and surface as null, false or an empty or partial list.
 */
package com.elvania.crm.storage.dao.workreport;

import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.elvania.crm.data.model.Employee;
import com.elvania.crm.data.model.workreport.ScheduleWorkReportReadEmployee;
import com.elvania.crm.storage.dao.DbBaseDaoImpl;
import com.elvania.crm.util.Utils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 工作汇报_已读人员表
 *
 */
public class ScheduleWorkReportReadEmployeeDaoImpl extends DbBaseDaoImpl<ScheduleWorkReportReadEmployee, Long> {
	private final Logger logger = LoggerFactory.getLogger(ScheduleWorkReportReadEmployeeDaoImpl.class);

    public ScheduleWorkReportReadEmployeeDaoImpl(ConnectionSource connectionSource)
        throws SQLException {
        super(connectionSource, ScheduleWorkReportReadEmployee.class);
    }
    
    /**
     * Returns null if the query throws, and an empty list when nobody has read the task.
     */
    public List<ScheduleWorkReportReadEmployee> getDataByTaskId(Long taskId){
    	List<ScheduleWorkReportReadEmployee> datas= null;
		QueryBuilder<ScheduleWorkReportReadEmployee, Long> qb;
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
     * Lists every read record of one employee across all tasks, or null on a query failure.
     */
    public List<ScheduleWorkReportReadEmployee> getDataByUserId(Long userId){
    	List<ScheduleWorkReportReadEmployee> datas= null;
		QueryBuilder<ScheduleWorkReportReadEmployee, Long> qb;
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
     * A null taskId returns false without issuing a delete. A true result does not promise that
     * any rows existed.
     */
    public boolean deleteDataByTaskId(Long taskId){
    	boolean flag= false;
		DeleteBuilder<ScheduleWorkReportReadEmployee, Long> deletebd;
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
     * Checks for an existing taskId and userId pair before inserting, so marking the same employee
     * as having read the task twice stores one row. An existing row is not modified. Any exception
     * is caught and logged.
     */
    public void saveOrUpdate(ScheduleWorkReportReadEmployee data){
    	if(data!=null){
    		QueryBuilder<ScheduleWorkReportReadEmployee, Long> queryBuilder;
			try {
				queryBuilder = queryBuilder();
				queryBuilder.where().eq("taskId", data.getTaskId()).and().eq("userId", data.getUserId());
	    		ScheduleWorkReportReadEmployee task_emp = queryBuilder.queryForFirst();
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
            // The taskId goes in as a bound string parameter. Rows come back as String arrays in
            // select order, with id first and displayName second.
            GenericRawResults<String[]> rawResults = queryRaw(sql, String.valueOf(taskId));
            if (rawResults != null) {
                List<String[]> results = rawResults.getResults();
                if (results != null && !results.isEmpty()) {
                    for (String[] result : results) {
                        // A parse failure ends the loop through the catch below. The method then
                        // returns only the employees added so far.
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
