/*
 * Stores attendance check-in records (AttendanceCheckingData), scoped by the dbId from
 * DbBaseDaoImpl and by a user id. addData replaces one user's records: it first calls
 * deleteAllData for that user and dbId, then saves each record of the day's list in one batch
 * task. getListByDate reads one user's records for a single signindate, with the latest signintime
 * first. SQL failures are logged and become a null list or a false result rather than exceptions.
 */
package com.elvania.crm.storage.dao.attendance;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.elvania.crm.data.model.attendance.AttendanceCheckingData;
import com.elvania.crm.data.model.attendance.AttendanceDayData;
import com.elvania.crm.storage.dao.DbBaseDaoImpl;
import com.elvania.crm.util.Utils;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CheckingInDaoImpl extends DbBaseDaoImpl<AttendanceCheckingData, Long> {
    
    private Logger logger = LoggerFactory.getLogger(CheckingInDaoImpl.class);
    
    public CheckingInDaoImpl(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, AttendanceCheckingData.class);
    }
    
    /**
     * Filters on dbId, signindate and userId together. orderBy with false sorts signintime in
     * descending order. Returns null if the query throws.
     */
    public List<AttendanceCheckingData> getListByDate(Long userId, String signindate) {
        List<AttendanceCheckingData> list = null;
        try {
            QueryBuilder<AttendanceCheckingData, Long> queryBuilder = queryBuilder();
            queryBuilder.orderBy("signintime", false);
            
            Where<AttendanceCheckingData, Long> where = queryBuilder.where();
            where.eq("dbId", getDbId()).and().eq("signindate", signindate).and().eq("userId", userId);
            
            list = queryBuilder.query();
        }
        catch (SQLException e) {
            logger.error(Utils.getStackTrace(e));
        }
        return list;
    }
    
    public void addData(AttendanceDayData dayData, Long userId) {
        if (dayData != null) {
            // Deleting first makes addData a full replacement: the user's earlier records for this
            // dbId are removed even when the new daily list is null. Saving goes ahead whatever
            // deleteAllData returns.
            deleteAllData(userId);
            final List<AttendanceCheckingData> datas = dayData.getDailyData();
            if (datas != null) {
                try {
                    // All saveData calls run inside one callBatchTasks callable, and null entries
                    // are skipped.
                    callBatchTasks(new Callable<AttendanceCheckingData>() {
                        
                        @Override
                        public AttendanceCheckingData call() {
                            for (int i = 0; i < datas.size(); i++) {
                                AttendanceCheckingData data = datas.get(i);
                                if (data != null) {
                                    saveData(data);
                                }
                            }
                            return null;
                        }
                    });
                }
                catch (SQLException e) {
                    logger.error("SQLException:" + Utils.getStackTrace(e));
                }
            }
        }
    }
    
    /**
     * Removes rows that match both userId and the current dbId. Returns true unless the delete
     * throws, so true also covers the case where no rows were removed.
     */
    public boolean deleteAllData(Long userId) {
        boolean isFlag = true;
        try {
            DeleteBuilder<AttendanceCheckingData, Long> deleteBuilder = deleteBuilder();
            Where<AttendanceCheckingData, Long> where = deleteBuilder.where();
            where.eq("userId", userId).and().eq("dbId", getDbId());
            deleteBuilder.delete();
        }
        catch (SQLException e) {
            isFlag = false;
            logger.error("SQLException:" + Utils.getStackTrace(e));
        }
        return isFlag;
    }
    
}
