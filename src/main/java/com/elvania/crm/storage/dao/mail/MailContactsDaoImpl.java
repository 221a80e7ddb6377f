/*
 * Reads and deletes MailContact rows for one employee id within the current dbId, optionally
 * narrowed to a pair of group ids. Each statement filters the dbId column by getDbId() and the
 * empId column. SQLExceptions are logged and mapped to null or 0.
 */
package com.elvania.crm.storage.dao.mail;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.elvania.crm.data.model.mail.MailContact;
import com.elvania.crm.storage.dao.DbBaseDaoImpl;
import com.elvania.crm.util.Utils;

import java.sql.SQLException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MailContactsDaoImpl extends DbBaseDaoImpl<MailContact, Long> {

	private Logger logger = LoggerFactory.getLogger(MailContactsDaoImpl.class);
	
	public MailContactsDaoImpl(ConnectionSource connectionSource) throws SQLException {
		super(connectionSource, MailContact.class);
	}
	
	/**
	 * The parameter is matched against the empId column, and the result spans all groups; null
	 * comes back only after a logged failure.
	 */
	public List<MailContact> getDataByUserId(long empId){
		QueryBuilder<MailContact, Long> queryBuilder = queryBuilder();
		List<MailContact> list = null;
		try {
			queryBuilder.where().eq("dbId", getDbId())
					.and().eq("empId", empId);
			list = queryBuilder.query();
		} catch (SQLException e) {
			logger.error("SQLException:"+Utils.getStackTrace(e));
		}
		return list;
	}
	
	/**
	 * All four conditions are joined with AND, so a contact is returned only when both its
	 * firstGroupId and its secondGroupId equal the arguments. For example, arguments 3 and 5 skip
	 * a contact stored with groups 3 and 6.
	 */
	public List<MailContact> getAllData(long empId,Long firstGroupId,Long secondGroupId) {
		QueryBuilder<MailContact, Long> queryBuilder = queryBuilder();
		List<MailContact> list = null;
		try {
			queryBuilder.where().eq("dbId", getDbId())
					.and().eq("empId", empId)
					.and().eq("firstGroupId", firstGroupId)
					.and().eq("secondGroupId", secondGroupId);
			list = queryBuilder.query();
		} catch (SQLException e) {
			logger.error("SQLException:"+Utils.getStackTrace(e));
		}
		return list;
	}
	
	/**
	 * Removes the employee's contacts across all groups in one delete and returns the count, or 0
	 * on failure.
	 */
	public int deleteAllData(long empId) {
		try {
			 DeleteBuilder<MailContact, Long> deleteBuilder = deleteBuilder();
			deleteBuilder.where().eq("dbId", getDbId())
					.and().eq("empId", empId);
			return deleteBuilder.delete();
		} catch (SQLException e) {
			logger.error("SQLException:"+Utils.getStackTrace(e));
		}
		return 0;
	}
}
