/*
 * Queries, renames and deletes ManageUser rows, which are grouped by an owning userId and a module
 * name. Lookups, deleteAll and updateUserName are scoped to the current getDbId() value, while
 * deleteModuleUser is not. Failures are logged, and the methods then return null or zero.
 */
package com.elvania.crm.storage.dao;

import android.util.Log;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.elvania.crm.data.model.ManageUser;
import com.elvania.crm.util.Utils;

import java.sql.SQLException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ManageUserDaoImpl extends DbBaseDaoImpl<ManageUser, Long> {
    private Logger logger = LoggerFactory.getLogger(ManageUserDaoImpl.class);

    public ManageUserDaoImpl(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, ManageUser.class);

    }

    /**
     * Returns all rows in the current dbId that belong to userId under the given module. Returns
     * null on SQL failure.
     */
    public List<ManageUser> getAllUserByModule(Long userId, String module) {
        QueryBuilder<ManageUser, Long> queryBuilder = this.queryBuilder();
        List<ManageUser> mailManageUserList = null;
        try {
            queryBuilder.where().eq("dbId", getDbId()).and().eq("userId", userId).and().eq("module", module);
            mailManageUserList = queryBuilder.query();
        } catch (SQLException e) {
            Log.e("MyTag", "Error ocurred in getAllData().mailManageUse:" + e);
        }
        return mailManageUserList;
    }

    /**
     * mailUserId matches the row's own id column while userId matches the owner column. A row with
     * that id but a different owner is therefore not returned.
     */
    public ManageUser getUserById(Long userId, Long mailUserId) {
        QueryBuilder<ManageUser, Long> queryBuilder = this.queryBuilder();
        ManageUser mailManageUser = null;
        try {
            queryBuilder.where().eq("dbId", getDbId()).and().eq("userId", userId).and().eq("id", mailUserId);
            mailManageUser = queryBuilder.queryForFirst();
        } catch (SQLException e) {
            Log.e("MyTag", "Error ocurred in getAllData().mailManageUse:" + e);
        }
        return mailManageUser;
    }

    /**
     * Deletes only the current dbId's rows and returns how many went, 0 on failure.
     */
    public int deleteAll() {
        int rows = 0;
        try {
            DeleteBuilder<ManageUser, Long> deleteBuilder = this.deleteBuilder();
            deleteBuilder.where().eq("dbId", getDbId());
            rows = deleteBuilder.delete();
        } catch (SQLException e) {
            logger.error("Error ocurred in delete().", Utils.getStackTrace(e));
        }
        return rows;
    }

    /**
     * Filters on module alone, with no dbId or userId condition, so it removes that module's rows
     * for every owner and database. The deleted count is discarded.
     */
    public void deleteModuleUser(String module) {
        DeleteBuilder<ManageUser, Long> deleteBuilder = this.deleteBuilder();
        try {
            deleteBuilder.where().eq("module", module);
            deleteBuilder.delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Matches userId against the id column, not the userId column, so it renames the one row with
     * that id within the current dbId. Returns the number of rows changed.
     */
    public int updateUserName(Long userId, String displayName) {
        int rows = 0;
        try {
            UpdateBuilder<ManageUser, Long> builder = this.updateBuilder();
            builder.where().eq("dbId", getDbId()).and().eq("id", userId);
            builder.updateColumnValue("displayName", displayName);
            rows = builder.update();
        } catch (Exception e) {
            logger.error(Utils.getStackTrace(e));
        }
        return rows;
    }
}
