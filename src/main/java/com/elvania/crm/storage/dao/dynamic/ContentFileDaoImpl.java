/*
 * Lists, deletes and replaces ContentFile rows, each query limited to the current getDbId(). One
 * dynamic or opinion can own several files, so the lookups return lists. saveOrUpdate identifies a
 * file by dynamicId together with id, removes any matching rows and then inserts the object.
 * Failures are logged and give null or 0.
 */
package com.elvania.crm.storage.dao.dynamic;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.elvania.crm.data.model.dynamic.ContentFile;
import com.elvania.crm.storage.dao.DbBaseDaoImpl;
import com.elvania.crm.util.Utils;

import java.sql.SQLException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * @ClassName: ContentFileDaoImpl
 * @Description: ContentFile 操作类
 */
public class ContentFileDaoImpl extends DbBaseDaoImpl<ContentFile, Long> {

    Logger logger = LoggerFactory.getLogger(ContentFileDaoImpl.class);

    public ContentFileDaoImpl(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, ContentFile.class);
    }
    
    public List<ContentFile> getByDynamicId(String dynamicId) {
        QueryBuilder<ContentFile, Long> qb = queryBuilder();
        List<ContentFile> files = null;
        try {
            qb.where().eq("dbId", getDbId()).and().eq("dynamicId", dynamicId);
            // No orderBy is set, so the list comes back in whatever order the database returns.
            files = qb.query();
        } catch (SQLException e) {
            logger.error("Error ocurred in getData()." + Utils.getStackTrace(e));
        }
        return files;

    }

    public List<ContentFile> getByOpiniopnId(String opinionId) {
        QueryBuilder<ContentFile, Long> qb = queryBuilder();
        List<ContentFile> files = null;
        try {
            qb.where().eq("dbId", getDbId()).and().eq("opinionId", opinionId);
            // files stays null when the query throws.
            files = qb.query();
        } catch (SQLException e) {
            logger.error("Error ocurred in getData()." + Utils.getStackTrace(e));
        }
        return files;
    }

    public int deleteAll() {
        int row = 0;
        try {
            DeleteBuilder<ContentFile, Long> qb = deleteBuilder();
            qb.where().eq("dbId", getDbId());
            // Deletes every file row stored under the current getDbId().
            row = qb.delete();
        } catch (SQLException e) {
            logger.error("Error ocurred in delete()." + Utils.getStackTrace(e));
        }
        return row;
    }

    public int deleteByDynamicId(String dynamicId) {
        int row = 0;
        try {
            DeleteBuilder<ContentFile, Long> qb = deleteBuilder();
            qb.where().eq("dbId", getDbId()).and().eq("dynamicId", dynamicId);
            // Removes all files of one dynamic in the current database and returns how many went.
            row = qb.delete();
        } catch (SQLException e) {
            logger.error("Error ocurred in delete()." + Utils.getStackTrace(e));
        }
        return row;
    }

    public void saveOrUpdate(ContentFile contentFile) {
        try {
            // There is no null check on contentFile, so a null argument makes the getter call
            // throw, and the catch below only logs it.
            QueryBuilder<ContentFile, Long> qb = queryBuilder();
            // Both dynamicId and id must match, so a file with the same id under another dynamic
            // is left alone.
            qb.where().eq("dbId", getDbId()).and().eq("dynamicId", contentFile.getDynamicId()).and().eq("id", contentFile.getId());
            ContentFile data = qb.queryForFirst();
            if (data != null) {
                // The delete repeats the lookup's three conditions, so it removes exactly the rows
                // that were just found.
                DeleteBuilder<ContentFile, Long> qbDelete = deleteBuilder();
                qbDelete.where().eq("dbId", getDbId()).and().eq("dynamicId", contentFile.getDynamicId()).and().eq("id", contentFile.getId());
                qbDelete.delete();
            }
            // Runs whether or not an old row was found, giving insert-or-replace behaviour.
            saveData(contentFile);
        } catch (Exception e) {
            logger.error("Exception: " + Utils.getStackTrace(e));

        }
    }

    /** 
     * 根据orderId删除 
     */  
    public int deleteByOrderId(Long orderId){  
        int row = 0;
        DeleteBuilder<ContentFile, Long> qb = deleteBuilder();  
        try {  
            // Removes every file row tied to orderId in the current database and returns the
            // count, or 0 on failure.
            qb.where().eq("dbId", getDbId()).and().eq("orderId", orderId);  
            row = qb.delete();
        } catch (SQLException e) {  
            logger.error("Exception: " + Utils.getStackTrace(e));  
        }  
        return row;  
    } 
}
