/*
 * Looks up and removes task stream rows through ORMLite query and delete builders inherited from
 * DbBaseDaoImpl. A SQLException is logged and comes back as a null or zero result, so callers
 * never see it thrown.
 */
package com.elvania.crm.storage.dao.task;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.elvania.crm.data.model.task.TaskStream;
import com.elvania.crm.storage.dao.DbBaseDaoImpl;
import com.elvania.crm.storage.dao.dynamic.DynamicStreamDaoImpl;
import com.elvania.crm.util.Utils;

import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 任务信息流表数据处理层
 *
 */
public class TaskStreamDaoImpl extends DbBaseDaoImpl<TaskStream, Long> {
	Logger logger = LoggerFactory.getLogger(DynamicStreamDaoImpl.class);

	public TaskStreamDaoImpl(ConnectionSource connectionSource) throws SQLException {
		super(connectionSource, TaskStream.class);
	}

	/**
	 * Returns the first row whose taskDynamicId matches. It returns null both when nothing matches
	 * and when the query fails, so callers cannot tell the two apart.
	 */
	public TaskStream getByDynamicId(String taskDynamicId) {
		TaskStream taskStream = null;
		QueryBuilder<TaskStream, Long> qb = queryBuilder();
		try {
			qb.where().eq("taskDynamicId", taskDynamicId);
			taskStream = qb.queryForFirst();
		} catch (SQLException e) {
			logger.error("Error ocurred in getData()." + Utils.getStackTrace(e));
		}
		return taskStream;
	}

	/**
	 * Deletes every row for the task and returns ORMLite's count of removed rows. A result of 0
	 * means either nothing matched or the delete threw and was logged.
	 */
	public int deleteByTaskId(Long taskId) {
		int result = 0;
		DeleteBuilder<TaskStream, Long> deletebd = deleteBuilder();
		try {
			deletebd.where().eq("taskId", taskId);
			result = deletebd.delete();
		} catch (SQLException e) {
			logger.error("Error ocurred in getData()." + Utils.getStackTrace(e));
		}
		return result;
	}
}
