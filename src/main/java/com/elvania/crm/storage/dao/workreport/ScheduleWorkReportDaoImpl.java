/*
 * Reads, writes and deletes work report rows, mostly scoped to one userId, through ORMLite
 * builders. Failures are logged and surface as null or false. getDataByType builds a filtered,
 * sorted list from a view type and from progress and priority choices. Deleting a single report
 * also cancels its alarm through TaskAlarmManager and then calls deleteLinkedData. The list form
 * of saveOrUpdate first calls deleteData with the same list, then saves each report inside one
 * callBatchTasks call.
 */
package com.elvania.crm.storage.dao.workreport;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.elvania.crm.data.model.workreport.ScheduleWorkReport;
import com.elvania.crm.data.model.workreport.WorkReportAttachment;
import com.elvania.crm.storage.DBHelper;
import com.elvania.crm.storage.dao.DbBaseDaoImpl;
import com.elvania.crm.util.TaskAlarmManager;
import com.elvania.crm.util.Utils;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 工作汇报表
 *
 */
public class ScheduleWorkReportDaoImpl extends
		DbBaseDaoImpl<ScheduleWorkReport, Long> {
	private final Logger logger = LoggerFactory.getLogger(ScheduleWorkReportDaoImpl.class);
	/**
	 * deleteLinkedData fetches this from DBHelper on its first use with a non-null id, then keeps
	 * it for later calls.
	 */
	private WorkReportAttachmentDaoImpl attDao;

	public ScheduleWorkReportDaoImpl(ConnectionSource connectionSource)
			throws SQLException {
		super(connectionSource, ScheduleWorkReport.class);
	}

	//获取指定创建者的工作汇报信息列表
	public List<ScheduleWorkReport> getDataByCreatedId(Long UserId){
		// Stays null if the query throws. If no report has this creator, ORMLite returns an empty
		// list instead.
		List<ScheduleWorkReport> datas=null;  
		QueryBuilder<ScheduleWorkReport, Long> qb;
		try {
			qb = queryBuilder();
			qb.where().eq("createdBy", UserId);
			datas=qb.query();
		} catch (SQLException e) {
			logger.error("SQLException:"+Utils.getStackTrace(e));
		}
		return datas;
	}
	
	public List<ScheduleWorkReport> getDataByUserId(Long userId){
		List<ScheduleWorkReport> datas=null;  
		QueryBuilder<ScheduleWorkReport, Long> qb;
		try {
			qb = queryBuilder();
			qb.where().eq("userId", userId);
			datas=qb.query();
		} catch (SQLException e) {
			logger.error("SQLException:"+Utils.getStackTrace(e));
		}
		return datas;
	}
	
	public List<ScheduleWorkReport> getDataByUserId(Long userId,String isFinished){
		List<ScheduleWorkReport> datas=null;    
		QueryBuilder<ScheduleWorkReport, Long> qb; 
		try {
			qb = queryBuilder();
			// Newest endTime comes first, because false means descending. isFinished is compared
			// as the given string value.
			qb.orderBy("endTime", false).where().eq("userId", userId).and().eq("isFinished", isFinished);
			datas=qb.query();
		} catch (SQLException e) {
			logger.error("SQLException:"+Utils.getStackTrace(e));
		}
		return datas;
	}
	
	public ScheduleWorkReport getDataByTaskId(Long userId,Long taskId){
		ScheduleWorkReport data=null;
		QueryBuilder<ScheduleWorkReport, Long> qb;
		try {
			qb = queryBuilder();
			// The taskId argument is matched against the report's own id column. The userId
			// condition limits the match to that user's rows, so a report belonging to someone
			// else yields null.
			qb.where().eq("userId", userId).and().eq("id",taskId);
			
			data=qb.queryForFirst();
		} catch (SQLException e) {
			logger.error("SQLException:"+Utils.getStackTrace(e));
		}
		
		return data;
	}
	
	public ScheduleWorkReport getDataByTaskId(Long userId,Long taskId,String isFinished){
		ScheduleWorkReport data=null;
		QueryBuilder<ScheduleWorkReport, Long> qb;
		try {
			qb = queryBuilder();
			qb.where().eq("userId", userId).and().eq("id",taskId).and().eq("isFinished", isFinished); 
			data=qb.queryForFirst();
		
		} catch (SQLException e) {
			logger.error("SQLException:"+Utils.getStackTrace(e));
		}
		
		return data;
	}
	public List<ScheduleWorkReport> getDataByItemId(Long userId,Long itemid){
		List<ScheduleWorkReport> datas=null;
		QueryBuilder<ScheduleWorkReport, Long> qb;
		try {
			qb = queryBuilder();
			// Sorted with the most recently updated report first.
			qb.orderBy("updatedDate", false).where().eq("userId", userId).and().eq("itemid", itemid);
			datas=qb.query();
		} catch (SQLException e) {
			logger.error("SQLException:"+Utils.getStackTrace(e));
		}
		
		return datas;
	}
	public boolean deleteDataByUserId(Long userId,String isFinished){
		boolean flag = false;
		DeleteBuilder<ScheduleWorkReport,Long> deletebd;
		try {
			deletebd=deleteBuilder();
			// Removes all of the user's reports in the given finished state. The true result only
			// means no SQLException occurred, not that any row was removed.
			deletebd.where().eq("userId", userId).and().eq("isFinished", isFinished);
			deletebd.delete();
			flag= true;
		} catch (SQLException e) {
			logger.error("SQLException:"+Utils.getStackTrace(e));
		}
		return flag;
	}
	
	public boolean deleteDataById(Long userId,Long id){
		boolean flag = false;
		DeleteBuilder<ScheduleWorkReport,Long> deletebd;
		try {
			deletebd=deleteBuilder();
			// The delete must succeed before the alarm is cancelled and deleteLinkedData runs,
			// because a thrown SQLException skips straight to the catch. The alarm is cancelled by
			// id even when the userId condition matched no row.
			deletebd.where().eq("userId", userId).and().eq("id", id);
			deletebd.delete();
			TaskAlarmManager.cancelTaskAlarm(id);
			this.deleteLinkedData(id);
			flag= true;
		} catch (SQLException e) {
			logger.error("SQLException:"+Utils.getStackTrace(e));
		}
		return flag;
	}
	
	public void deleteData(final List<ScheduleWorkReport> taskList){
		if(taskList==null||taskList.size()==0) return;
		try {
			this.callBatchTasks(new Callable<ScheduleWorkReport>() {
				public ScheduleWorkReport call() {
					for(int i=0;i<taskList.size();i++){
					}
					return null;
				}
			});
		} catch (SQLException e) {
			logger.error("SQLException:"+Utils.getStackTrace(e));
		}
	}
	
	public void saveOrUpdate(final List<ScheduleWorkReport> taskList) {
		if (taskList==null||taskList.size()==0) {
			return;
		}
		// deleteData runs over the same list before any save happens.
		deleteData(taskList);
		try {
			// callBatchTasks lets ORMLite run every save below as one batch. Null entries in the
			// list are skipped.
			this.callBatchTasks(new Callable<ScheduleWorkReport>(){
				public ScheduleWorkReport call() {
					for (int i = 0; i < taskList.size(); i++) {
						ScheduleWorkReport workReport = taskList.get(i);
						if (workReport != null) {
							saveData(workReport);
						}
					}
					return null;
				}
			});
		} catch (SQLException e) {
			logger.error("SQLException:"+Utils.getStackTrace(e));
		}
	}
	
	public void saveOrUpdate(ScheduleWorkReport workReport) {
		if (workReport != null) {
			try {
				this.saveData(workReport);
			}
			catch (Exception e) {
				logger.error("SQLException:"+Utils.getStackTrace(e));
			}
		}
	}
	
	/**
	 * "UP" sorts by updatedDate, newest first. Any other value, including null, sorts by
	 * createdDate, newest first. The progress and priority lists must be non-null, because their
	 * sizes are read without a check.
	 */
	public List<ScheduleWorkReport> getDataByType(Long userId, Integer viewType, List<Integer> progress, List<Integer> priority, String orderBy) {
		
		List<ScheduleWorkReport> datas = null;
		
		QueryBuilder<ScheduleWorkReport, Long> qb;
		try {
			qb = queryBuilder();
			if("UP".equals(orderBy)){
				qb.orderBy("updatedDate", false);
			} else {
				qb.orderBy("createdDate", false);
			}
			// Each eq, ne, and and or call below returns this same Where object and pushes a
			// clause onto its pending stack. ORMLite's and and or with N arguments combine the
			// last N pending clauses. So it is how many arguments are passed, not which variable,
			// that decides what gets joined.
			Where<ScheduleWorkReport, Long> where1 = qb.where();
			Where<ScheduleWorkReport, Long> where2 = null;
			Where<ScheduleWorkReport, Long> where3 = null;
			Where<ScheduleWorkReport, Long> where4 = null;
			Where<ScheduleWorkReport, Long> where5 = null;
			
			where2 = where1.eq("userId", userId);
			if(viewType!=null){
				switch(viewType){
					case 0: where3 = where1.eq("managerId", userId); break;
					// The chained and() folds the createdBy and managerId tests into one pending
					// clause. That keeps every view type to at most one extra clause.
					case 1: where3 = where1.eq("createdBy", userId).and().ne("managerId", userId); break;
					case 2: where3 = where1.ne("managerId", userId).and().eq("participator", true); break;
					// View type 3 pushes no clause, which means "show all". A null viewType skips
					// the switch and pushes nothing either.
					case 3: break;
				}
			}
			// One value is filtered on directly and two values are OR-ed together. Any other size,
			// including an empty list, falls back to progress 0, 1 or 2. Priority below follows
			// the same rule.
			if (progress.size() == 1) {
				where4 = where1.eq("progress", progress.get(0));
			} else if (progress.size() == 2) {
				where4 = where1.or(where1.eq("progress", progress.get(0)), where1.eq("progress", progress.get(1)));
			} else {
				where4 = where1.or(where1.eq("progress", 0), where1.eq("progress", 1), where1.eq("progress", 2));
			}
			if (priority.size() == 1) {
				where5 = where1.eq("priority", priority.get(0));
			} else if (priority.size() == 2) {
				where5 = where1.or(where1.eq("priority", priority.get(0)), where1.eq("priority", priority.get(1)));  
			} else {
				where5 = where1.or(where1.eq("priority", 0), where1.eq("priority", 1), where1.eq("priority", 2));
			}
			// For example, viewType 0 with progress [1] and priority [0, 2] leaves four pending
			// clauses: userId = u, managerId = u, progress = 1, and (priority = 0 OR priority =
			// 2). The four-argument and joins them all. With viewType 3 or null, only three
			// clauses are pending.
			if (viewType == null || viewType == 3) { // 3代表查看全部，不加viewType条件
				where1.and(where2, where4, where5);
			} else {
				where1.and(where2, where3, where4, where5);
			}
			datas = qb.query();
		} catch (SQLException e) {
			logger.error("SQLException:"+Utils.getStackTrace(e));
		}
		return datas;
	}
	
	
	private void deleteLinkedData(Long taskid) {
		try {
			if(taskid!=null){
				if(attDao==null){
					attDao=DBHelper.getInstance().getDao(WorkReportAttachment.class);
				}
			}
		} catch (SQLException e) {
			logger.error("SQLException:"+Utils.getStackTrace(e));
		}
	}
}
