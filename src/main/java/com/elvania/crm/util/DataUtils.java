/*
 * Static helpers that resolve the signed-in user's session data and keep the local copies of
 * organization, rights and lookup tables. Reads such as getLogin, getTenant and getUserDetail
 * check the application preferences first and fall back to DBHelper DAOs. Most other getters build
 * on those reads, so getTenant and getUserDetail depend on getUserId, which comes from the login.
 * Writes go through DAO saveOrUpdate or batch tasks, and rights are stored under a dept id of -2
 * that isPrivileged later queries. Other helpers parse @mentions and #topics from text and format
 * counts, id lists and version data. Most methods catch and log exceptions and then return null,
 * -1, false or an empty string instead of throwing.
 */
package com.elvania.crm.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.elvania.crm.data.constant.Common;
import com.elvania.crm.data.constant.Config;
import com.elvania.crm.data.model.Department;
import com.elvania.crm.data.model.Employee;
import com.elvania.crm.data.model.Login;
import com.elvania.crm.data.model.ManageUser;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.data.model.Tenant;
import com.elvania.crm.data.model.UserDetail;
import com.elvania.crm.data.model.customer.CboValue;
import com.elvania.crm.data.model.customer.saas.Right;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.service.BaseDataUpdateService;
import com.elvania.crm.storage.DBHelper;
import com.elvania.crm.storage.MainApplication;
import com.elvania.crm.storage.dao.CboValueDaoImpl;
import com.elvania.crm.storage.dao.DepartmentDaoImpl;
import com.elvania.crm.storage.dao.EmployeeDaoImpl;
import com.elvania.crm.storage.dao.LoginDaoImpl;
import com.elvania.crm.storage.dao.ManageUserDaoImpl;
import com.elvania.crm.storage.dao.RightDaoImpl;
import com.elvania.crm.storage.dao.TenantDaoImpl;
import com.elvania.crm.storage.dao.UserDetailDaoImpl;
import com.elvania.saas.crm.R;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no instance state: every member is static and reaches shared state only through
 * MainApplication preferences and the DBHelper singleton.
 */
public class DataUtils {

    private static final Logger logger = LoggerFactory.getLogger(DataUtils.class);

    /**
     * 保存登录信息
     *
     * @param login
     */
    public static void saveLoginInfo(final Login login) {
        // DAO failures are logged and swallowed, so the caller gets no signal that the login was
        // not stored.
        try {
            LoginDaoImpl loginDao = (LoginDaoImpl) DBHelper.getInstance().getDao(Login.class);
            loginDao.saveOrUpdate(login);
        } catch (Exception e) {
            logger.error(Utils.getStackTrace(e));
        }
    }

    /**
     * 保存企业信息
     *
     * @param tenant
     */
    public static void saveTenantInfo(final Tenant tenant) {
        try {
            TenantDaoImpl tenantDao = (TenantDaoImpl) DBHelper.getInstance().getDao(Tenant.class);
            tenantDao.saveOrUpdate(tenant);
        } catch (Exception e) {
            logger.error(Utils.getStackTrace(e));
        }
    }

    /**
     * 获取登录信息
     *
     * @return
     */
    public static Login getLogin() {
        // The preferences copy wins, and the database is consulted only when it is absent. A row
        // found there is returned without being written back to preferences.
        Login login = MainApplication.getInstance().getPreferces().getLogin();
        if (login == null) {
            try {
                LoginDaoImpl loginDao = (LoginDaoImpl) DBHelper.getInstance().getDao(Login.class);
                // getLastUser supplies the stored login row; any DAO error leaves login null.
                login = loginDao.getLastUser();
            } catch (Exception e) {
                logger.error(Utils.getStackTrace(e));
            }
        }
        return login;
    }

    /**
     * 获取企业号
     *
     * @return
     */
    public static String getCode() {
        // Returns the login's code, or null when no login exists in either preferences or the
        // database.
        Login login = getLogin();
        Tenant tenant = getTenant();
        if (login != null) {
            return login.getCode();
        }
        return null;
    }

    /**
     * 获取租户信息
     *
     * @return
     */
    public static Tenant getTenant() {
        Tenant tenant = MainApplication.getInstance().getPreferces().getTenant();
        if (tenant == null) {
            try {
                TenantDaoImpl tenantDao = (TenantDaoImpl) DBHelper.getInstance().getDao(Tenant.class);
                // The fallback is keyed by getUserId, which itself reads the login, so with no
                // login the DAO receives a null user id.
                tenant = tenantDao.getCurrentTenant(getUserId());

            } catch (Exception e) {
                logger.error(Utils.getStackTrace(e));
            }
        }
        return tenant;
    }

    /**
     * 根据环境变量是否为uat
     *
     * @return
     */
    public static boolean isUat() {
        // False when the access URL is null or empty; otherwise true only on an exact character
        // match with the uat entry of Config.Web.
        return StringUtils.hasLength(Config.getAccessUrl()) && Config.Web.uat.getValue().contentEquals(Config.getAccessUrl());
    }

    /**
     * 获取文件服务器地址：优先取当前租户，否则按dbId查询
     *
     * @param dbId
     * @return
     */
    public static String getImageServer(Long... dbId) {
        // Starts as an empty string, so callers get "" rather than null when neither source yields
        // a server.
        String imageServer = "";
        try {
            Tenant tenant = getTenant();
            if (tenant != null) {
                imageServer = tenant.getImageServer();
            }

            // Only the first dbId is used, and only when the current tenant has no image server.
            // For example, getImageServer() with no tenant returns "", while getImageServer(7L)
            // then asks the DAO for the server stored under dbId 7.
            if (!StringUtils.hasLength(imageServer) && dbId != null && dbId.length > 0) {
                TenantDaoImpl tenantDao = (TenantDaoImpl) DBHelper.getInstance().getDao(Tenant.class);
                tenant = tenantDao.getImageServer(dbId[0]);
                if (tenant != null) {
                    imageServer = tenant.getImageServer();
                }
            }
        } catch (Exception e) {
            logger.error(Utils.getStackTrace(e));
        }

        return imageServer;
    }

    /**
     * 获取当前登录用户的 userId
     *
     * @return
     */
    public static Long getUserId() {
        // Null when no login is found; many other getters in this class derive from this value.
        Long userId = null;
        Login login = getLogin();
        if (login != null) {
            userId = login.getUserId();
        }
        return userId;
    }

    /**
     * 获取当前登录用户的 userId
     *
     * @return
     */
    public static String getUserIdString() {
        // This call resolves to String.valueOf(Object), so a missing user id yields the text
        // "null", not null.
        return String.valueOf(getUserId());
    }

    /**
     * 获取当前登录用户的 dbUserId
     *
     * @return
     */
    public static Long getDbUserId() {
        Long dbUserId = null;
        Login login = getLogin();
        if (login != null) {
            dbUserId = login.getDbUserId();
        }
        return dbUserId;
    }

    /**
     * 获取用户的企业号对应的员工的展示名 displayName
     *
     * @return
     */
    public static String getDisplayName() {
        // Fallback order is the tenant's display name, then the employee's display name, then the
        // employee's real name. The result is null when all are absent or there is no user id.
        String displayName = null;
        try {
            Tenant tenant = getTenant();
            if (tenant != null) {
                displayName = tenant.getDisplayName();
            }

            if (!StringUtils.hasLength(displayName)) {
                EmployeeDaoImpl employeeDao = (EmployeeDaoImpl) DBHelper.getInstance().getDao(Employee.class);
                if (employeeDao != null) {
                    Long userId = getUserId();
                    if (userId != null) {
                        Employee employee = employeeDao.getEmployee(userId);
                        if (employee != null) {
                            if (StringUtils.hasLength(employee.getDisplayName())) {
                                displayName = employee.getDisplayName();
                            } else {
                                displayName = employee.getRealName();
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            logger.error(Utils.getStackTrace(e));
        }

        return displayName;
    }

    /**
     * 获取当前登录用户基本信息
     *
     * @return
     */
    public static UserDetail getUserDetail() {
        // The database fallback is keyed by getUserId, so it returns null when no login exists or
        // the user's row is missing.
        UserDetail userDetail = MainApplication.getInstance().getPreferces().getUserDetail();
        if (userDetail == null) {
            try {
                UserDetailDaoImpl userDetaildao = (UserDetailDaoImpl) DBHelper.getInstance().getDao(UserDetail.class);
                userDetail = userDetaildao.getDataByUserId(getUserId());
            } catch (Exception e) {
                logger.error(Utils.getStackTrace(e));
            }
        }
        return userDetail;
    }

    /**
     * 获取用户在IM服务器的唯一ID
     *
     * @return
     */
    public static String getAccount() {
        String userId = null;
        try {
            // getUserDetail may return null; the resulting NullPointerException is caught and
            // logged, so the method returns null instead of throwing.
            userId = getUserDetail().getImAccountId();
        } catch (NullPointerException npe) {
            logger.error(Utils.getStackTrace(npe));
        }
        return userId;
    }

    /**
     * 返回IMToken
     *
     * @return
     */
    public static String getToken() {
        String token = null;
        try {
            // Uses the same null handling as getAccount: a missing user detail gives a null token.
            token = getUserDetail().getImToken();
        } catch (NullPointerException npe) {
            logger.error(Utils.getStackTrace(npe));
        }
        return token;
    }

    /**
     * 是否可调用相关接口
     *
     * @return
     */
    public static boolean callWithHbc() {
        // The result is true whenever getTenant finds a tenant, and false otherwise.
        boolean callable = false;
        Tenant tenant = getTenant();
        if (tenant != null) {
            long servicesType = tenant.getServicestype();
            callable = true;
        }
        return callable;
    }

    /**
     * 是否能用群发邮件
     */
    public static boolean isEDMUsable() {
        Tenant tenant = getTenant();
        if (null != tenant) {
            long servicesType = tenant.getServicestype();
            // Tests the bit with value 4 in the services type. For example, 6 gives 6 & 4 = 4, so
            // true; 3 gives 0, so false.
            if ((servicesType & 4) > 0) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * 返回充值状态
     */
    public static boolean isPreUser() {
        boolean isPreUser = false;
        Login login = getLogin();
        if (login != null) {
            // Only a charge value of exactly 1 counts; any other value, or no login, yields false.
            boolean isPreUserFromSp = login.getCharge() == 1;
            isPreUser = isPreUserFromSp;
        }
        return isPreUser;
    }

    /**
     * 获取当前Module模块下属的UserId
     */
    public static Long getModuleEmpId(Common.ModuleName name) {
        // A stored id of null or 0 means no subordinate was chosen for this module, so the current
        // user's own id is used.
        Long id = MainApplication.getInstance().getPreferces().getModelUserId(name);
        if (id == null || id == 0) {
            id = getUserId();
        }
        logger.info("下属的ID:" + id);
        return id;
    }

    /**
     * 获取当前Module模块下属的UserName
     */
    public static String getModuleEmpName(Common.ModuleName name) {
        String empName = MainApplication.getInstance().getPreferces().getModelUserName(name);
        // A null or empty stored name falls back to getDisplayName, which may itself return null.
        if (!StringUtils.hasLength(empName)) {
            empName = getDisplayName();
        }
        logger.info("下属的名称:" + empName);
        return empName;
    }

    /**
     * 获取租户id
     *
     * @return
     */
    public static Long getDbId() {
        Tenant tenant = getTenant();
        Long dbId = null;
        if (tenant != null) {
            // Null is returned when no tenant is found in preferences or the database.
            dbId = tenant.getDbid();
        }
        return dbId;
    }

    /**
     * 请求用户权限并保存
     *
     * @param userId
     */
    public static void requestUserRights(final Long userId) {
        Map<String, String> paramsMap = new HashMap<String, String>();
        // The id is sent as text, so a null id is sent as "null".
        paramsMap.put("userId", String.valueOf(userId));
        RequestResult<List<Right>> rightsRequestResult = HttpRequestProxy.getInstance().request(new TypeToken<Result<List<Right>>>() {
        }.getType(), R.string.action_crmRight_getRightByUserId, paramsMap, null, true);
        // Stored rights change only when the result data is non-null. A null list leaves the
        // previous rows in place, because deletion happens inside saveUserRight. An empty list
        // clears all of the user's rights.
        if (rightsRequestResult != null) {
            try {
                List<Right> rights = rightsRequestResult.getResultData();
                if (rights != null) {
                    DataUtils.saveUserRight(rights, userId);
                }
            } catch (Exception e) {
                logger.error(e.getStackTrace().toString());
            }
        }

    }

    /**
     * 保存用户权限
     *
     * @param rights
     * @param userId
     */
    private static void saveUserRight(List<Right> rights, final Long userId) {
        try {
            final RightDaoImpl rightDao = (RightDaoImpl) DBHelper.getInstance().getDao(Right.class);
            // The delete and the inserts run as one callBatchTasks unit, so the user's old rights
            // are removed before the new ones are added.
            rightDao.callBatchTasks(new Callable<Integer>() {

                @Override
                public Integer call() throws Exception {
                    rightDao.deleteAll(userId);
                    for (Right right : rights) {
                        right.setUserId(userId);
                        // -2 marks a right as the user's own. isPrivileged looks up this dept id
                        // for self checks, and also uses it as the gate for checks on other
                        // employees.
                        right.setDeptId(-2l);
                        rightDao.saveData(right);
                    }
                    return null;
                }
            });
        } catch (Exception e) {
            logger.error(Utils.getStackTrace(e));
        }
    }

    /**
     * 是否管理员
     *
     * @return
     */
    public static boolean isAdmin() {
        // Reads only the preferences tenant, with no database fallback, so it returns false
        // whenever preferences hold no tenant even if getTenant would find one.
        Tenant tenant = MainApplication.getInstance().getPreferces().getTenant();
        if (tenant != null) {
            return tenant.getIsadmin() == 1;
        }
        return false;
    }

    /**
     * 获取用户所在部门id
     *
     * @return
     */
    public static Long getUserDeptId() {
        Long userId = getUserId();
        Employee employee = userId != null ? getEmployee(userId) : null;
        // -1 is returned when either the user id or the employee row is missing.
        Long deptId = -1l;

        if (employee != null) {
            deptId = employee.getDeptId();
        }

        return deptId;
    }

    /**
     * 获取用户所在部门名称
     *
     * @return
     */
    public static String getUserDeptName() {
        Long userId = getUserId();
        Employee employee = userId != null ? getEmployee(userId) : null;
        // Null is returned when either the user id or the employee row is missing.
        String deptName = null;

        if (employee != null) {
            deptName = employee.getDeptName();
        }

        return deptName;
    }

    /**
     * 获取员工对象
     *
     * @param empId
     * @return
     */
    public static Employee getEmployee(long empId) {
        DBHelper helper = DBHelper.getInstance();
        Employee employee = null;
        try {
            // Returns null both on a DAO error and when no row exists for the id.
            EmployeeDaoImpl empDao = (EmployeeDaoImpl) helper.getDao(Employee.class);

            employee = empDao.getEmployee(Long.valueOf(empId));
        } catch (Exception e) {
            logger.error(Utils.getStackTrace(e));
        }
        return employee;
    }

    /**
     * 获取员工名称
     *
     * @param empId 员工id
     * @return
     */
    public static String getEmployeeName(long empId) {
        String empName = null;
        DBHelper helper = DBHelper.getInstance();
        try {
            EmployeeDaoImpl empDao = (EmployeeDaoImpl) helper.getDao(Employee.class);

            Employee employee = empDao.getEmployee(Long.valueOf(empId));
            // Prefers the real name and then the display name, which is the reverse of
            // getDisplayName's order.
            if (employee != null && employee.getRealName() != null) {
                empName = employee.getRealName();
            } else if (employee != null && employee.getDisplayName() != null) {
                empName = employee.getDisplayName();
            }

        } catch (Exception e) {
            logger.error(Utils.getStackTrace(e));
        }
        // When nothing usable is found, the id itself is returned as text (42 gives "42"), so the
        // result is never empty.
        if (TextUtils.isEmpty(empName)) {
            empName = String.valueOf(empId);
        }
        return empName;
    }

    /**
     * 获取用户id
     *
     * @param empName 员工名称
     * @return
     */
    public static long getEmployeeId(String empName) {
        // -1 signals that no employee has that name or that the DAO failed.
        long empId = -1;
        DBHelper helper = DBHelper.getInstance();
        try {
            EmployeeDaoImpl empDao = (EmployeeDaoImpl) helper.getDao(Employee.class);

            Employee employee = empDao.getEmployeeByName(empName);
            if (employee != null && employee.getId() != null) {
                empId = employee.getId();
            }
        } catch (Exception e) {
            logger.error(Utils.getStackTrace(e));
        }
        return empId;
    }

    /**
     * 获取内容中@到的员工id，以逗号分隔
     *
     * @param content
     * @return
     */
    public static String getAtUsers(String content) {
        StringBuilder builder = new StringBuilder();
        DBHelper helper = DBHelper.getInstance();
        try {
            EmployeeDaoImpl empDao = (EmployeeDaoImpl) helper.getDao(Employee.class);

            // Java's \w is ASCII-only by default, so a mention is @ followed by letters, digits or
            // underscores, ending at the next non-word character or the end of input. For example,
            // "hi @alice, @bob" finds alice and bob.
            Pattern pattern = Pattern.compile("@(\\w+?)(?=\\W|$)");
            if (!TextUtils.isEmpty(content)) {
                Matcher matcher = pattern.matcher(content);
                while (matcher.find()) {
                    // start()+1 skips the @, so this yields the same text as group 1.
                    String useName = content.substring(matcher.start() + 1, matcher.end());
                    if (!TextUtils.isEmpty(useName)) {
                        Employee employee = empDao.getEmployeeByName(useName);
                        // Names with no matching employee are skipped without notice, so the id
                        // list can be shorter than the number of mentions.
                        if (employee != null) {
                            builder.append(employee.getId()).append(",");
                        }
                    }
                }
                // Drops the trailing comma, so ids 3 and 8 give "3,8". With no resolved mention
                // the method returns null, not an empty string.
                if (builder.length() > 0) {
                    return builder.substring(0, builder.length() - 1);
                }
            }
        } catch (Exception e) {
            logger.error(Utils.getStackTrace(e));
        }
        return null;
    }

    /**
     * 获取内容的话题
     *
     * @param content
     * @return
     */
    public static String getTopics(String content) {
        StringBuilder builder = new StringBuilder();
        try {
            // A topic is text between two # signs that contains no #, | or . character. For
            // example, "#sales# and #q3#" yields "sales,q3", while "#v1.2#" yields no topic.
            Pattern pattern = Pattern.compile("#([^\\#|.]+)#");
            if (!TextUtils.isEmpty(content)) {
                Matcher matcher = pattern.matcher(content);
                while (matcher.find()) {
                    // Strips the surrounding # signs from the match.
                    String topic = content.substring(matcher.start() + 1, matcher.end() - 1);
                    if (!TextUtils.isEmpty(topic)) {
                        builder.append(topic).append(",");
                    }
                }
                if (builder.length() > 0) {
                    return builder.substring(0, builder.length() - 1);
                }
            }
        } catch (Exception e) {
            logger.error(Utils.getStackTrace(e));
        }
        // Null is also returned for empty input or when no topic is found.
        return null;
    }

    /**
     * Collects every #...# match with its # signs, lets revomeNull keep only the whitespace-only
     * ones, and has repaceString rewrite those to "##". For example, "a # # b #x#" becomes "a ## b
     * #x#". Null or empty input returns "".
     */
    public static String clearTopicBlankSpace(String s) {
        if (TextUtils.isEmpty(s)) {
            return "";
        } else {
            List<String> topics = new ArrayList<String>();
            // Matching runs over a StringBuilder copy that is never modified, so the match
            // positions stay valid during the loop.
            StringBuilder builder = new StringBuilder(s);
            Pattern pattern = Pattern.compile("#([^\\#|.]+)#");
            Matcher matcher = pattern.matcher(builder);
            while (matcher.find()) {
                int startIndex = matcher.start();
                int endIndex = matcher.end();
                CharSequence buffer = builder.subSequence(startIndex, endIndex);
                String topic = buffer.toString();
                topics.add(topic);
            }
            return revomeNull(topics, builder.toString());
        }
    }

    /**
     * Keeps in topics only those that become exactly "##" once whitespace is stripped, such as "#
     * #", and drops every other entry. An entry is removed without advancing i, because the next
     * item shifts into slot i.
     */
    public static String revomeNull(List<String> topics, String s) {
        // 只保留仅含空白的话题
        for (int i = 0; i < topics.size(); ) {
            // Whitespace is stripped before the comparison, so a topic such as "# \t#" compares
            // equal to "##" and is kept.
            if (topics.get(i).replaceAll("\\s*|\t|\r|\n", "").equals("##")) {
                i++;
                continue;
            }
            topics.remove(i);
        }

        return repaceString(topics, s);
    }

    public static String repaceString(List<String> array, String conetent) {
        // 将这些话题替换为"##"
        for (int j = 0; j < array.size(); j++) {
            String topic = array.get(j);
            // Each topic is used as a regular expression and every occurrence is replaced. Repeats
            // of the same blank topic are therefore all rewritten on that topic's first pass.
            conetent = conetent.replaceAll(topic, "##");
        }
        return conetent;
    }

    /**
     * 是否相关权限
     *
     * @param module
     * @param object
     * @param employeeId
     * @return
     */
    public static boolean isPrivileged(String module, String object, Long employeeId) {
        boolean isPrivieged = false;
        // -3 stays as the dept id when the other employee has no ManageUser link to the current
        // user, so only rights stored under -3 could match.
        Long deptId = -3l;
        try {
            logger.debug("isPrivileged: module -> " + module + "; object -> " + object + "; employeeId -> "
                    + employeeId);
            DBHelper helper = DBHelper.getInstance();
            RightDaoImpl rightDao;
            ManageUser user;
            ManageUserDaoImpl manageUserDao = (ManageUserDaoImpl) helper.getDao(ManageUser.class);

            Long userId = getUserId();
            // A null employee id or the user's own id means a self check, answered from the rights
            // saveUserRight stored under -2.
            if (employeeId == null || employeeId.equals(userId)) {
                deptId = -2l;
            } else {
                // Otherwise the dept id comes from the ManageUser row that links the current user
                // to that employee.
                user = manageUserDao.getUserById(userId, employeeId);
                if (user != null) {
                    deptId = user.getDeptId();
                }
            }
            rightDao = (RightDaoImpl) helper.getDao(Right.class);
            List<Right> rights = rightDao.getRightByModule(deptId, userId, module, object);

            if (deptId == -2l) {
                if (rights != null && rights.size() > 0) {
                    isPrivieged = true;
                }
            } else {
                // For another employee, both lookups must succeed: the user holds the right under
                // -2 and also under the linked dept id. A -2 right alone, with no row for the dept
                // id, gives false.
                List<Right> userRights = rightDao.getRightByModule(-2l, userId, module, object);
                if (userRights != null && userRights.size() > 0) {
                    if (rights != null && rights.size() > 0) {
                        isPrivieged = true;
                    }
                }
            }
        } catch (Exception e) {
            logger.error(Utils.getStackTrace(e));
        }
        logger.debug("isPrivileged: return " + isPrivieged);
        return isPrivieged;
    }

    /**
     * 保存部门员工信息
     *
     * @param departments
     * @param flush       true 删除所有
     */
    public static void saveOrganizations(final List<Department> departments, final boolean flush) {
        try {
            // Null or empty input returns before any deletion, so flush never clears the tables
            // for an empty list.
            if (departments == null || departments.isEmpty()) {
                return;
            }
            final EmployeeDaoImpl employeeDao = (EmployeeDaoImpl) DBHelper.getInstance().getDao(Employee.class);
            final DepartmentDaoImpl departmentDao = (DepartmentDaoImpl) DBHelper.getInstance().getDao(Department.class);
            // Flush deletes employees and departments before, and outside, the batch. A later
            // failure can therefore leave the tables only partly refilled.
            if (flush) {
                employeeDao.deleteAll();
                departmentDao.deleteAll();
            }
            departmentDao.callBatchTasks(new Callable<Integer>() {

                @Override
                public Integer call() {
                    // One exception inside the loop ends the loop and is logged. Departments after
                    // it are not saved, while earlier ones stay stored.
                    try {
                        for (final Department department : departments) {
                            departmentDao.saveOrUpdate(department);
                            final List<Employee> employees = department.getUserList();
                            if (employees != null && !employees.isEmpty()) {
                                // Each department's employees are saved in their own nested batch
                                // inside the department batch.
                                employeeDao.callBatchTasks(new Callable<Integer>() {

                                    @Override
                                    public Integer call() {
                                        for (Employee employee : employees) {
                                            // Each employee takes its department id and name from
                                            // the enclosing department, overwriting whatever the
                                            // incoming list held.
                                            employee.setDeptId(department.getId());
                                            employee.setDeptName(department.getDeptName());
                                            employeeDao.saveOrUpdate(employee);
                                        }
                                        return null;
                                    }
                                });

                            }
                        }
                    } catch (Exception e) {
                        logger.error(Utils.getStackTrace(e));
                    }
                    return null;
                }
            });
        } catch (Exception e) {
            logger.error(Utils.getStackTrace(e));
        }
    }

    /**
     * 获取cbo字段显示值
     *
     * @param cboId
     * @param value
     * @return
     */
    public static String getCboLabel(String cboId, Long value) {
        // A null value returns null without touching the database. Otherwise the value is looked
        // up by its decimal text, so 5 becomes "5".
        if (value != null) {
            DBHelper helper = DBHelper.getInstance();
            try {
                CboValueDaoImpl cboValueDao = (CboValueDaoImpl) helper.getDao(CboValue.class);
                CboValue cvalue = cboValueDao.getLabel(cboId, String.valueOf(value));
                if (cvalue != null) {
                    return cvalue.getLabel();
                }
            } catch (Exception e) {
                logger.error(Utils.getStackTrace(e));
            }
        }
        return null;
    }

    /**
     * 判断客户是否共享客户
     *
     * @param userId   负责人
     * @param createBy 创建人
     * @return
     */
    public static boolean isSharedCustomer(Long userId, Long createBy) {
        boolean isSharedCustomer = true;
        // Not shared only when the creator equals the owner; a null creator counts as shared.
        // userId must be non-null whenever createBy is set, or unboxing throws.
        if (createBy != null && createBy.longValue() == userId.longValue()) {
            isSharedCustomer = false;
        }
        return isSharedCustomer;
    }

    /**
     * 根据不同的动态类型，加载对应图标
     *
     * @param type
     * @return
     */
    public static int getCustomerDynamicTypeIcon(String type) {
        // Type "61" and any unrecognized or null type both give the generic icon.
        int src = R.mipmap.dynamic_type_other;
        if ("61".equalsIgnoreCase(type)) {
            src = R.mipmap.dynamic_type_other;
        } else if ("63".equalsIgnoreCase(type)) {
            src = R.mipmap.dynamic_type_product;
        } else if ("64".equalsIgnoreCase(type)) {
            src = R.mipmap.dynamic_type_trace;
        }
        return src;
    }

    // <-------------------------query start------------------------>
    /**
     * 根据数据长度和每页显示笔数计算查询页数
     *
     * @param list
     * @param count 每页笔数
     * @return
     */
    public static int getPageCount(List<?> list, int count) {
        int size = 0;
        if (list == null) {
            return 0;
        } else {
            size = list.size();
        }
        // Integer division truncates, so 25 items with count 10 give 2 pages. A count of 0 throws
        // ArithmeticException.
        int pageCount = (size) / count;
        return pageCount;
    }

    // <-------------------------query end------------------------>

    public static String displayUnreadCount(int count) {
        // Values above 99 collapse to "99+"; 99 and below, including negatives, print as they are.
        return count > 99 ? "99+" : String.valueOf(count);
    }

    /**
     * 人员集合转换为id字符串
     * @param empList
     * @return
     */
    public static String employeeListToString(List<Employee> empList){
        if (null == empList) {
            return "";
        }

        // A null list and an empty list both give "". For example, ids 3 and 7 give "3,7".
        String empString = "";
        StringBuilder sb = new StringBuilder();
        for (Employee employee : empList) {
            sb.append(employee.getId()).append(",");
        }
        empString = sb.toString();
        if (!TextUtils.isEmpty(empString)) {
            empString = empString.substring(0, empString.length()-1);
        }

        return empString;
    }

    /**
     * 检查组织结构是否有新增员工，如果数据库没有该员工，则启动基础数据更新服务
     *
     * @param empIds
     */
    public static void checkOrganizationHasUpdate(final Long... empIds) {
        try {
            // With null or no ids nothing is checked or started, despite this initial true.
            boolean needStart = true;
            if (empIds != null && empIds.length > 0) {
                EmployeeDaoImpl employeeDao = (EmployeeDaoImpl) DBHelper.getInstance().getDao(Employee.class);
                List<Employee> employees = employeeDao.getEmployee(Arrays.asList(empIds));
                // Fewer rows than requested ids means at least one employee is not stored locally.
                // For example, 3 ids with 2 rows found triggers the update.
                if (employees == null || empIds.length > employees.size()) {// 如果数据库找不到ID全部记录，则重新更新
                    needStart = true;
                } else {
                    needStart = false;
                }

                // isStarted keeps the service from being launched again while it is already marked
                // as started.
                if (needStart && !BaseDataUpdateService.isStarted()) {
                    final Context context = MainApplication.getInstance().getApplicationContext();
                    Intent serviceIntent = new Intent(context, BaseDataUpdateService.class);
                    context.startService(serviceIntent);
                }
            }
        } catch (Exception e) {
            logger.error(Utils.getStackTrace(e));
        }
    }

    /**
     * 获取应用版本号
     */
    public static int getVersionCode(){
        // Returns 0 when the application has no package info.
        int versionCode = 0;
        PackageInfo packageInfo = MainApplication.getInstance().getPackageInfo();

        if (packageInfo != null) {
            versionCode = packageInfo.versionCode;
        }

        return versionCode;
    }

    /**
     * 获取应用版本名称
     */
    public static String getVersionName() {
        // Returns "" when the application has no package info.
        String versionName = "";
        PackageInfo packageInfo = MainApplication.getInstance().getPackageInfo();

        if (packageInfo != null) {
            versionName = packageInfo.versionName;
        }

        return versionName;
    }

    /**
     * 获取当前用户的手机号码
     * @return
     */
    public static String getUserMobile() {
        String mobile = null;

        try {
            // Reads the database directly rather than getUserDetail's preferences copy. The work
            // phone is used when the mobile number is null or empty.
            UserDetailDaoImpl userDetaildao = (UserDetailDaoImpl) DBHelper.getInstance().getDao(UserDetail.class);
            if (userDetaildao != null) {
                UserDetail detail = userDetaildao.getDataByUserId(getUserId());
                if (detail != null) {
                    mobile = detail.getMobile();
                    if (!StringUtils.hasLength(mobile)) {
                        mobile = detail.getWorkTel();
                    }
                }
            }
        } catch (SQLException e) {
            // Only SQLException is caught and printed here, so runtime exceptions from the DAO
            // reach the caller.
            e.printStackTrace();
        }

        return mobile;
    }

    /**
     * 是否为体验账户
     * @return
     */
    public static boolean isExperienceType() {

        // Reads the preferences entry "loginType". Any value other than exactly "experience",
        // including a missing entry, gives false.
        String loginType = MainApplication.getInstance().getPreferces().get("loginType");
        return "experience".equals(loginType);
    }
}
