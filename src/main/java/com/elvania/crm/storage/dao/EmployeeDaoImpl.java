/*
 * Reads and writes Employee rows through ORMLite, scoping most queries to the value from
 * getDbId(), so lookups, updates and the bulk delete touch only that database's rows. The
 * exception is getPhotoUrl(Long, Long), which takes the dbId from its caller. Lookups find an
 * employee by numeric id, by imAccountId string, by exact or partial display name, or by
 * department. saveOrUpdate, getEmployees and the small name and photo helpers are built on those
 * single-row lookups. Each method catches its own exceptions and logs them, so callers see a
 * failure as null, an empty result or a zero row count rather than a thrown error.
 */
package com.elvania.crm.storage.dao;

import android.text.TextUtils;

import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.elvania.crm.data.model.Employee;
import com.elvania.crm.data.model.task.ScheduleTask_Employee;
import com.elvania.crm.storage.DBHelper;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.Utils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EmployeeDaoImpl extends DbBaseDaoImpl<Employee, Long> {

    private static Logger logger = LoggerFactory.getLogger(EmployeeDaoImpl.class);

    @SuppressWarnings("unchecked")
    public static EmployeeDaoImpl getInstance() {
        EmployeeDaoImpl employeeDaoImpl = null;
        try {
            employeeDaoImpl = (EmployeeDaoImpl) DBHelper.getInstance().getDao(Employee.class);
        } catch (Exception e) {
            logger.error(Utils.getStackTrace(e));
        }
        return employeeDaoImpl;
    }

    public EmployeeDaoImpl(ConnectionSource connectionSource) throws SQLException {
        super(connectionSource, Employee.class);
    }

    /**
     * Returns every employee in the department within the current dbId, whether deleted is "N" or
     * "Y". Returns null when the query throws.
     */
    public List<Employee> getEmps(long deptId) {
        QueryBuilder<Employee, Long> queryBuilder = this.queryBuilder();
        List<Employee> employees = null;
        try {
            queryBuilder.where().eq("dbId", getDbId()).and().eq("deptId", deptId);
            employees = queryBuilder.query();
        } catch (Exception e) {
            logger.error(Utils.getStackTrace(e));
        }
        return employees;
    }

    /**
     * Same query as getEmps, but a null deptId skips the query and returns null.
     */
    public List<Employee> getAllData(Long deptId) {
        List<Employee> employees = null;
        if (deptId != null) {
            QueryBuilder<Employee, Long> queryBuilder = this.queryBuilder();
            try {
                queryBuilder.where().eq("dbId", getDbId()).and().eq("deptId", deptId);
                employees = queryBuilder.query();
            } catch (Exception e) {
                logger.error(Utils.getStackTrace(e));
            }
        }
        return employees;
    }

    @Override
    public List<Employee> getAllData() {
        QueryBuilder<Employee, Long> queryBuilder = this.queryBuilder();
        List<Employee> mailManageUserList = null;
        try {
            queryBuilder.where().eq("dbId", getDbId()).and().eq("deleted", "N");
            mailManageUserList = queryBuilder.query();
        } catch (Exception e) {
            logger.error(Utils.getStackTrace(e));
        }
        return mailManageUserList;
    }

    /**
     * Matches the numeric id column and returns the first row, or null when nothing matches or the
     * query fails.
     */
    public Employee getEmployee(Long userId) {
        Employee employee = null;
        try {
            QueryBuilder<Employee, Long> queryBuilder = this.queryBuilder();
            queryBuilder.where().eq("dbId", getDbId()).and().eq("id", userId);
            employee = queryBuilder.queryForFirst();
        } catch (Exception e) {
            logger.error(Utils.getStackTrace(e));
        }
        return employee;
    }

    /**
     * Matches the string against the imAccountId column, not the numeric id. getDisplayName and
     * getPhotoUrl(String) resolve employees through this overload.
     */
    public Employee getEmployee(String userId) {
        Employee employee = null;
        try {
            QueryBuilder<Employee, Long> queryBuilder = this.queryBuilder();
            queryBuilder.where().eq("dbId", getDbId()).and().eq("imAccountId", userId);
            employee = queryBuilder.queryForFirst();
        } catch (Exception e) {
            logger.error(Utils.getStackTrace(e));
        }
        return employee;
    }

    /**
     * Null both when no employee has this imAccountId and when the stored display name is itself
     * null.
     */
    public String getDisplayName(String userId) {
        Employee employee = getEmployee(userId);
        return employee != null ? employee.getDisplayName() : null;
    }

    public String getPhotoUrl(String userId) {
        Employee employee = getEmployee(userId);
        return employee != null ? employee.getPhotoUrl() : null;
    }

    /**
     * Runs one IN query over the given ids within the current dbId, and a null list returns null
     * without querying. Ids with no row are simply absent from the result, so the result can be
     * shorter than the input.
     */
    public List<Employee> getEmployee(List<Long> userIds) {
        List<Employee> employees = null;
        if (userIds != null) {
            try {
                QueryBuilder<Employee, Long> queryBuilder = this.queryBuilder();
                queryBuilder.where().eq("dbId", getDbId()).and().in("id", userIds);
                employees = queryBuilder.query();
            } catch (Exception e) {
                logger.error(Utils.getStackTrace(e));
            }
        }
        return employees;
    }

    /**
     * Looks up each assignment's user id with getEmployee, one query each, all inside
     * callBatchTasks so they run as one batch. Assignments whose user is not found are skipped, so
     * the result can be shorter than the input. A null input returns null and an empty one returns
     * an empty list.
     */
    public List<Employee> getEmployees(final List<ScheduleTask_Employee> task_emps) {
        List<Employee> emps = null;
        if (task_emps != null) {
            emps = new ArrayList<Employee>();
            try {
                // The anonymous Callable needs an effectively final reference to fill the same
                // list the method returns.
                final List<Employee> list = emps;
                this.callBatchTasks(new Callable<Employee>() {

                    @Override
                    public Employee call() {
                        int size = task_emps.size();
                        for (int i = 0; i < size; i++) {
                            Employee employee = getEmployee(task_emps.get(i).getUserId());
                            if (employee != null) {
                                list.add(employee);
                            }
                        }
                        // Results are passed back only through list, so the Callable's return
                        // value carries nothing.
                        return null;
                    }
                });
            } catch (Exception e) {
                logger.error(Utils.getStackTrace(e));
            }
        }
        return emps;
    }

    /**
     * Returns only the first employee with exactly this display name, so when two employees share
     * a name the second cannot be reached through this method.
     */
    public Employee getEmployeeByName(String userName) {
        Employee employee = null;
        try {
            QueryBuilder<Employee, Long> queryBuilder = this.queryBuilder();
            queryBuilder.where().eq("dbId", getDbId()).and().eq("displayName", userName);
            employee = queryBuilder.queryForFirst();
        } catch (Exception e) {
            logger.error(Utils.getStackTrace(e));
        }
        return employee;
    }

    /**
     * Substring search, so "an" becomes the pattern "%an%". Any % or _ inside userName also act as
     * LIKE wildcards. A null userName returns null without querying.
     */
    public List<Employee> getEmployeeByKeyword(String userName) {
        List<Employee> employees = null;
        if (userName != null) {
            QueryBuilder<Employee, Long> queryBuilder = this.queryBuilder();
            try {
                queryBuilder.where().eq("dbId", getDbId()).and().like("displayName", "%" + userName + "%");
                employees = queryBuilder.query();
            } catch (Exception e) {
                logger.error(Utils.getStackTrace(e));
            }
        }
        return employees;
    }

    /**
     * Removes only the current dbId's employees and returns how many rows went; a failed delete
     * also returns 0.
     */
    public int deleteAll() {
        int rows = 0;
        try {
            DeleteBuilder<Employee, Long> deleteBuilder = this.deleteBuilder();
            deleteBuilder.where().eq("dbId", getDbId());
            rows = deleteBuilder.delete();
        } catch (Exception e) {
            logger.error(Utils.getStackTrace(e));
        }
        return rows;
    }

    /**
     * Inserts the employee when no stored row in the current dbId has its id. Otherwise it merges
     * into the stored row, and an empty incoming photo, department, phone or mobile leaves the
     * stored value untouched.
     */
    public void saveOrUpdate(Employee employee) {
        if (employee != null) {
            Employee temp = getEmployee(employee.getId());
            if (temp == null) {
                saveData(employee);
            } else {
                // 如果真实姓名不为空
                if (!TextUtils.isEmpty(employee.getRealName())) {
                    temp.setRealName(employee.getRealName());
                    temp.setDisplayName(employee.getRealName());
                } else if (!TextUtils.isEmpty(employee.getDisplayName())) {
                    temp.setRealName(employee.getDisplayName());
                    temp.setDisplayName(employee.getDisplayName());
                } else {
                    temp.setRealName(employee.getUserName());
                    temp.setDisplayName(employee.getUserName());
                }

                String photoUrl = employee.getPhotoUrl();
                // An empty or null photoUrl keeps the stored photo.
                if (!TextUtils.isEmpty(photoUrl)) {
                    temp.setPhotoUrl(photoUrl);
                }

                // 用户部门ID更新
                Long deptId = employee.getDeptId();
                // A null deptId keeps the stored department.
                if (deptId != null) {
                    temp.setDeptId(deptId);
                }

                // 员工电话
                String phone = employee.getPhone();
                // A phone value that StringUtils.hasLength rejects leaves the stored phone in
                // place, and mobile below follows the same rule.
                if (StringUtils.hasLength(phone)) {
                    temp.setPhone(phone);
                }

                // 员工手机号
                String mobile = employee.getMobile();
                if (StringUtils.hasLength(mobile)) {
                    temp.setMobile(mobile);
                }

                // Saves the merged stored row, so fields not handled above keep their stored
                // values instead of taking the incoming object's.
                updateData(temp);
            }
        }
    }

    /**
     * true writes "N" and false writes "Y" to deleted, which decides whether getAllData() returns
     * the employee. A null id or an unknown employee changes nothing.
     */
    public void updateUserAbled(Long userId, boolean isAbled) {
        if (userId != null) {
            Employee employee = getEmployee(userId);
            if (employee != null) {
                employee.setDeleted(isAbled ? "N" : "Y");
                updateData(employee);
            }
        }
    }

    /**
     * Sets photoUrl with one SQL update without loading the row. Returns the number of rows
     * changed, which is 0 when the id is not in the current dbId or the update fails.
     */
    public int updatePhotoUrl(Long userId, String photoUrl) {
        int rows = 0;
        try {
            UpdateBuilder<Employee, Long> builder = this.updateBuilder();
            builder.where().eq("dbId", getDbId()).and().eq("id", userId);
            builder.updateColumnValue("photoUrl", photoUrl);
            rows = builder.update();
        } catch (Exception e) {
            logger.error(Utils.getStackTrace(e));
        }
        return rows;
    }

    /**
     * Uses the caller's dbId instead of getDbId(), so it can read an employee from another
     * database. Returns null when the employee is absent or on error.
     */
    public String getPhotoUrl(Long userId, Long dbId) {
        try {
            QueryBuilder<Employee, Long> queryBuilder = queryBuilder();
            queryBuilder.where().eq("dbId", dbId).and().eq("id", userId);
            Employee employee = queryBuilder.queryForFirst();
            if (employee != null) {
                return employee.getPhotoUrl();
            } else {
                return null;
            }
        } catch (Exception e) {
            logger.error(Utils.getStackTrace(e));
        }
        return null;
    }

    /**
     * Changes only displayName and leaves realName as it was, whereas saveOrUpdate sets the two to
     * the same value.
     */
    public int updateUserName(Long userId, String displayName) {
        int rows = 0;
        try {
            UpdateBuilder<Employee, Long> builder = this.updateBuilder();
            builder.where().eq("dbId", getDbId()).and().eq("id", userId);
            builder.updateColumnValue("displayName", displayName);
            rows = builder.update();
        } catch (Exception e) {
            logger.error(Utils.getStackTrace(e));
        }
        return rows;
    }

}
