/*
 * Keeps Stream rows keyed by dynamicId within the dbId from getDbId(). Lookups return the first
 * match only. saveOrUpdate deletes every existing row for the incoming dynamicId through
 * deleteByDynamicId and then passes the object to saveData, so earlier rows for that dynamic are
 * cleared first. Exceptions are logged, and callers get null or 0 instead.
 */
package com.elvania.crm.storage.dao.dynamic;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.elvania.crm.data.model.dynamic.Stream;
import com.elvania.crm.storage.dao.DbBaseDaoImpl;
import com.elvania.crm.util.Utils;

import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dynamic data flow table transactions define
 */
public class DynamicStreamDaoImpl extends DbBaseDaoImpl<Stream, Long> {

	Logger logger = LoggerFactory.getLogger(DynamicStreamDaoImpl.class);

	public DynamicStreamDaoImpl(ConnectionSource connectionSource) throws SQLException {
		super(connectionSource, Stream.class);
	}

	public Stream getByDynamicId(String id) {
		// The parameter is matched against the dynamicId column, not the row's own id. The result
		// stays null when there is no match or the query throws.
		Stream stream = null;

		QueryBuilder<Stream, Long> queryBuilder = queryBuilder();

		try {

			queryBuilder.where().eq("dbId", getDbId()).and().eq("dynamicId", id);
			stream = queryBuilder.queryForFirst();

		} catch (SQLException e) {
			logger.error("Error ocurred in getData()." + Utils.getStackTrace(e));
		}
		return stream;
	}
	
	/**
	 * delete all data
	 */
	public int deleteAll() {
		int count = 0;
		try {
			DeleteBuilder<Stream, Long> deleteBuilder = deleteBuilder();
			// With only a dbId condition, this clears the streams of all dynamics in the current
			// dbId.
			deleteBuilder.where().eq("dbId", getDbId());
			count = deleteBuilder.delete();
		} catch (SQLException e) {
			logger.error("Error ocurred in delete()." + Utils.getStackTrace(e));
		}
		return count;
	}
	
	/**
	 * delete by DynamicId
	 * 
	 * @param dynamicId
	 */
	public int deleteByDynamicId(String dynamicId) {
		int count = 0;
		try {
			DeleteBuilder<Stream, Long> deleteBuilder = deleteBuilder();
			deleteBuilder.where().eq("dbId", getDbId()).and().eq("dynamicId", dynamicId);
			count = deleteBuilder.delete();
		} catch (SQLException e) {
			logger.error("Error ocurred in delete()." + Utils.getStackTrace(e));
		}
		return count;
	}

	public void saveOrUpdate(Stream custCustomer) {
		try {
			// Objects without a dynamicId are skipped, because there would be no key to replace
			// by.
			if(custCustomer!=null && custCustomer.getDynamicId()!=null){
				QueryBuilder<Stream, Long> queryBuilder = queryBuilder();
				queryBuilder.where().eq("dbId", getDbId()).and().eq("dynamicId", custCustomer.getDynamicId());
				Stream data = queryBuilder.queryForFirst();
				if(null != data){
					// This removes all rows sharing the dynamicId before the save, so no older
					// stream row for it is left beside the new one.
					deleteByDynamicId(custCustomer.getDynamicId());
				}
				saveData(custCustomer);
			}
		} catch (Exception e) {
			logger.error("Exception: "+Utils.getStackTrace(e));
		}
	}
}
