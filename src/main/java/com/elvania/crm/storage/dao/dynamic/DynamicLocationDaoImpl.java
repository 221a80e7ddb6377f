/*
 * Keeps DynamicLocation rows keyed by dynamicId within the dbId from getDbId(). getByDynamicId
 * returns a single row, the first match. saveOrUpdate first deletes every row for the value's
 * dynamicId through deleteByDynamicId and then passes the value to saveData, so locations left
 * from earlier saves for that dynamic are cleared first. SQL and other errors are logged and not
 * rethrown.
 */
package com.elvania.crm.storage.dao.dynamic;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.elvania.crm.data.model.dynamic.DynamicLocation;
import com.elvania.crm.storage.dao.DbBaseDaoImpl;
import com.elvania.crm.util.Utils;

import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dynamic location table database transactions define
 */
public class DynamicLocationDaoImpl extends
		DbBaseDaoImpl<DynamicLocation, Long> {

	Logger logger = LoggerFactory.getLogger(DynamicLocationDaoImpl.class);

	public DynamicLocationDaoImpl(ConnectionSource connectionSource) throws SQLException {
		super(connectionSource, DynamicLocation.class);
	}

	/**
	 * according to DynamicId get DynamicLocation
	 * 
	 * @param dynamicId
	 */
	public DynamicLocation getByDynamicId(String dynamicId) {
		// queryForFirst yields one row even when several share the dynamicId. The result is null
		// when there is no match or the query fails.
		DynamicLocation location = null;

		QueryBuilder<DynamicLocation, Long> queryBuilder = queryBuilder();

		try {

			queryBuilder.where().eq("dbId", getDbId()).and().eq("dynamicId", dynamicId);
			location = queryBuilder.queryForFirst();

		} catch (SQLException e) {
			logger.error("Error ocurred in getData()." + Utils.getStackTrace(e));
		}
		return location;
	}

	/**
	 * delete all data
	 */
	public int deleteAll() {
		int count = 0;
		try {
			DeleteBuilder<DynamicLocation, Long> deleteBuilder = deleteBuilder();
			// Only dbId is matched, so this removes the locations of every dynamic in the current
			// dbId.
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
			DeleteBuilder<DynamicLocation, Long> deleteBuilder = deleteBuilder();
			deleteBuilder.where().eq("dbId", getDbId()).and()
					.eq("dynamicId", dynamicId);
			count = deleteBuilder.delete();
		} catch (SQLException e) {
			logger.error("Error ocurred in delete()." + Utils.getStackTrace(e));
		}
		return count;
	}

	public void saveOrUpdate(DynamicLocation value) {
		try {
			// When the value is null or its dynamicId is null, nothing is read or written.
			if(value!=null && value.getDynamicId()!=null){
				QueryBuilder<DynamicLocation, Long> queryBuilder = queryBuilder();
				queryBuilder.where().eq("dbId", getDbId()).and().eq("dynamicId", value.getDynamicId());
				DynamicLocation data = queryBuilder.queryForFirst();
				if(null != data){
					// This removes all rows with this dynamicId, not only the one found above,
					// before the replacement is saved.
					deleteByDynamicId(value.getDynamicId());
				}
				saveData(value);
			}
		} catch (Exception e) {
			logger.error("Exception: "+Utils.getStackTrace(e));
		}
	}
}
