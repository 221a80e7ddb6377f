/*
 * Keeps call contacts for the signed-in user, scoping every query and delete by the dbId from
 * DbBaseDaoImpl and by the user id from getUserId. getCallContactList reads them in ascending
 * UPDATED_DATE order and deleteAll clears them. saveOrUpdate updates or saves one contact,
 * depending on whether a row with the same flag and id already exists. Errors are logged and yield
 * null or a count of 0.
 */
package com.elvania.crm.storage.dao.call;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.elvania.crm.data.model.call.CallContact;
import com.elvania.crm.storage.dao.DbBaseDaoImpl;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.Utils;

import java.sql.SQLException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CallContactDaoImpl extends DbBaseDaoImpl<CallContact, Long> {
    
    /**
     * Cached user id. A value of 0 or below means it has not yet been loaded from DataUtils.
     */
    private long userId;
    private Logger logger = LoggerFactory.getLogger(CallContactDaoImpl.class);
    
    public CallContactDaoImpl(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, CallContact.class);

    }
    
    public long getUserId() {
        // Loads lazily: while userId is 0, the first call asks DataUtils. If DataUtils also
        // returns 0 or less, each later call asks again.
        if (this.userId <= 0) {
            this.userId = DataUtils.getUserId();
        }
        return userId;
    }
    
    /**
     * 获取当前用户的通话联系人列表
     */
    public List<CallContact> getCallContactList() {
        List<CallContact> list = null;
        QueryBuilder<CallContact, Long> query = queryBuilder();
        try {
            // true sorts ascending, so the contact updated longest ago comes first.
            query.orderBy(CallContact.UPDATED_DATE, true);
            
            Where<CallContact, Long> where = query.where();
            where.eq("dbId", getDbId()).and().eq("userId", getUserId());
            
            list = query.query();
        }
        catch (SQLException e) {
            logger.error(Utils.getStackTrace(e));
        }
        return list;
    }
    
    public int deleteAll() {
        int count = 0;
        try {
            DeleteBuilder<CallContact, Long> deleteBuilder = deleteBuilder();
            
            Where<CallContact, Long> where = deleteBuilder.where();
            where.eq("dbId", getDbId()).and().eq("userId", getUserId());
            
            // Returns the number of rows deleted, or 0 if the delete throws.
            count = deleteBuilder.delete();
        }
        catch (SQLException e) {
            logger.error(Utils.getStackTrace(e));
        }
        return count;
    }
    
    public int saveOrUpdate(CallContact callRecord) {
        int count = 0;
        try {
            if (callRecord != null) {
                // Looks for an existing row by dbId, userId, flag and id, comparing flag and id as
                // strings. A match leads to update; otherwise saveData is called. The returned
                // count comes from whichever of the two ran.
                CallContact t = queryBuilder().where().eq("dbId", getDbId()).and()
                        .eq("userId", getUserId()).and()
                        .eq(CallContact.FLAG, String.valueOf(callRecord.getFlag())).and()
                        .eq(CallContact.ID, String.valueOf(callRecord.getId())).queryForFirst();
                
                if (t != null) {
                    count = update(callRecord);
                }
                else {
                    count = saveData(callRecord);
                }
            }
        }
        catch (SQLException e) {
            logger.error(Utils.getStackTrace(e));
        }
        return count;
    }
}
