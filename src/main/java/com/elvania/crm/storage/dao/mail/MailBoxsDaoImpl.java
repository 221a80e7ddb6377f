/*
 * Reads and deletes MailBox rows for a user within the current dbId, and one query also narrows
 * the result by the systemFolder flag. Each statement filters on the dbId column, matched against
 * getDbId(), plus userId. SQLExceptions are logged and mapped to null or 0.
 */
package com.elvania.crm.storage.dao.mail;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.elvania.crm.data.model.mail.MailBox;
import com.elvania.crm.storage.dao.DbBaseDaoImpl;
import com.elvania.crm.util.Utils;

import java.sql.SQLException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MailBoxsDaoImpl extends DbBaseDaoImpl<MailBox, String> {
	
	private Logger logger = LoggerFactory.getLogger(MailBoxsDaoImpl.class);
	
	public MailBoxsDaoImpl(ConnectionSource connectionSource) throws SQLException {
		super(connectionSource, MailBox.class);
	}
	
	/**
	 * Returns every mailbox of the user whatever its systemFolder value; null means the query
	 * failed.
	 */
	public List<MailBox> getAllData(Long userId){
		QueryBuilder<MailBox, String> queryBuilder = queryBuilder();
		List<MailBox> list = null;
		try {
			queryBuilder.where().eq("dbId", getDbId()).and().eq("userId", userId);
			list = queryBuilder.query();
		} catch (SQLException e) {
			logger.error("Error ocurred in getAllData()." + Utils.getStackTrace(e));
		}
		return list;
	}
	
	/**
	 * With true, only rows whose systemFolder column is true are returned; with false, only rows
	 * where it is false, still limited to this user and dbId.
	 */
	public List<MailBox> getFoldersOrTags(Long userId, boolean systemFolder){
		QueryBuilder<MailBox, String> queryBuilder = queryBuilder();
		List<MailBox> list = null;
		try {
			queryBuilder.where().eq("dbId", getDbId()).and().eq("userId", userId).and().eq("systemFolder", systemFolder);
			list = queryBuilder.query();
		} catch (SQLException e) {
			logger.error("Error ocurred in getAllData()." + Utils.getStackTrace(e));
		}
		return list;
	}
	
	/**
	 * Deletes all mailboxes of the user whatever their systemFolder value, and returns the row
	 * count, or 0 on error.
	 */
	public int delete(Long userId) {
		try {
			DeleteBuilder<MailBox, String> deleteBuilder = deleteBuilder();
			deleteBuilder.where().eq("dbId", getDbId()).and().eq("userId", userId);
			return deleteBuilder.delete();
		} catch (SQLException e) {
			logger.error("Error ocurred in delete()." + Utils.getStackTrace(e));
		}
		return 0;
	}

}
