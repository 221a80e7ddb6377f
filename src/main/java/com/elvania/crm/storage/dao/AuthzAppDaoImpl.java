/*
 * Keeps authorized-app records for the current dbId. It inserts or updates one record by appId,
 * and lists or deletes all rows of that dbId. Each method logs exceptions and returns 0 or null
 * instead of throwing.
 */
package com.elvania.crm.storage.dao;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.elvania.crm.data.model.AuthzApp;
import com.elvania.crm.util.Utils;

import java.sql.SQLException;
import java.util.List;

public class AuthzAppDaoImpl extends DbBaseDaoImpl<AuthzApp, Long> {

    public AuthzAppDaoImpl(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, AuthzApp.class);
    }

    /**
     * Matches on appId within the current dbId. When a row is found, only its redirect URL is
     * replaced; other fields of app are ignored. Returns the inserted or updated row count, or 0
     * on error.
     */
    public int saveOrUpdate(AuthzApp app) {
        int count = 0;
        try {
            QueryBuilder<AuthzApp, Long> builder = queryBuilder();
            AuthzApp data = builder.where().eq("appId", app.getAppId()).and().eq("dbId", getDbId()).queryForFirst();
            if(data == null) {
                count = saveData(app);
            } else {
                data.setRedirectURL(app.getRedirectURL());
                count = updateData(data);
            }
        } catch(Exception e) {
            logger.error(Utils.getStackTrace(e));
        }
        return count;
    }

    /**
     * Removes only rows under the current dbId and returns how many were removed.
     */
    public int deleteAuthzApps() {
        int count = 0;
        try {
            DeleteBuilder<AuthzApp, Long> builder = deleteBuilder();
            builder.where().eq("dbId", getDbId());
            count = builder.delete();
        } catch(Exception e) {
            logger.error(Utils.getStackTrace(e));
        }
        return count;
    }

    /**
     * Returns null, not an empty list, when the query fails.
     */
    public List<AuthzApp> getAuthzApps() {
        List<AuthzApp> apps = null;
        try {
            QueryBuilder<AuthzApp, Long> builder = queryBuilder();
            builder.where().eq("dbId", getDbId());
            apps = builder.query();
        } catch(Exception e) {
            logger.error(Utils.getStackTrace(e));
        }
        return apps;
    }

}
