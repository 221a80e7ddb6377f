/*
 * Keeps call records for the signed-in user, filtered by dbId and by the cached user id from
 * getUserId. getCallRecordList lists them with the latest lastCallTime first, and deleteAll
 * removes them. saveOrUpdate matches on customerId, calleeNbr and recordId to choose between
 * update and saveData. SQL errors are logged and give null or 0.
 */
package com.elvania.crm.storage.dao.call;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.elvania.crm.data.model.call.CallRecord;
import com.elvania.crm.storage.dao.DbBaseDaoImpl;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.Utils;

import java.sql.SQLException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CallRecordDaoImpl extends DbBaseDaoImpl<CallRecord, Long> {
    
    private Logger logger = LoggerFactory.getLogger(CallRecordDaoImpl.class);
    /**
     * Cached user id. A value of 0 or less means it is fetched from DataUtils on the next
     * getUserId call.
     */
    private long userId;
    
    public CallRecordDaoImpl(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, CallRecord.class);
    }
    
    public long getUserId() {
        // Only a non-positive cache triggers the lookup. Once DataUtils yields a positive id, it
        // is kept for the life of this DAO.
        if (this.userId <= 0) {
            this.userId = DataUtils.getUserId();
        }
        return userId;
    }
    
    public List<CallRecord> getCallRecordList() {
        List<CallRecord> list = null;
        QueryBuilder<CallRecord, Long> query = queryBuilder();
        try {
            // false sorts descending, so the most recent call comes first.
            query.orderBy("lastCallTime", false);
            
            Where<CallRecord, Long> where = query.where();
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
            DeleteBuilder<CallRecord, Long> deleteBuilder = deleteBuilder();
            
            Where<CallRecord, Long> where = deleteBuilder.where();
            where.eq("dbId", getDbId()).and().eq("userId", getUserId());
            
            // count is the number of deleted rows and stays 0 on failure.
            count = deleteBuilder.delete();
        }
        catch (SQLException e) {
            logger.error(Utils.getStackTrace(e));
        }
        return count;
    }
    
    public int saveOrUpdate(CallRecord callRecord) {
        int count = 0;
        try {
            if (callRecord != null) {
                // userId, customerId, calleeNbr and recordId are turned into strings with
                // String.valueOf before matching. A row found means update and no row means
                // saveData; a null record returns 0.
                CallRecord t = queryBuilder().where().eq("dbId", getDbId()).and()
                        .eq("userId", String.valueOf(getUserId())).and()
                        .eq("customerId", String.valueOf(callRecord.getCustomerId())).and()
                        .eq("calleeNbr", String.valueOf(callRecord.getCalleeNbr())).and()
                        .eq("recordId", String.valueOf(callRecord.getRecordId())).queryForFirst();
                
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
