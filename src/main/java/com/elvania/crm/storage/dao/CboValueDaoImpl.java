/*
 * Reads and writes cbo_value rows, option entries keyed by an id string together with a value.
 * Lookups and deletes filter on those columns only, with no dbId condition. Each method logs SQL
 * errors and falls back to null or 0. saveOrUpdate keeps one row per id/value pair by deleting
 * matching rows before it inserts.
 */
package com.elvania.crm.storage.dao;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.elvania.crm.data.model.customer.CboValue;
import com.elvania.crm.util.Utils;

import java.sql.SQLException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CboValueDaoImpl extends DbBaseDaoImpl<CboValue, Long> {

    Logger logger = LoggerFactory.getLogger(CboValueDaoImpl.class);

    public CboValueDaoImpl(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, CboValue.class);
    }

    /**
     * One id can match several rows, one per value; returns null if the query fails.
     */
    public List<CboValue> getById(String id) {
        QueryBuilder<CboValue, Long> queryBuilder = queryBuilder();
        List<CboValue> list = null;
        try {
            queryBuilder.where().eq("id", id);
            list = queryBuilder.query();
        } catch (SQLException e) {
            logger.error("Error ocurred in getData()." + Utils.getStackTrace(e));
        }
        return list;
    }

    /**
     * Returns the first row matching both id and value, or null when none matches or the query
     * fails.
     */
    public CboValue getLabel(String id, String value) {
        QueryBuilder<CboValue, Long> queryBuilder = queryBuilder();
        CboValue custCustomer = null;
        try {
            queryBuilder.where().eq("id", id).and().eq("value", value);
            custCustomer = queryBuilder.queryForFirst();
        } catch (SQLException e) {
            logger.error("Error ocurred in getData()." + Utils.getStackTrace(e));
        }
        return custCustomer;
    }

    /**
     * Returns the number of rows removed, or 0 on error.
     */
    public int deleteById(String id) {
        try {
            DeleteBuilder<CboValue, Long> deleteBuilder = deleteBuilder();
            deleteBuilder.where().eq("id", id);
            return deleteBuilder.delete();
        } catch (SQLException e) {
            logger.error("Error ocurred in delete()." + Utils.getStackTrace(e));
        }
        return 0;
    }

    /**
     * Removes every row in the table, whatever its id or dbId.
     */
    public int deleteAll() {
        try {
            DeleteBuilder<CboValue, Long> deleteBuilder = deleteBuilder();
            return deleteBuilder.delete();
        } catch (SQLException e) {
            logger.error("Error ocurred in delete()." + Utils.getStackTrace(e));
        }
        return 0;
    }

    /**
     * 保存或更新cbo_value表数据
     * @param custCustomer
     */
    public void saveOrUpdate(CboValue custCustomer) {
        // A null argument is ignored.
        if(custCustomer != null) {
            try {
                //判断关联表是否存在该类型数据
                QueryBuilder<CboValue, Long> queryBuilder = queryBuilder();
                queryBuilder.where().eq("id", custCustomer.getId()).and().eq("value", custCustomer.getValue());
                CboValue data = queryBuilder.queryForFirst();
                // Deleting instead of updating replaces the whole stored row with custCustomer. It
                // also removes every duplicate of the pair.
                if(data != null) {
                    DeleteBuilder<CboValue, Long> deleteBuilder = deleteBuilder();
                    deleteBuilder.where().eq("id", custCustomer.getId()).and().eq("value", custCustomer.getValue());
                    deleteBuilder.delete();
                }
                // saveData sets dbId when the entity is a DbEntity and swallows its own errors. An
                // insert that fails after the delete leaves the pair with no row.
                this.saveData(custCustomer);
            } catch(Exception e) {
                logger.error("Exception: " + Utils.getStackTrace(e));
            }
        }
    }
}
