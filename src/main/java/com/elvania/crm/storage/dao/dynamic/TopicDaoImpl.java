/*
 * Reads, deletes and replaces Topic rows, and each query is restricted to rows whose dbId column
 * equals getDbId(), so only the current database's topics are touched. Lookups and deletes match
 * the string id column. Each method logs an SQLException and returns a fallback instead of
 * throwing. saveOrUpdate replaces a topic by deleting any existing row with the same id and then
 * saving the new value, both inside one transaction.
 */
package com.elvania.crm.storage.dao.dynamic;

import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.elvania.crm.data.model.dynamic.Topic;
import com.elvania.crm.storage.dao.DbBaseDaoImpl;
import com.elvania.crm.util.Utils;

import java.sql.SQLException;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TopicDaoImpl extends DbBaseDaoImpl<Topic, Long>{

	    Logger logger = LoggerFactory.getLogger(TopicDaoImpl.class);
	    
	    public TopicDaoImpl(ConnectionSource connectionSource)
	            throws SQLException {
	        super(connectionSource, Topic.class);
	    }
	    
	    /**
	     * Returns the first row matching both dbId and id, or null when none matches or the query
	     * fails, so callers cannot tell a miss from an error.
	     */
	    public Topic getById(String topicId) {
	    	Topic topic = null;
	        try {
	        	QueryBuilder<Topic, Long> queryBuilder = queryBuilder();
				queryBuilder.where().eq("dbId", getDbId()).and().eq("id", topicId);
	            topic = queryBuilder.queryForFirst();
	        } catch (SQLException e) {
	        	logger.error("Error ocurred in getData()." + Utils.getStackTrace(e));
	        }
	        return topic;
	    }
	    
	    /**
	     * Removes every topic for the current dbId and returns the number of deleted rows, or 0 on
	     * failure.
	     */
	    public int deleteAll() {
	        try {
	            DeleteBuilder<Topic, Long> deleteBuilder = deleteBuilder();
	            deleteBuilder.where().eq("dbId", getDbId());
	            return deleteBuilder.delete();
	        } catch (SQLException e) {
	            logger.error("Error ocurred in delete()."+ Utils.getStackTrace(e));
	        }
	        return 0;
	    }
	    
	    /**
	     * Returns the number of rows removed; 0 means either no row matched or an SQLException was
	     * logged.
	     */
	    public int deleteById(String topicId) {
	        try {
	            DeleteBuilder<Topic, Long> deleteBuilder = deleteBuilder();
	            deleteBuilder.where().eq("dbId", getDbId()).and().eq("id", topicId);
	            return deleteBuilder.delete();
	        } catch (SQLException e) {
	            logger.error("Error ocurred in delete()."+ Utils.getStackTrace(e));
	        }
	        return 0;
	    }
    
	    /**
	     * A null value or a value without an id is ignored, and every failure, including the
	     * rollback path, ends in a log line and never reaches the caller.
	     */
	    public  void saveOrUpdate(final Topic value) {
	    	try {	
	    		if (value == null || value.getId() == null) {
	    			return;
	    		}
	    		QueryBuilder<Topic, Long> queryBuilder = queryBuilder();
	    		queryBuilder.where().eq("dbId", getDbId())
	    			.and().eq("id", value.getId());
	    		// This existence check runs before and outside the transaction, and it only
	    		// decides whether the delete step is needed.
	    		final Topic data = queryBuilder.queryForFirst();
	    		TransactionManager.callInTransaction(getConnectionSource(), new Callable<Void>() {
	    			@Override
	    			public Void call() throws Exception {
	    				if (data != null) {
	    					// The delete and save run in one transaction, so a failing save keeps
	    					// the old row.
	    					deleteById(value.getId());
	    				}
	    				// saveData returns 0 rather than throwing; throwing here rolls the delete back.
	    				if (saveData(value) == 0) {
	    					throw new SQLException("Topic not saved: " + value.getId());
	    				}
	    				return null;
	    			}
	    		});
	    	} catch (Exception e) {
	    		logger.error("Exception: "+Utils.getStackTrace(e));
	    	} 
	    }
}
