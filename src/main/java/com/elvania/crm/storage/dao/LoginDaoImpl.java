/*
 * Keeps one Login row per userId and uses updateTime to pick the most recently saved login whose
 * tmpUser is 0. saveOrUpdate stamps that time on every save, so getLastUser returns whichever
 * qualifying login was saved last.
 */
package com.elvania.crm.storage.dao;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.support.ConnectionSource;
import com.elvania.crm.data.model.Login;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

public class LoginDaoImpl extends DbBaseDaoImpl<Login, Long> {

    public LoginDaoImpl(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, Login.class);
    }

    /**
     * Replaces rather than updates: the first row with the same userId is deleted, then the given
     * object is inserted with updateTime set to the current epoch milliseconds. Exceptions are
     * only printed.
     */
    public void saveOrUpdate(Login login) {
        try {
            login.setUpdateTime(new Date().getTime());
            QueryBuilder<Login, Long> queryBuilder = queryBuilder();
            Where<Login, Long> eq = queryBuilder.where().eq("userId", login.getUserId());
            Login data = eq.queryForFirst();
            if (data != null) {
                delete(data);
            }
            saveData(login);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Login getLastUser() {
        try {
            // Sorts by updateTime descending over rows with tmpUser 0, so the first element is the
            // latest such login. Returns null when there is none.
            List<Login> logins = queryBuilder().orderBy("updateTime", false).where().eq("tmpUser", 0).query();
            if (logins != null && logins.size() > 0) {
                return logins.get(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public List<Login> getAllData() {
        try {
            QueryBuilder<Login, Long> queryBuilder = queryBuilder();
            List<Login> logins = queryBuilder.where().eq("tmpUser", 0).query();
            if (logins != null && logins.size() > 0) {
                return logins;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

}
