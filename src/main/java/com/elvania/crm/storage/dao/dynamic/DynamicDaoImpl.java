/*
 * Manages Dynamic rows for the current user. Every query and delete matches both the dbId from
 * getDbId() and the user id from DataUtils.getUserId(), so rows of other users under the same dbId
 * are never read or removed here. saveOrUpdate replaces a row with the same id by deleting it
 * through deleteById, then stamps the object with the current user id before saveData. isExit runs
 * the same lookup but only reports whether a match exists. Errors are logged, and callers see
 * null, 0 or false.
 */
package com.elvania.crm.storage.dao.dynamic;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.elvania.crm.data.model.dynamic.Dynamic;
import com.elvania.crm.storage.dao.DbBaseDaoImpl;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.Utils;

import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DynamicDaoImpl extends DbBaseDaoImpl<Dynamic, Long> {
	Logger logger = LoggerFactory.getLogger(DynamicDaoImpl.class);

	public DynamicDaoImpl(ConnectionSource connectionSource) throws SQLException {
		super(connectionSource, Dynamic.class);
	}

	/** 根据动态id获取Dynamic */
	public Dynamic getDataById(String id) {
		QueryBuilder<Dynamic, Long> queryBuilder = queryBuilder();
		Dynamic data = null;
		try {
			queryBuilder.where().eq("dbId", getDbId()).and().eq("id", id).and()
					.eq("userId", DataUtils.getUserId());
			// This returns the first matching row, or null when there is no match or the query
			// fails.
			data = queryBuilder.queryForFirst();
		} catch (Exception e) {
			logger.error(Utils.getStackTrace(e));
		}
		return data;
	}

	/** 删除 所有的动态 */
	public int deleteAll() {
		int count = 0;
		try {
			DeleteBuilder<Dynamic, Long> deleteBuilder = deleteBuilder();
			// This removes only the current user's dynamics within this dbId. Rows of other users
			// stay.
			deleteBuilder.where().eq("dbId", getDbId()).and().eq("userId", DataUtils.getUserId());
			count = deleteBuilder.delete();
		} catch (Exception e) {
			logger.error(Utils.getStackTrace(e));
		}
		return count;
	}

	/** 根据动态id删除Dynamic */
	public int deleteById(String id) {
		int count = 0;
		try {
			DeleteBuilder<Dynamic, Long> deleteBuilder = deleteBuilder();
			deleteBuilder.where().eq("dbId", getDbId()).and().eq("id", id).and()
					.eq("userId", DataUtils.getUserId());
			count = deleteBuilder.delete();
		} catch (Exception e) {
			logger.error(Utils.getStackTrace(e));
		}
		return count;
	}

	/** 根据userId和dynamicId保存或更新dynamic */
	public void saveOrUpdate(Dynamic dynamic) {
		try {
			if (dynamic != null && dynamic.getId() != null) {
				QueryBuilder<Dynamic, Long> queryBuilder = queryBuilder();
				queryBuilder.where().eq("dbId", getDbId()).and().eq("id", dynamic.getId()).and()
						.eq("userId", DataUtils.getUserId());
				Dynamic data = queryBuilder.queryForFirst();
				if (null != data) {
					// deleteById applies the same three conditions as the lookup above, so it
					// removes exactly the rows that the check found.
					deleteById(dynamic.getId());
				}
				// The object's userId is overwritten with the current user's before saving.
				// Because of this, a later getDataById, deleteById or isExit for the same id can
				// find the row.
				dynamic.setUserId(DataUtils.getUserId());
				saveData(dynamic);
			}
		} catch (Exception e) {
			logger.error(Utils.getStackTrace(e));
		}
	}

	/** 在数据库获取动态 判断是不是已经存在 */
	public boolean isExit(Dynamic d) {
		try {
			if (d != null && d.getId() != null) {
				QueryBuilder<Dynamic, Long> queryBuilder = queryBuilder();
				queryBuilder.where().eq("dbId", getDbId()).and().eq("id", d.getId()).and()
						.eq("userId", DataUtils.getUserId());
				Dynamic data = queryBuilder.queryForFirst();
				if (null != data) {
					return true;
				}
			}
		} catch (Exception e) {
			logger.error(Utils.getStackTrace(e));
		}
		// False is returned for a null input, a null id, no match, and a query error alike, so a
		// false result does not tell these cases apart.
		return false;
	}

}
