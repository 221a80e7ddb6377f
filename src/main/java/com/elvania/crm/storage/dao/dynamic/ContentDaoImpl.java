/*
 * Reads, replaces and deletes DynamicContent rows, each query limited to the current getDbId().
 * saveOrUpdate keeps a single row per dynamicId by deleting every existing row for it before
 * inserting the new object. Lookups by dynamicId or opinionId return the first match, and the
 * delete methods, keyed on dbId alone, dynamicId, orderId or opinionId, return the count removed.
 * Failures are logged and give null or 0.
 */
package com.elvania.crm.storage.dao.dynamic;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.elvania.crm.data.model.dynamic.DynamicContent;
import com.elvania.crm.storage.dao.DbBaseDaoImpl;
import com.elvania.crm.util.Utils;

import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * @ClassName: ContentDaoImpl
 * @Description: DynamicContent 操作类
 */
public class ContentDaoImpl extends DbBaseDaoImpl<DynamicContent, Long> {

    Logger logger = LoggerFactory.getLogger(ContentDaoImpl.class);

    public ContentDaoImpl(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, DynamicContent.class);
    }
    
    public DynamicContent getByDynamicId(String dynamicId) {
        QueryBuilder<DynamicContent, Long> qb = queryBuilder();
        DynamicContent content = null;
        try {
            qb.where().eq("dbId", getDbId()).and().eq("dynamicId", dynamicId);
            // queryForFirst yields one row or null; content also stays null if the query fails.
            content = qb.queryForFirst();
        } catch (SQLException e) {
            logger.error("Error ocurred in getData()." + Utils.getStackTrace(e));
        }
        return content;

    }

    
    public DynamicContent getByOpinionId(String opinionId) {
        QueryBuilder<DynamicContent, Long> qb = queryBuilder();
        DynamicContent content = null;
        try {
            qb.where().eq("dbId", getDbId()).and().eq("opinionId", opinionId);
            // Same single-row lookup as getByDynamicId, keyed on opinionId.
            content = qb.queryForFirst();
        } catch (SQLException e) {
            logger.error("Error ocurred in getData()." + Utils.getStackTrace(e));
        }
        return content;
    }

    public int deleteAll() {
        int row = 0;
        try {
            DeleteBuilder<DynamicContent, Long> qb = deleteBuilder();
            // Removes every content row of the current database only.
            qb.where().eq("dbId", getDbId());
            row = qb.delete();
        } catch (SQLException e) {
            logger.error("Error ocurred in delete()." + Utils.getStackTrace(e));
        }
        return row;
    }

    public int deleteByDynamicId(String dynamicId) {
        int row = 0;
        try {
            DeleteBuilder<DynamicContent, Long> qb = deleteBuilder();
            qb.where().eq("dbId", getDbId()).and().eq("dynamicId", dynamicId);
            row = qb.delete();
        } catch (SQLException e) {
            logger.error("Error ocurred in delete()." + Utils.getStackTrace(e));
        }
        return row;
    }

    public void saveOrUpdate(DynamicContent custCustomer) {
        try {
            // Content without a dynamicId has no key, so the call returns without saving.
            if (custCustomer == null || custCustomer.getDynamicId() == null) {
                return;
            }
            QueryBuilder<DynamicContent, Long> qb = queryBuilder();
            qb.where().eq("dbId", getDbId()).and().eq("dynamicId", custCustomer.getDynamicId());
            DynamicContent data = qb.queryForFirst();
            // deleteByDynamicId removes every row with this dynamicId, not only the one just
            // found, so a single row remains after the save.
            if (data != null) {
                deleteByDynamicId(custCustomer.getDynamicId());
            }
            // Saved whether or not an old row existed, so the call works as insert or replace.
            saveData(custCustomer);
        } catch (Exception e) {
            // Any Exception is caught and only logged, so the caller cannot tell whether the save
            // took place.
            logger.error("Exception: " + Utils.getStackTrace(e));

        }
    }
    /** 
     * 根据orderId删除 
     */  
    public int deleteByOrderId(Long orderId){  
        int row = 0;
        DeleteBuilder<DynamicContent, Long> qb = deleteBuilder();  
        try {  
            // Removes every content row tied to orderId in the current database and returns the
            // count.
            qb.where().eq("dbId", getDbId()).and().eq("orderId", orderId);  
            row = qb.delete();
        } catch (SQLException e) {  
            logger.error("Exception: " + Utils.getStackTrace(e));  
        }  
        return row;  
    }

    public int deleteByDyOpinionId(String id) {
        int row = 0;
        try {
            DeleteBuilder<DynamicContent, Long> qb = deleteBuilder();
            // Clears the content rows of one opinion in the current database; 0 is returned when
            // none match or the delete fails.
            qb.where().eq("dbId", getDbId()).and().eq("opinionId", id);
            row = qb.delete();
        } catch (SQLException e) {
            logger.error("Error ocurred in delete()." + Utils.getStackTrace(e));
        }
        return row;
    }
}
