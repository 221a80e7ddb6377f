/*
 * Looks up Right rows by department and user, optionally narrowed by module and object, and clears
 * them either for the whole table or per user. The lookups filter on deptId and userId only, not
 * on getDbId(), while deleteAll(Long) is scoped to the current dbId. Errors are logged and
 * reported as null or zero.
 */
package com.elvania.crm.storage.dao;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.elvania.crm.data.model.customer.saas.Right;
import com.elvania.crm.util.Utils;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RightDaoImpl extends DbBaseDaoImpl<Right, Long> {

    private Logger logger = LoggerFactory.getLogger(RightDaoImpl.class);

    public RightDaoImpl(ConnectionSource connectionSource) throws Exception {
        super(connectionSource, Right.class);
    }

    /**
     * Same query as getRightByDepartment with deptId fixed to -2.
     */
    public List<Right> getAllRight(Long userId) {
        QueryBuilder<Right, Long> queryBuilder = this.queryBuilder();
        List<Right> rightList = null;
        try {
            queryBuilder.where().eq("deptId", -2).and().eq("userId", userId);
            rightList = queryBuilder.query();
        } catch (Exception e) {
            logger.error(Utils.getStackTrace(e));
        }
        return rightList;
    }

    public List<Right> getRightByDepartment(Long deptId, Long userId) {
        QueryBuilder<Right, Long> queryBuilder = this.queryBuilder();
        List<Right> rightList = null;
        try {
            queryBuilder.where().eq("deptId", deptId).and().eq("userId", userId);
            rightList = queryBuilder.query();
        } catch (Exception e) {
            logger.error(Utils.getStackTrace(e));
        }
        return rightList;
    }

    /**
     * A null object drops the object condition, so every right in the module matches. Otherwise
     * the object must match as well. Returns null, not an empty list, on failure.
     */
    public List<Right> getRightByModule(Long deptId, Long userId, String module, String object) {
        QueryBuilder<Right, Long> queryBuilder = this.queryBuilder();
        try {
            if (object == null) {
                queryBuilder.where().eq("deptId", deptId).and().eq("userId", userId).and().eq("module", module);
            } else {
                queryBuilder.where().eq("deptId", deptId).and().eq("userId", userId).and().eq("module", module).and()
                        .eq("object", object);
            }
            return queryBuilder.query();
        } catch (Exception e) {
            logger.error(Utils.getStackTrace(e));
        }
        return null;
    }

    /**
     * Has no where clause, so every Right row in the table is removed regardless of user or dbId.
     */
    public int deleteAll() {
        int deleteNum = 0;
        try {
            DeleteBuilder<Right, Long> deleteBuilder = this.deleteBuilder();
            deleteNum = deleteBuilder.delete();
        } catch (Exception e) {
            logger.error(Utils.getStackTrace(e));
        }
        return deleteNum;
    }

    /**
     * Deletes the user's rights within the current dbId only and returns the count, 0 on failure.
     */
    public int deleteAll(Long userId) {
        int rows = 0;
        try {
            DeleteBuilder<Right, Long> deleteBuilder = this.deleteBuilder();
            deleteBuilder.where().eq("dbId", getDbId()).and().eq("userId", userId);
            rows = deleteBuilder.delete();
        } catch (Exception e) {
            logger.error(Utils.getStackTrace(e));
        }
        return rows;
    }
}
