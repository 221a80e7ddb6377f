/*
 * Reads and deletes approval Form rows for one user within the current dbId. The common set is the
 * subset whose type column equals "common", and both reading and deleting come in two forms: one
 * for all of the user's rows and one for that subset. SQLException is logged, which gives null
 * lists or a count of 0.
 */
package com.elvania.crm.storage.dao.approval;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.elvania.crm.data.model.form.Form;
import com.elvania.crm.storage.dao.DbBaseDaoImpl;
import com.elvania.crm.util.Utils;

import java.sql.SQLException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FormDaoImpl extends DbBaseDaoImpl<Form, Long> {
    private final Logger logger = LoggerFactory.getLogger(FormDaoImpl.class);

    public FormDaoImpl(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, Form.class);
    }

    /**
     * 获得所有的审批单
     */
    public List<Form> getAllData(Long userId) {
        List<Form> data = null;
        try {
            QueryBuilder<Form, Long> builder = queryBuilder();
            // Rows come back sorted by id ascending.
            builder.orderBy("id", true).where().
                    eq("userId", userId).and().
                    eq("dbId", getDbId());
            data = builder.query();
        } catch (SQLException e) {
            logger.error("SQLException:" + Utils.getStackTrace(e));
        }
        return data;
    }

    /**
     * 获取所有的常用审批
     */
    public List<Form> getAllCommonData(Long userId) {
        List<Form> data = null;
        try {
            QueryBuilder<Form, Long> builder = queryBuilder();
            // No order is set, so rows come back in whatever order the database returns.
            builder.where().eq("type", "common").and().
                    eq("userId", userId).and().
                    eq("dbId", getDbId());
            data = builder.query();
        } catch (SQLException e) {
            logger.error("SQLException:" + Utils.getStackTrace(e));
        }
        return data;
    }

    /**
     * 删除所有的数据
     */
    public int deleteAllData(Long userId) {
        int count = 0;
        try {
            DeleteBuilder<Form, Long> deleteBuilder = deleteBuilder();
            deleteBuilder.where().
                    eq("userId", userId).and().
                    eq("dbId", getDbId());
            count = deleteBuilder.delete();
        } catch (SQLException e) {
            logger.error("SQLException:" + Utils.getStackTrace(e));
        }
        return count;
    }

    /**
     * 删除所有的常用审批
     */
    public int deleteAllCommonData(Long userId) {
        // Removes only the user's common forms; deleteAllData above removes these as well.
        int count = 0;
        try {
            DeleteBuilder<Form, Long> deleteBuilder = deleteBuilder();
            deleteBuilder.where().
                    eq("userId", userId).and().
                    eq("dbId", getDbId()).and().
                    eq("type", "common");
            count = deleteBuilder.delete();
        } catch (SQLException e) {
            logger.error("SQLException:" + Utils.getStackTrace(e));
        }
        return count;
    }
}
