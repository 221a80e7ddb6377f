/*
 * Keeps UserDetail rows looked up by userId within the current dbId, and exposes a shared instance
 * obtained from DBHelper. Every lookup, update and delete is scoped by dbId, and all but deleteAll
 * also match userId. The upsert methods first query for an existing row, then either update the
 * stored row or insert with saveData. Exceptions are logged and swallowed, so reads return null
 * and deletes return 0 on failure.
 */
package com.elvania.crm.storage.dao;

import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.elvania.crm.data.model.UserDetail;
import com.elvania.crm.storage.DBHelper;
import com.elvania.crm.util.Utils;

import java.sql.SQLException;

public class UserDetailDaoImpl extends DbBaseDaoImpl<UserDetail, Long> {
    public UserDetailDaoImpl(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, UserDetail.class);
    }

    /**
     * The instance is created when the holder class below is first loaded, which happens on the
     * first call here.
     */
    public static UserDetailDaoImpl getInstance() {
        return UserDetailDaoImpl.UserDetailDaoImplHelper.instance;
    }

    public UserDetail getDataByUserId(Long userId) {
        if (null == userId) {
            return null;
        }
        UserDetail userDetail = null;
        QueryBuilder<UserDetail, Long> builder = queryBuilder();
        try {
            builder.where().eq("dbId", getDbId()).and().eq("userId", userId);
            // Only the first match is returned; null when no row exists or the query fails.
            userDetail = builder.queryForFirst();
        } catch (Exception e) {
            logger.error(Utils.getStackTrace(e));
        }
        return userDetail;
    }

    /**
     * 根据人员Id删除
     */
    public int deleteByUserId(Long userId) {
        // Deletes this user's rows in the current dbId and returns how many were removed.
        int count = 0;
        try {
            DeleteBuilder<UserDetail, Long> deleteBuilder = deleteBuilder();
            Where<UserDetail, Long> where = deleteBuilder.where();
            where.eq("dbId", getDbId());
            where.and().eq("userId", userId);
            count = deleteBuilder.delete();
        } catch (Exception e) {
            logger.error(Utils.getStackTrace(e));
        }
        return count;
    }

    /**
     * 保存或更新用户照片地址
     */
    public void updatePhotoUrl(Long userId, String photoUrl) {
        QueryBuilder<UserDetail, Long> builder = queryBuilder();
        try {
            builder.where().eq("dbId", getDbId()).and().eq("userId", userId);
            UserDetail userDetail = builder.queryForFirst();
            // For an existing row, only photoUrl changes and the whole entity is written back with
            // update. Otherwise a new row is inserted carrying just photoUrl and userId.
            if (null != userDetail) {
                userDetail.setPhotoUrl(photoUrl);
                update(userDetail);
            } else {
                UserDetail newUserDetail = new UserDetail();
                newUserDetail.setPhotoUrl(photoUrl);
                newUserDetail.setUserId(userId);
                saveData(newUserDetail);
            }
        } catch (Exception e) {
            logger.error(Utils.getStackTrace(e));
        }
    }

    /**
     * Updates displayName and photoUrl together, but only when the user already has a row; for an
     * unknown user nothing is written.
     */
    public void updatePhotoUrlandDisplayName(Long userId, String photoUrl, String displayName) {
        QueryBuilder<UserDetail, Long> builder = queryBuilder();
        try {
            builder.where().eq("dbId", getDbId()).and().eq("userId", userId);
            UserDetail userDetail = builder.queryForFirst();
            if (null != userDetail) {
                UpdateBuilder<UserDetail, Long> updateBuilder = updateBuilder();
                updateBuilder.where().eq("dbId", getDbId()).and().eq("userId", userId);
                updateBuilder.updateColumnValue("displayName", displayName);
                updateBuilder.updateColumnValue("photoUrl", photoUrl);
                updateBuilder.update();
            }
        } catch (Exception e) {
            logger.error(Utils.getStackTrace(e));
        }
    }

    /**
     * 获取用户照片地址
     */
    public String getPhotoUrl(String userId) {
        String result = null;
        try {
            // Raw SQL against the user_detail table. dbId is passed as a string argument and
            // userId already arrives as a string. Returns the first column of the first row, or
            // null when no row matches.
            String sql = "select photoUrl from user_detail where dbId = ? and userId = ?";
            GenericRawResults<String[]> results = queryRaw(sql, String.valueOf(getDbId()), userId);
            String[] firstResult = results.getFirstResult();
            if (firstResult != null) {
                result = firstResult[0];
            }
        } catch (Exception e) {
            logger.error(Utils.getStackTrace(e));
        }
        return result;
    }

    public void saveOrUpdateData(UserDetail userDetail) {
        QueryBuilder<UserDetail, Long> builder = queryBuilder();
        try {
            // A null userDetail throws NullPointerException here, which the catch below logs.
            builder.where().eq("dbId", getDbId()).and().eq("userId", userDetail.getUserId());
            UserDetail exist = builder.queryForFirst();
            if (null != exist) {
                // The update writes six columns: displayName, homeAddress, workTel, mobile, remark
                // and gender. photoUrl and any other columns keep their stored values. The whole
                // entity is inserted only when no row exists.
                UpdateBuilder<UserDetail, Long> updateBuilder = updateBuilder();
                updateBuilder.where().eq("dbId", getDbId()).and().eq("userId", userDetail.getUserId());
                updateBuilder.updateColumnValue("displayName", userDetail.getDisplayName());
                updateBuilder.updateColumnValue("homeAddress", userDetail.getHomeAddress());
                updateBuilder.updateColumnValue("workTel", userDetail.getWorkTel());
                updateBuilder.updateColumnValue("mobile", userDetail.getMobile());
                updateBuilder.updateColumnValue("remark", userDetail.getRemark());
                updateBuilder.updateColumnValue("gender", userDetail.getGender());
                updateBuilder.update();
            } else {
                saveData(userDetail);
            }
        } catch (Exception e) {
            logger.error(Utils.getStackTrace(e));
        }
    }

    public int deleteAll() {
        int result = 0;
        try {
            DeleteBuilder<UserDetail, Long> deleteBuilder = deleteBuilder();
            // Removes every user's detail row in the current dbId.
            deleteBuilder.where().eq("dbId", getDbId());
            result = deleteBuilder.delete();
        } catch (SQLException e) {
            logger.error("Error ocurred in delete()." + Utils.getStackTrace(e));
        }
        return result;
    }

    private static class UserDetailDaoImplHelper {
        private static UserDetailDaoImpl instance;

        static {
            // If getDao throws SQLException, instance stays null and getInstance returns null.
            try {
                instance = (UserDetailDaoImpl) DBHelper.getInstance().getDao(UserDetail.class);
            } catch (SQLException e) {
            }
        }
    }
}
