/*
 * Records which employees a work report is copied to, one row per taskId and userId pair. Reads
 * filter on one of the two keys, saveOrUpdate inserts a pair only when it is absent, and
 * deleteDataByTaskId clears all pairs of a task. getEmployeesByTaskId does not use the mapped
 * table. It runs raw SQL to turn employee ids and display names into Employee objects. Failures
 * are logged and returned as null, false or a possibly partial list.
 */
package com.elvania.crm.storage.dao.workreport;

import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.elvania.crm.data.model.Employee;
import com.elvania.crm.data.model.workreport.ScheduleWorkReportCopyEmployee;
import com.elvania.crm.storage.dao.DbBaseDaoImpl;
import com.elvania.crm.util.Utils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 工作汇报_抄送人员表
 *
 */
public class ScheduleWorkReportCopyEmployeeDaoImpl extends
		DbBaseDaoImpl<ScheduleWorkReportCopyEmployee, Long> {
	private final Logger logger = LoggerFactory.getLogger(ScheduleWorkReportCopyEmployeeDaoImpl.class);

	public ScheduleWorkReportCopyEmployeeDaoImpl(
			ConnectionSource connectionSource) throws SQLException {
		super(connectionSource, ScheduleWorkReportCopyEmployee.class);
	}

	/**
	 * Returns null when the query fails. It returns an empty list when the task simply has no
	 * rows.
	 */
	public List<ScheduleWorkReportCopyEmployee> getDataByTaskId(Long taskId) {
		List<ScheduleWorkReportCopyEmployee> datas = null;
		QueryBuilder<ScheduleWorkReportCopyEmployee, Long> qb;
		try {
			qb = queryBuilder();
			qb.where().eq("taskId", taskId);
			datas = qb.query();
		} catch (SQLException e) {
			logger.error("SQLException:" + Utils.getStackTrace(e));
		}
		return datas;
	}

	public List<ScheduleWorkReportCopyEmployee> getDataByUserId(Long userId) {
		List<ScheduleWorkReportCopyEmployee> datas = null;
		QueryBuilder<ScheduleWorkReportCopyEmployee, Long> qb;
		try {
			qb = queryBuilder();
			qb.where().eq("userId", userId);
			datas = qb.query();
		} catch (SQLException e) {
			logger.error("SQLException:" + Utils.getStackTrace(e));
		}

		return datas;
	}

	/**
	 * A null taskId returns false without touching the database. Otherwise true only means the
	 * delete ran without an exception, even if it removed zero rows.
	 */
	public boolean deleteDataByTaskId(Long taskId) {
		boolean flag = false;
		DeleteBuilder<ScheduleWorkReportCopyEmployee, Long> deletebd;

		if (taskId != null) {
			try {
				deletebd = deleteBuilder();
				deletebd.where().eq("taskId", taskId);
				deletebd.delete();
				flag = true;
			} catch (SQLException e) {
				logger.error("SQLException:" + Utils.getStackTrace(e));
			}
		}
		return flag;
	}

	/**
	 * Inserts only when no row already has the same taskId and userId, so repeated calls never
	 * duplicate a pair. An existing row is left as it is, not updated. Any exception, including
	 * one from saveData, is logged and swallowed.
	 */
	public void saveOrUpdate(ScheduleWorkReportCopyEmployee data) {
		if (data != null) {
			QueryBuilder<ScheduleWorkReportCopyEmployee, Long> queryBuilder;
			try {
				queryBuilder = queryBuilder();
				queryBuilder.where().eq("taskId", data.getTaskId()).and()
						.eq("userId", data.getUserId());
				ScheduleWorkReportCopyEmployee task_emp = queryBuilder
						.queryForFirst();
				if (task_emp == null) {
					saveData(data);
				}
			} catch (Exception e) {
				logger.error("SQLException:" + Utils.getStackTrace(e));
			}

		}
	}

	public ArrayList<Employee> getEmployeesByTaskId(Long taskId) {
		ArrayList<Employee> empList = new ArrayList<Employee>();
		try {
			String sql = "select id, displayName from comm_employee where id in "
					+ "(select userId from task_employee where taskId = ?)";
			// The taskId is bound as a string to the placeholder. Each result row comes back as a
			// String array in select order, with index 0 holding id and index 1 holding
			// displayName.
			GenericRawResults<String[]> rawResults = queryRaw(sql,
					String.valueOf(taskId));
			if (rawResults != null) {
				List<String[]> results = rawResults.getResults();
				if (results != null && !results.isEmpty()) {
					for (String[] result : results) {
						// If a value does not parse as a Long, the exception jumps to the catch
						// below. The employees added before that point are still returned.
						Long id = Long.valueOf(result[0]);
						String displayName = result[1];
						empList.add(new Employee(id, displayName, null));
					}
				}
			}
		} catch (Exception e) {
			logger.error(Utils.getStackTrace(e));
		}
		return empList;
	}
}
