/*
 * Reads and deletes WorkReportAttachment rows through ORMLite, matching on the eventId,
 * mongodbFileId or id column, and stores new rows through the inherited saveData. Every method
 * catches its own exception, logs the stack trace and returns a fallback value instead of
 * throwing. Callers must therefore check for a null list or a false result rather than rely on
 * exceptions.
 */
package com.elvania.crm.storage.dao.workreport;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.elvania.crm.data.model.workreport.WorkReportAttachment;
import com.elvania.crm.storage.dao.DbBaseDaoImpl;
import com.elvania.crm.util.Utils;

import java.sql.SQLException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorkReportAttachmentDaoImpl extends DbBaseDaoImpl<WorkReportAttachment, Long> {
    private final Logger logger = LoggerFactory.getLogger(WorkReportAttachmentDaoImpl.class);

    public WorkReportAttachmentDaoImpl(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, WorkReportAttachment.class);
    }

    /**
     * Builds a single equality filter on the eventId column and returns every matching row. If the
     * query throws, the method returns null rather than an empty list, so callers must handle both
     * null and empty.
     */
    public List<WorkReportAttachment> getDataByEventId(Long taskId) {
        List<WorkReportAttachment> result = null;
        try {
            QueryBuilder<WorkReportAttachment, Long> qb = queryBuilder();
            qb.where().eq("eventId", taskId);
            result = qb.query();
        } catch (SQLException e) {
            logger.error("SQLException:" + Utils.getStackTrace(e));
        }
        return result;
    }

    /**
     * A null id returns false at once and no statement is built. A true result only means the
     * DELETE ran without error: a delete that matched zero rows still returns true.
     */
    public boolean deleteDataByMangoDbId(String mangoDbId) {
        boolean result = false;
        if (null != mangoDbId) {
            try {
                DeleteBuilder<WorkReportAttachment, Long> deleteBuilder = deleteBuilder();
                Where<WorkReportAttachment, Long> where = deleteBuilder.where();
                where.eq("mongodbFileId", mangoDbId);
                deleteBuilder.delete();
                result = true;
            } catch (SQLException e) {
                logger.error("SQLException:" + Utils.getStackTrace(e));
            }
        }
        return result;
    }

    /**
     * Deletes by the id column with the same reporting rule: true whenever the statement runs,
     * even if no row had that id.
     */
    public boolean deleteDataById(Long id) {
        boolean result = false;
        try {
            DeleteBuilder<WorkReportAttachment, Long> deleteBuilder = deleteBuilder();
            Where<WorkReportAttachment, Long> where = deleteBuilder.where();
            where.eq("id", id);
            deleteBuilder.delete();
            result = true;
        } catch (SQLException e) {
            logger.error("SQLException:" + Utils.getStackTrace(e));
        }
        return result;
    }

    /**
     * Removes every attachment whose eventId equals taskId, which is the same column that
     * getDataByEventId reads. The result is true even when zero rows were deleted.
     */
    public boolean deleteDataByTaskId(Long taskId) {
        boolean result = false;
        try {
            DeleteBuilder<WorkReportAttachment, Long> deleteBuilder = deleteBuilder();
            Where<WorkReportAttachment, Long> where = deleteBuilder.where();
            where.eq("eventId", taskId);
            deleteBuilder.delete();
            result = true;
        } catch (SQLException e) {
            logger.error("SQLException:" + Utils.getStackTrace(e));
        }
        return result;
    }

    /**
     * A null argument is ignored and nothing is logged. Any exception, not only SQLException, is
     * caught and logged, so a failed save is invisible to the caller.
     */
    public void saveOrUpdate(WorkReportAttachment dataBase) {
        if (dataBase != null) {
            try {
                queryBuilder();
                saveData(dataBase);
            } catch (Exception e) {
                logger.error("SQLException:" + Utils.getStackTrace(e));
            }
        }
    }
}
