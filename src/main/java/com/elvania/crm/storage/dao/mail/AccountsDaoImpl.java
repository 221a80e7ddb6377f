/*
 * Reads and deletes Accounts rows belonging to one user. Each query filters on both the dbId
 * column, matched against getDbId(), and the userId column. Failures are logged and turned into
 * null or 0 rather than thrown.
 */
package com.elvania.crm.storage.dao.mail;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.elvania.crm.data.model.mail.Accounts;
import com.elvania.crm.storage.dao.DbBaseDaoImpl;
import com.elvania.crm.util.Utils;

import java.sql.SQLException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AccountsDaoImpl extends DbBaseDaoImpl<Accounts, Long> {

	private Logger logger = LoggerFactory.getLogger(AccountsDaoImpl.class);
	
	public AccountsDaoImpl(ConnectionSource connectionSource) throws SQLException {
		super(connectionSource, Accounts.class);
	}
	
	/**
	 * Returns all of the user's accounts in the current dbId; null signals a failed query, and an
	 * empty list means the user has no accounts.
	 */
	public List<Accounts> getAllData(long userId) {
		QueryBuilder<Accounts, Long> queryBuilder = queryBuilder();
		List<Accounts> list = null;
		try {
			queryBuilder.where().eq("dbId", getDbId()).and().eq("userId", userId);
			list = queryBuilder.query();
		} catch (SQLException e) {
			logger.error("Error ocurred in getAllData()." + Utils.getStackTrace(e));
		}
		return list;
	}
	
	/**
	 * Removes every account of the user in the current dbId and returns the row count, or 0 on
	 * error.
	 */
	public int delete(Long userId) {
		try {
			DeleteBuilder<Accounts, Long> deleteBuilder = deleteBuilder();
			deleteBuilder.where().eq("dbId", getDbId()).and().eq("userId", userId);
			return deleteBuilder.delete();
		} catch (SQLException e) {
			logger.error("Error ocurred in delete()." + Utils.getStackTrace(e));
		}
		return 0;
	}

}
