/*
 * Stores departments scoped to the current dbId: each query, delete and existence check filters on
 * dbId as well as id. getAllData is overridden to read only this dbId's rows, sorted by id.
 * saveOrUpdate refreshes only the department name of an existing row.
 */
package com.elvania.crm.storage.dao;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.elvania.crm.data.model.Department;
import com.elvania.crm.util.Utils;

import java.sql.SQLException;
import java.util.List;

public class DepartmentDaoImpl extends DbBaseDaoImpl<Department, Long> {
    
    public DepartmentDaoImpl(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, Department.class);
    }

    /**
     * Returns rows in ascending id order. On error it returns null, unlike the base class's list.
     */
    public List<Department> getAllData() {
        QueryBuilder<Department, Long> queryBuilder = queryBuilder();
        List<Department> list = null;
        try{
            queryBuilder.orderBy("id", true);
            queryBuilder.where().eq("dbId", getDbId());
            list = queryBuilder.query();
        } catch(Exception e) {
            logger.error(Utils.getStackTrace(e));
        }
        return list;
    }

    /**
     * Removes only rows of the current dbId; rows under other dbIds stay.
     */
    public int deleteAll() {
        int count = 0;
        try {
            DeleteBuilder<Department, Long> deleteBuilder = deleteBuilder();
            deleteBuilder.where().eq("dbId", getDbId());
            count = deleteBuilder.delete();
        } catch(Exception e) {
            logger.error(Utils.getStackTrace(e));
        }
        return count;
    }
    
    /**
     * A null id deletes nothing and returns 0.
     */
    public int deleteById(Long id) {
        int count = 0;
        try {
            if(id != null) {
                DeleteBuilder<Department, Long> deleteBuilder = deleteBuilder();
                deleteBuilder.where().eq("dbId", getDbId()).and().eq("id", id);
                count = deleteBuilder.delete();
            }
        } catch(Exception e) {
            logger.error(Utils.getStackTrace(e));
        }
        return count;
    }

    /**
     * If a row with this id exists under the dbId, only deptName is copied onto it and written
     * with update(). Otherwise saveData inserts dept stamped with the dbId. Returns the affected
     * row count, or 0 on error.
     */
    public int saveOrUpdate(Department dept) {
        int count = 0;
        try {
            QueryBuilder<Department, Long> builder = queryBuilder();
            Department department = builder.where().eq("dbId", getDbId()).and().eq("id", dept.getId()).queryForFirst();
            if(department != null) {
                department.setDeptName(dept.getDeptName());
                count = update(department);
            } else {
                count = saveData(dept);
            }
        } catch(Exception e) {
            logger.error(Utils.getStackTrace(e));
        }
        return count;
    }

    /**
     * Takes the first row of the list query; returns null when nothing matches or on error.
     */
    public Department getDepartmentById(Long depId) {
        QueryBuilder<Department, Long> builder = queryBuilder();
        try {
            builder.where().eq("dbId", getDbId()).and().eq("id", depId);
            List<Department> items = builder.query();
            if(items != null && items.size() > 0) {
                return items.get(0);
            }
        } catch(Exception e) {
            logger.error(Utils.getStackTrace(e));
        }
        return null;
    }
    
}
