/*
 * Reads and deletes DynamicGroup rows for a user id supplied by the caller. Each statement is
 * scoped by the dbId from getDbId(), and SQL errors are logged instead of thrown.
 */
package com.elvania.crm.storage.dao.dynamic;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.elvania.crm.data.model.dynamic.DynamicGroup;
import com.elvania.crm.storage.dao.DbBaseDaoImpl;
import com.elvania.crm.util.Utils;

import java.sql.SQLException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dynamic groups view the group table database transactions
 */
public class DynamicGroupDaoImpl extends DbBaseDaoImpl<DynamicGroup, Long> {

	Logger logger = LoggerFactory.getLogger(DynamicGroupDaoImpl.class);

	public DynamicGroupDaoImpl(ConnectionSource connectionSource) throws SQLException {
		super(connectionSource, DynamicGroup.class);
	}

	public List<DynamicGroup> getAllData(long userId) {
		// This stays null if the query throws. A user with no groups gets an empty list instead.
		List<DynamicGroup> list = null;

		QueryBuilder<DynamicGroup, Long> queryBuilder = queryBuilder();

		try {

			queryBuilder.where().eq("dbId", getDbId()).and().eq("userId", userId);
			list = queryBuilder.query();

		} catch (SQLException e) {
			logger.error("Error ocurred in getData()." + Utils.getStackTrace(e));
		}
		return list;

	}

	/**
	 * The user id comes from the caller here, whereas DynamicDaoImpl reads it from
	 * DataUtils.getUserId(). The method returns the number of rows deleted, or 0 on error.
	 */
	public int deleteAllData(long userId) {
		DeleteBuilder<DynamicGroup, Long> deleteBuilder = deleteBuilder();
		int count = 0;
		try {
			deleteBuilder.where().eq("dbId", getDbId()).and().eq("userId", userId);
			count = deleteBuilder.delete();
		} catch (SQLException e) {
			logger.error("Error ocurred in getData()." + Utils.getStackTrace(e));
		}
		return count;
	}

}
