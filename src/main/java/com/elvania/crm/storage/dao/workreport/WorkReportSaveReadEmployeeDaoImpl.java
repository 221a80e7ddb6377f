/*
 * Stores, per pair of userId and dbId, the readPeopleId and copyPeopleId values of a
 * WorkReportSaveReadEmployee record, and treats that pair as the lookup key rather than the Long
 * primary key. getReadCopyPeople fetches the record for a pair. saveOrUpdate is an upsert: it
 * updates the two people columns on matching rows and inserts the object when no row matched.
 */
package com.elvania.crm.storage.dao.workreport;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.elvania.crm.data.model.workreport.WorkReportSaveReadEmployee;
import com.elvania.crm.storage.dao.DbBaseDaoImpl;
import com.elvania.crm.util.Utils;

import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorkReportSaveReadEmployeeDaoImpl extends DbBaseDaoImpl<WorkReportSaveReadEmployee, Long> {
    /**
     * The logger is named after the model class, so entries from this DAO appear under that name.
     */
    private final Logger logger = LoggerFactory.getLogger(WorkReportSaveReadEmployee.class);

    public WorkReportSaveReadEmployeeDaoImpl(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, WorkReportSaveReadEmployee.class);
    }

    /**
     * Returns the first row matching both userId and dbId, or null when none match or the query
     * fails. If several rows share the pair, which one comes first is left to the database.
     */
    public WorkReportSaveReadEmployee getReadCopyPeople(Long userId, Long dbId) {
        WorkReportSaveReadEmployee result = null;
        QueryBuilder<WorkReportSaveReadEmployee, Long> qb = queryBuilder();
        try {
            Where<WorkReportSaveReadEmployee, Long> where = qb.where();
            where.eq("userId", userId).and().eq("dbId", dbId);
            result = qb.queryForFirst();
        } catch (SQLException e) {
            logger.error("SQLException:" + Utils.getStackTrace(e));
        }
        return result;
    }

    public void saveOrUpdate(WorkReportSaveReadEmployee bussnessDb) {
        if (bussnessDb != null) {
            try {
                // The UPDATE touches only readPeopleId and copyPeopleId on rows matching both
                // userId and dbId; the other columns of the passed object are not written on this
                // path.
                UpdateBuilder<WorkReportSaveReadEmployee, Long> updateBuilder = updateBuilder();
                Where<WorkReportSaveReadEmployee, Long> where = updateBuilder.where();
                where.eq("userId", bussnessDb.getUserId()).and().eq("dbId", bussnessDb.getDbId());
                updateBuilder.updateColumnValue("readPeopleId", bussnessDb.getReadPeopleId());
                updateBuilder.updateColumnValue("copyPeopleId", bussnessDb.getCopyPeopleId());
                // update returns the number of changed rows. Zero means no row exists for this
                // userId and dbId, so the whole object is inserted instead; a nonzero count means
                // every matching row was updated and nothing is inserted.
                int result = updateBuilder.update();
                if (result == 0) {
                    saveData(bussnessDb);
                }
            } catch (Exception e) {
                logger.error("SQLException:" + Utils.getStackTrace(e));
            }
        }
    }
}
