/*
 * Stores Tenant rows, with saveOrUpdate keeping one per dbid column value, and reads them back by
 * dbid or by userId. Errors are logged and reported as null or zero.
 */
package com.elvania.crm.storage.dao;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.elvania.crm.data.model.Tenant;
import com.elvania.crm.util.Utils;

import java.sql.SQLException;

public class TenantDaoImpl extends DbBaseDaoImpl<Tenant, Long> {
    public TenantDaoImpl(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, Tenant.class);
    }

    /**
     * Deletes the first stored tenant with the same dbid and then inserts the given one, so the
     * stored row is replaced as a whole. A null tenant throws inside the try and is only logged.
     */
    public void saveOrUpdate(Tenant tenant) {
        try {
            QueryBuilder<Tenant, Long> builder = queryBuilder();
            Where<Tenant, Long> where = builder.where();
            where.eq("dbid", tenant.getDbid());
            Tenant data = where.queryForFirst();
            if (data != null) {
                delete(data);
            }
            saveData(tenant);
        } catch (Exception e) {
            logger.error(Utils.getStackTrace(e));
        }
    }

    /**
     * Returns the first tenant with this dbid, or null when there is none or on error.
     */
    public Tenant getImageServer(Long dbid) {
        Tenant t = null;
        try {
            QueryBuilder<Tenant, Long> builder = queryBuilder();
            Where<Tenant, Long> where = builder.where();
            where.eq("dbid", dbid);
            t = where.queryForFirst();
        } catch (Exception e) {
            logger.error(Utils.getStackTrace(e));
        }
        return t;
    }

    /**
     * A null userId returns null without querying. Otherwise it returns the first tenant whose
     * userId matches.
     */
    public Tenant getCurrentTenant(Long userId) {
        Tenant t = null;
        if (userId == null) {
            return t;
        } else {
            try {
                QueryBuilder<Tenant, Long> builder = queryBuilder();
                Where<Tenant, Long> where = builder.where();
                where.eq("userId", userId);
                t = where.queryForFirst();
            } catch (Exception e) {
                logger.error(Utils.getStackTrace(e));
            }
            return t;
        }
    }

    /**
     * Has no where clause, so it empties the whole tenant table and returns the number of rows
     * removed.
     */
    public int deleteAll() {
        int rows = 0;
        try {
            DeleteBuilder<Tenant, Long> builder = deleteBuilder();
            rows = builder.delete();
        } catch (Exception e) {
            logger.error(Utils.getStackTrace(e));
        }
        return rows;
    }
}
