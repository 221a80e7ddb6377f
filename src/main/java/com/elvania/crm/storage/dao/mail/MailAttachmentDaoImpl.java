/*
 * Looks up and removes MailAttachment rows by the dataId column. Neither method adds a dbId
 * filter, so matching rests on dataId alone. SQLExceptions are logged and replaced by null or 0.
 */
package com.elvania.crm.storage.dao.mail;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.elvania.crm.data.model.mail.MailAttachment;
import com.elvania.crm.storage.dao.DbBaseDaoImpl;
import com.elvania.crm.util.Utils;

import java.sql.SQLException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MailAttachmentDaoImpl extends DbBaseDaoImpl<MailAttachment, Long> {

	private Logger logger = LoggerFactory.getLogger(MailAttachmentDaoImpl.class);
	
	public MailAttachmentDaoImpl(ConnectionSource connectionSource) throws SQLException {
		super(connectionSource, MailAttachment.class);
	}
	
	/**
	 * Returns all attachments with the given dataId, an empty list when there are none, or null
	 * after a logged SQLException.
	 */
	public List<MailAttachment> getAttachById(Long dataId){
		List<MailAttachment> list = null;
		try {
			QueryBuilder<MailAttachment, Long> queryBuilder = queryBuilder();
			list = queryBuilder.where()
					.eq("dataId", dataId)
					.query();
		} catch (SQLException e) {
			logger.error("SQLException:"+Utils.getStackTrace(e));
		}
		return list;
	}
	
	/**
	 * Deletes all attachments for the dataId in one statement and returns how many rows were
	 * removed, or 0 when the delete fails.
	 */
	public int deleteBydataId(Long dataId){
		try {
			DeleteBuilder<MailAttachment, Long> deleteBuilder = deleteBuilder();
			deleteBuilder.where().eq("dataId", dataId);
			return deleteBuilder.delete();
		} catch (SQLException e) {
			logger.error("SQLException:"+Utils.getStackTrace(e));
		}
		return 0;
	}

}
