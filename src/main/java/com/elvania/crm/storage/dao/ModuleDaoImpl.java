/*
 * Reads and deletes Module rows for one user; Module rows have Integer primary keys. Both methods
 * filter by userId only, with no getDbId() condition, and turn SQL failures into a logged null or
 * zero.
 */
package com.elvania.crm.storage.dao;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.elvania.crm.data.model.Module;
import com.elvania.crm.util.Utils;

import java.sql.SQLException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ModuleDaoImpl extends DbBaseDaoImpl<Module, Integer> {

    private Logger logger = LoggerFactory.getLogger(ModuleDaoImpl.class);

    public ModuleDaoImpl(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, Module.class);
    }

    /**
     * Returns the user's modules sorted by mid ascending. Returns null if the query throws.
     */
    public List<Module> getData(Long userId) {
        QueryBuilder<Module, Integer> queryBuilder = this.queryBuilder();
        List<Module> modules = null;
        try {
            queryBuilder.orderBy("mid", true);
            queryBuilder.where().eq("userId", userId).prepare();
            modules = queryBuilder.query();
        } catch (SQLException e) {
            logger.error("Error ocurred in getData().", Utils.getStackTrace(e));
        }
        return modules;
    }

    /**
     * Removes every module row for the user and returns how many rows went, 0 on failure.
     */
    public int delete(Long userId) {
        int rows = 0;
        try {
            DeleteBuilder<Module, Integer> deleteBuilder = this.deleteBuilder();
            deleteBuilder.where().eq("userId", userId);
            rows = deleteBuilder.delete();
        } catch (SQLException e) {
            logger.error("Error ocurred in delete().", Utils.getStackTrace(e));
        }
        return rows;
    }
}
