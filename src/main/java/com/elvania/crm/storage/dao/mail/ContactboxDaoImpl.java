/*
 * Reads and deletes ContactBox rows for one user, scoped to the current dbId. The entity's id type
 * is String, unlike the Long-keyed topic and account DAOs. SQLExceptions are logged and mapped to
 * null or 0.
 */
package com.elvania.crm.storage.dao.mail;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.elvania.crm.data.model.mail.ContactBox;
import com.elvania.crm.storage.dao.DbBaseDaoImpl;
import com.elvania.crm.util.Utils;

import java.sql.SQLException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContactboxDaoImpl extends DbBaseDaoImpl<ContactBox, String> {

	private Logger logger = LoggerFactory.getLogger(ContactboxDaoImpl.class);
	
	public ContactboxDaoImpl(ConnectionSource connectionSource) throws SQLException {
		super(connectionSource, ContactBox.class);
	}
	
	/**
	 * Both filters apply together, so a userId present only under another dbId yields an empty
	 * list, and null comes back only after a logged query failure.
	 */
	public List<ContactBox> getAllData(Long userId){
		QueryBuilder<ContactBox, String> queryBuilder = queryBuilder();
		List<ContactBox> list = null;
		try {
			queryBuilder.where().eq("dbId", getDbId()).and().eq("userId", userId);
			list = queryBuilder.query();
		} catch (SQLException e) {
			logger.error("Error ocurred in getAllData()." + Utils.getStackTrace(e));
		}
		return list;
	}
	
	/**
	 * Returns the count of deleted rows, so callers cannot tell zero matches from a failed delete.
	 */
	public int delete(Long userId) {
		try {
			DeleteBuilder<ContactBox, String> deleteBuilder = deleteBuilder();
			deleteBuilder.where().eq("dbId", getDbId()).and().eq("userId", userId);
			return deleteBuilder.delete();
		} catch (SQLException e) {
			logger.error("Error ocurred in delete()." + Utils.getStackTrace(e));
		}
		return 0;
	}

}
