/*
 * Handles the base-data response that follows a login. On a success code with data, it writes the
 * returned activation state, charge and user id into the stored Login. It then replaces rights,
 * user detail, departments with their employees and manage users in local tables, fetches combo
 * values with a second request, starts SyncDataService and finally reports success. dealResult
 * does this work off the main thread. Every outcome reaches OnResultCheckListener through
 * notifyResult, which toasts any error text before calling error(). A cancelled callback returns
 * early and never calls the listener.
 */
package com.elvania.crm.retrofit.callback;

import android.content.Intent;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.elvania.crm.data.constant.Common;
import com.elvania.crm.data.model.BaseData;
import com.elvania.crm.data.model.Department;
import com.elvania.crm.data.model.Employee;
import com.elvania.crm.data.model.Login;
import com.elvania.crm.data.model.ManageUser;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.data.model.Tenant;
import com.elvania.crm.data.model.UserDetail;
import com.elvania.crm.data.model.customer.CboValue;
import com.elvania.crm.data.model.customer.saas.Right;
import com.elvania.crm.retrofit.AsyncRun;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.service.SyncDataService;
import com.elvania.crm.storage.DBHelper;
import com.elvania.crm.storage.MainApplication;
import com.elvania.crm.storage.PrefercesService;
import com.elvania.crm.storage.dao.CboValueDaoImpl;
import com.elvania.crm.storage.dao.DepartmentDaoImpl;
import com.elvania.crm.storage.dao.EmployeeDaoImpl;
import com.elvania.crm.storage.dao.ManageUserDaoImpl;
import com.elvania.crm.storage.dao.RightDaoImpl;
import com.elvania.crm.storage.dao.UserDetailDaoImpl;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.Utils;
import com.elvania.saas.crm.R;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class GetBaseDataCallback extends RequestCallback<BaseData> {
	private final Logger logger = LoggerFactory.getLogger(getClass());
	/**
	 * Set through setToCancle; once true, success and failure return before touching storage or
	 * the listener, so the listener gets neither success() nor error().
	 */
	private boolean toCancle;
	private final OnResultCheckListener listener;
	private static boolean debug = HttpRequestProxy.debug;
	/**
	 * Read once when the callback is built, so rights and user detail are stored under the user id
	 * current at that moment, not at response time.
	 */
	private final Long userId = DataUtils.getUserId();

	/**
	 * Passes null and true to RequestCallback; the listener may be null, in which case results are
	 * still stored but nobody is notified.
	 */
	public GetBaseDataCallback(OnResultCheckListener listener, boolean showToast) {
		super(null, true);
		this.listener = listener;
	}

	@Override
	public void setToCancle(boolean toCancle) {
		this.toCancle = toCancle;
	}

	@Override
	public void success(Result<BaseData> baseDataResult, Response response) {
		if (toCancle) {
			if (debug) {
				logger.info(getClass() + " need to cancle, return");
			}
			return;
		}

		try {
			// A null result is turned into an exception so that it lands in the catch below and
			// reports error() without a message toast.
			if (baseDataResult == null) {
				throw new NullPointerException("baseDataResult is null");
			}
			if (debug) {
				logger.debug("baseDataResult resultCode -> " + baseDataResult.getResultCode() + "; data -> "
						+ ((baseDataResult.getData() != null) ? baseDataResult.getData().toString() : "null")
						+ "; errorMessage -> "
						+ ((baseDataResult.getErrorMsg() != null) ? baseDataResult.getErrorMsg() : "null")
						+ "; response -> " + ((response != null) ? response.getReason() : "null"));
			}

			int resultCode = baseDataResult.getResultCode();
			// 判断是否成功
			Common.HttpStatusCode statusCode = Common.HttpStatusCode.valueOf(baseDataResult.getResultCode());
			if (Common.HttpStatusCode.SUCCESS_OK.equals(statusCode)) {
				final BaseData data = baseDataResult.getData();
				if (data != null) {
					// dealResult writes preferences and database tables and waits on the
					// combo-value request, so a response arriving on the main looper is moved to a
					// new thread; on any other thread it runs in place.
					if (Looper.myLooper() == Looper.getMainLooper()) {
						new Thread(new Runnable() {

							@Override
							public void run() {
								dealResult(data);
							}
						}, "Thread-get_base_data-result").start();
					} else {
						dealResult(data);
					}
				} else {
					// A success code with no data is still a failure; the message falls back to
					// the login_get_base_data_error text when the server sends none.
					String errorMsg = baseDataResult.getErrorMsg();
					if (!StringUtils.hasLength(errorMsg)) {
						errorMsg = MainApplication.getInstance().getString(R.string.login_get_base_data_error);
					}
					errorMsg = errorMsg.concat("(").concat(String.valueOf(resultCode)).concat(")");
					notifyResult(false,errorMsg);
				}
			} else {
				// The result code is appended to the message, e.g. a server message "busy" with
				// result code 500 becomes "busy(500)".
				String errorMsg = baseDataResult.getErrorMsg();
				if (!StringUtils.hasLength(errorMsg)) {
					errorMsg = MainApplication.getInstance().getString(R.string.login_get_base_data_error);
				}
				errorMsg = errorMsg.concat("(").concat(String.valueOf(resultCode)).concat(")");
				notifyResult(false,errorMsg);
			}

		} catch (Exception e) {
			// Any exception, including the null-result one above, reports failure without a
			// message.
			if (debug) {
				logger.error(Utils.getStackTrace(e).toString());
			}
			notifyResult(false);
		}
	}

	@Override
	public void failure(RetrofitError error) {
		if (debug) {
			logger.debug("retrofitError -> " + error.getMessage());
		}

		if (toCancle) {
			if (debug) {
				logger.info(getClass() + " need to cancle, return");
			}
			return;
		}

		// Status 408 gets the duplicated-request toast; every other failure, including one with no
		// response at all, gets the connection-unavailable toast. notifyResult is then called
		// without a message, so only one toast appears.
		Response response = error.getResponse();
		if (response != null && response.getStatus() == 408) {
			Utils.showToast(R.string.net_request_duplicated);
		} else {
			Utils.showToast(R.string.net_connection_unavailable);
		}

		notifyResult(false);
	}

	private void notifyResult(boolean isOk){
		notifyResult(isOk,null);
	}
	/**
	 * Off the main looper the listener call is wrapped in AsyncRun.run, on it the call is made
	 * directly. On failure a non-empty errorMsg is toasted before error(); a null or empty one
	 * adds no toast. Does nothing when listener is null.
	 */
	private void notifyResult(final boolean isOk,final String errorMsg) {
		if (listener != null) {
			if (Looper.getMainLooper() != Looper.myLooper()) {
				AsyncRun.run(new Runnable() {

					@Override
					public void run() {
						if (isOk) {
							listener.success();
						}else {
							if(StringUtils.hasLength(errorMsg)){
								Utils.showToast(errorMsg);
							}
							listener.error();
						}

					}
				});
			} else {
				if (isOk) {
					listener.success();
				}else {
					if(StringUtils.hasLength(errorMsg)){
						Utils.showToast(errorMsg);
					}
					listener.error();
				}

			}
		}
	}

	/**
	 * The order matters: saveUserDetail reads the Login stored just above, and success is reported
	 * only after every step, including loadCboValue and the service start, has returned.
	 */
	private void dealResult(final BaseData data) {
		try {
			Gson gson = new Gson();
			PrefercesService preferces = MainApplication.getInstance().getPreferces();
			Login login = preferces.getLogin();
			login.setIsActivated(data.getIsActivated()); //激活码状态
			//试用天数
			login.setCharge(data.getCharge());
			//保存当前登陆用户的id
			login.setDbUserId(data.getDbUserId());
			preferces.setLogin(login);
			// The Login is kept as an object, as JSON under LOGIN_INFO and through
			// DataUtils.saveLoginInfo, so all three copies carry the new values.
			preferces.put("LOGIN_INFO", gson.toJson(login));
			//标记获取basedata数据成功
			preferces.putBoolean("is_getbasedate_info", true);
			DataUtils.saveLoginInfo(login);
			// Exceptions thrown outside the helpers' own try blocks (DAO lookup in saveRights and
			// saveManageUsers, anything in saveUserDetail, the request in loadCboValue) reach the
			// catch below and report failure; saveOrganizations catches everything itself.
			saveRights(data.getRights());
			saveUserDetail(data.getUserDetail());
			saveOrganizations(data.getDepartments(), true);
			saveManageUsers(data.getManageUsers());

			// 加载业务语言数据
			loadCboValue();

			Intent syncIntent = new Intent(MainApplication.getInstance(),SyncDataService.class);
			syncIntent.setAction("com.elvania.crm.service.ACTION_NOTIFY_LOGIN_LOG");
			MainApplication.getInstance().startService(syncIntent);
			// Success is passed through AsyncRun.run rather than called on this worker thread;
			// notifyResult then applies its own looper check.
			AsyncRun.run(new Runnable() {
				
				@Override
				public void run() {
					notifyResult(true);
				}
			});	
		} catch (Exception e) {
			if (debug) {
				logger.debug(Utils.getStackTrace(e));
			}
			AsyncRun.run(new Runnable() {
				
				@Override
				public void run() {
					notifyResult(false);
				}
			});			
		}
	}

	/**
	 * Replaces the department and employee tables. A null or empty list returns before the flush,
	 * so existing rows are kept.
	 */
	private void saveOrganizations(final List<Department> departments, final boolean flush) {
		try {

			if (departments == null || departments.isEmpty()) {
				return;
			}
			final EmployeeDaoImpl employeeDao = (EmployeeDaoImpl) DBHelper.getInstance().getDao(Employee.class);
			final DepartmentDaoImpl departmentDao = (DepartmentDaoImpl) DBHelper.getInstance().getDao(
					Department.class);
			if (flush) {
				// Employees are cleared along with departments because every employee row below is
				// written under a department.
				employeeDao.deleteAll();
				departmentDao.deleteAll();
			}
			// Each department is saved before its employees, and each employee is stamped with
			// that department's id and name; e.g. a department with id 5 and two users writes two
			// employee rows with deptId 5. An exception stops the loop and is logged inside the
			// batch, so the batch call itself returns normally.
			departmentDao.callBatchTasks(new Callable<Integer>() {

				@Override
				public Integer call() {
					try {
						for (final Department department : departments) {
							departmentDao.saveOrUpdate(department);
							final List<Employee> employees = department.getUserList();
							if (employees == null || employees.isEmpty()) {
								continue;
							}
							employeeDao.callBatchTasks(new Callable<Integer>() {

								@Override
								public Integer call() {
									for (Employee employee : employees) {
										employee.setDeptId(department.getId());
										employee.setDeptName(department.getDeptName());
										employeeDao.saveOrUpdate(employee);
									}
									return null;
								}
							});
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
	 * Replaces this user's rights inside one batch: rows for userId are deleted, then each right
	 * is stored with userId and deptId -2L. Errors inside the batch, including a null list, are
	 * logged and not rethrown.
	 */
	private void saveRights(final List<Right> rights) throws SQLException {
		final RightDaoImpl rightDao = (RightDaoImpl) DBHelper.getInstance().getDao(Right.class);
		try {
			// 批量提交
			rightDao.callBatchTasks(new Callable<Integer>() {

				@Override
				public Integer call() throws Exception {
					rightDao.deleteAll(userId);
					for (Right right : rights) {
						right.setUserId(userId);
						right.setDeptId(-2L);
						rightDao.saveData(right);
					}
					return null;
				}
			});
		} catch (Exception ex) {
			logger.error(Utils.getStackTrace(ex));
		}

	}

	/**
	 * Stores the user detail in preferences, as an object and as JSON under SERVICE_USER_DETAIL,
	 * and replaces the table row for userId by deleting then saving.
	 */
	private void saveUserDetail(final UserDetail userDetail) throws SQLException {
		Gson gson = new Gson();
		PrefercesService preferces = MainApplication.getInstance().getPreferces();
		preferces.setUserDetail(userDetail);
		preferces.put("SERVICE_USER_DETAIL", gson.toJson(userDetail));
		final UserDetailDaoImpl userDetailDao = (UserDetailDaoImpl) DBHelper.getInstance()
				.getDao(UserDetail.class);
		userDetailDao.deleteByUserId(userId);
		userDetailDao.saveData(userDetail);

		// 通过用户信息来保存显示用的用户名
		String displayName = userDetail.getDisplayName();
		Login login = preferces.getLogin();
		if (StringUtils.hasLength(displayName)) {
			login.setDisplayName(displayName);
			preferces.setLogin(login);
			preferces.put("LOGIN_INFO", gson.toJson(login));
			DataUtils.saveLoginInfo(login);
		}

		Tenant tenant = preferces.getTenant();
		if (StringUtils.hasLength(displayName)) {
			tenant.setDisplayName(displayName);
			preferces.setTenant(tenant);
			preferces.put("SERVICE_TENANT", gson.toJson(tenant));
			DataUtils.saveTenantInfo(tenant);
		}

	}

	/**
	 * A failing DAO lookup escapes to dealResult; anything thrown inside the batch is only logged.
	 */
	private void saveManageUsers(final List<ManageUser> manageUsers) throws SQLException {
		final ManageUserDaoImpl manageUserDao = (ManageUserDaoImpl) DBHelper.getInstance().getDao(
				ManageUser.class);
		try {
			// 批量操作
			manageUserDao.callBatchTasks(new Callable<Integer>() {

				@Override
				public Integer call() throws Exception {
					// 仅仅插入，不进行删操作
					for (ManageUser user : manageUsers) {
						manageUserDao.saveData(user);
					}
					return null;
				}
			});
		} catch (Exception ex) {
			logger.error(Utils.getStackTrace(ex));
		}
	}

	/**
	 * The request returns its result directly, so this worker thread waits for it before the
	 * values are stored.
	 */
	private void loadCboValue() throws SQLException {
		Map<String, String> paramsMap = new HashMap<String, String>();
		// All types are asked for in one request, with CboValue.Type.intValuesToString() as the id
		// parameter.
		paramsMap.put("id", CboValue.Type.intValuesToString());

		RequestResult<List<CboValue>> cboValuesRequestResult = HttpRequestProxy.getInstance().request(
				new TypeToken<Result<List<CboValue>>>() {
				}.getType(), R.string.action_common_loadCboValue, paramsMap, null, true);
		// A null result or an empty list returns before deleteAll, so the stored values are kept;
		// only a non-empty list replaces them.
		if (cboValuesRequestResult == null) {
			return;
		}
		try {
			final List<CboValue> cboValues = cboValuesRequestResult.getResultData();
			if (cboValues == null || cboValues.isEmpty()) {
				return;
			}

			final CboValueDaoImpl cboValueDao = (CboValueDaoImpl) DBHelper.getInstance().getDao(CboValue.class);
			// The delete runs before and outside the insert batch.
			cboValueDao.deleteAll();
			cboValueDao.callBatchTasks(new Callable<Integer>() {
				@Override
				public Integer call() throws Exception {
					for (CboValue cboValue : cboValues) {
						cboValueDao.saveData(cboValue);
					}
					return null;
				}
			});
		} catch (Exception e) {
			// Errors in this part are logged only when debug is set and never reach dealResult, so
			// success is still reported.
			if (debug) {
				logger.error(Utils.getStackTrace(e));
			}
		}
	}

	/**
	 * Receives the outcome of the base-data step: success() after everything is stored, error()
	 * for any failure or bad response. This class calls only these two methods.
	 */
	public interface OnResultCheckListener extends SubRequestCallback<BaseData>{

		/**
		 * 成功
		 */
		void success();

		/**
		 * 失败
		 */
		void error();

	}

}
