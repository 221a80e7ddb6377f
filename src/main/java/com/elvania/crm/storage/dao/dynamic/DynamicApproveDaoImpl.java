/*
 * Reads, replaces and deletes DynamicApprove rows through ORMLite query and delete builders, and
 * every statement is limited to the dbId returned by getDbId(). Rows are found by dynamicId, and
 * some deletes also narrow by userId. saveOrUpdate checks for a row with the same dbId, dynamicId
 * and userId, removes it through deleteByUserId when found, and then hands the value to saveData.
 * Database errors are logged, and the caller gets null or 0 instead of an exception.
 */
package com.elvania.crm.storage.dao.dynamic;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.elvania.crm.data.model.dynamic.DynamicApprove;
import com.elvania.crm.storage.dao.DbBaseDaoImpl;
import com.elvania.crm.util.Utils;

import java.sql.SQLException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dynamic approve Table transactions database
 */
public class DynamicApproveDaoImpl extends DbBaseDaoImpl<DynamicApprove, Long> {

	Logger logger = LoggerFactory.getLogger(DynamicApproveDaoImpl.class);

	public DynamicApproveDaoImpl(ConnectionSource connectionSource) throws SQLException {
		super(connectionSource, DynamicApprove.class);
	}

	/**
	 * according to DynamicId get DynamicApprove
	 * 
	 * @param dynamicId
	 */
	public List<DynamicApprove> getByDynamicId(String dynamicId) {
		// This stays null if the query throws. So callers get null on a database error and an
		// empty list when nothing matches.
		List<DynamicApprove> list = null;

		QueryBuilder<DynamicApprove, Long> queryBuilder = queryBuilder();

		try {

			queryBuilder.where().eq("dbId", getDbId()).and().eq("dynamicId", dynamicId);
			list = queryBuilder.query();

		} catch (SQLException e) {
			logger.error("Error ocurred in getData()." + Utils.getStackTrace(e));
		}
		return list;
	}

	/**
	 * delete all data
	 */
	public int deleteAll() {
		// This delete has no dynamicId or userId condition, so it removes the approve rows of
		// every dynamic and user under the current dbId. It returns 0 when the delete fails.
		int count = 0;
		try {
			DeleteBuilder<DynamicApprove, Long> deleteBuilder = deleteBuilder();
			deleteBuilder.where().eq("dbId", getDbId());
			count = deleteBuilder.delete();
		} catch (SQLException e) {
			logger.error("Error ocurred in delete()." + Utils.getStackTrace(e));
		}
		return count;
	}

	/**
	 * delete by dynamicId
	 * 
	 * @param dynamicId
	 */
	public int deleteByDynamicId(String dynamicId) {
		int count = 0;
		try {
			DeleteBuilder<DynamicApprove, Long> deleteBuilder = deleteBuilder();
			deleteBuilder.where().eq("dbId", getDbId()).and().eq("dynamicId", dynamicId);
			count = deleteBuilder.delete();
		} catch (SQLException e) {
			logger.error("Error ocurred in delete()." + Utils.getStackTrace(e));
		}
		return count;
	}

	/**
	 * delete by userId and dynamicId
	 * 
	 * @param userId
	 * @param dynamicId
	 */
	public int deleteByUserId(long userId, String dynamicId) {
		int count = 0;
		try {
			DeleteBuilder<DynamicApprove, Long> deleteBuilder = deleteBuilder();
			// All three conditions must match, so only one user's approval of one dynamic goes.
			// For example, userId 7 with dynamicId "a" leaves user 8's row for "a" in place.
			deleteBuilder.where().eq("dbId", getDbId()).and().eq("dynamicId", dynamicId).and()
					.eq("userId", userId);
			count = deleteBuilder.delete();
		} catch (SQLException e) {
			logger.error("Error ocurred in delete()." + Utils.getStackTrace(e));
		}
		return count;
	}

	public void saveOrUpdate(DynamicApprove value) {
		try {
			// When the value is null or has no dynamicId, nothing is written and nothing is
			// logged.
			if (value != null && value.getDynamicId() != null) {
				QueryBuilder<DynamicApprove, Long> queryBuilder = queryBuilder();
				queryBuilder.where().eq("dbId", getDbId()).and()
						.eq("dynamicId", value.getDynamicId()).and()
						.eq("userId", value.getUserId());
				// This lookup only decides whether the delete runs. saveData is reached whether or
				// not a row was found.
				DynamicApprove data = queryBuilder.queryForFirst();
				if (null != data) {
					// Deleting first turns the later save into a replace. The delete and the save
					// are separate statements, and this method opens no transaction around them.
					deleteByUserId(value.getUserId(), value.getDynamicId());
				}
				saveData(value);
			}
		} catch (Exception e) {
			logger.error("Exception: " + Utils.getStackTrace(e));
		}
	}
}
