/*
 * Processes the login response. On a success code it saves the returned Login, with the password
 * given to the constructor, into preferences, then sends the listener to the main page, the tenant
 * chooser or registration depending on the returned service list. When experienceType is "100",
 * local login data is cleared and the main pager activity finished before that processing. Work
 * that writes storage runs off the main thread. Every outcome goes through notifyFilter, which
 * routes the call through AsyncRun.run when not on the main looper and dispatches on the result
 * type in notifyResult.
 */
package com.elvania.crm.retrofit.callback;

import android.os.Looper;

import com.google.gson.Gson;
import com.elvania.crm.activity.MainPagerIndicatorActivity;
import com.elvania.crm.activity.calendar.DateUtil;
import com.elvania.crm.data.constant.Common;
import com.elvania.crm.data.model.Login;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.data.model.Tenant;
import com.elvania.crm.retrofit.AsyncRun;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.storage.MainApplication;
import com.elvania.crm.storage.PrefercesService;
import com.elvania.crm.util.CleanLoginDataUtil;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.Utils;
import com.elvania.saas.crm.R;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit.RetrofitError;
import retrofit.client.Response;

public class LoginCallback extends RequestCallback<Login> {
	private final Logger logger = LoggerFactory.getLogger(getClass());
	/**
	 * Once true, success and failure return without calling the listener.
	 */
	private boolean toCancle;
	private final OnResultCheckListener listener;
	private static boolean debug = HttpRequestProxy.debug;
	private String userName;
	private String password;

	public LoginCallback(String userName, String password, OnResultCheckListener listener) {
		super(null, true);
		this.listener = listener;
		this.userName = userName;
		this.password = password;
	}

	@Override
	public void setToCancle(boolean toCancle) {
		this.toCancle = toCancle;
	}

	/**
	 * Compared with the string "100" in success; null or any other value skips the local data
	 * clearing.
	 */
	private String experienceType;

	public void setExperienceType(String experienceType) {
		this.experienceType = experienceType;
	}

	@Override
	public void success(Result<Login> loginResult, Response response) {
		if (toCancle) {
			if (debug) {
				logger.info(getClass() + " need to cancle, return");
			}
			return;
		}
		try {
			if (loginResult == null) {
				throw new NullPointerException("loginResult is null");
			}
			if (debug) {
				logger.debug("loginResult resultCode -> " + loginResult.getResultCode() + "; data -> "
						+ ((loginResult.getData() != null) ? loginResult.getData().toString() : "null")
						+ "; errorMessage -> "
						+ ((loginResult.getErrorMsg() != null) ? loginResult.getErrorMsg() : "null")
						+ "; response -> " + ((response != null) ? response.getReason() : "null"));
			}
			int resultCode = loginResult.getResultCode();
			// 判断是否成功
			Common.HttpStatusCode statusCode = Common.HttpStatusCode.valueOf(resultCode);
			if (Common.HttpStatusCode.SUCCESS_OK.equals(statusCode)) {

				final Login login = loginResult.getData();
				// 获取登陆数据成功, 点击体验进来，需要做本地数据清除
				if (String.valueOf(100).equals(experienceType) || String.valueOf(100).equals(experienceType)) {
					CleanLoginDataUtil.cleanLoginData(MainApplication.getInstance().getContext(),
							new CleanLoginDataUtil.CleanCallBack() {

								@Override
								public void cleanBack() {
									MainPagerIndicatorActivity mpiActivity = MainPagerIndicatorActivity
											.getInstance();
									if (mpiActivity != null) {
										mpiActivity.finish();
									}
									dealLoginSuccessResult(login);
								}
							});
				} else {
					dealLoginSuccessResult(login);
				}
			} else {
				// Falls back to the status_code_login_error text and appends the code, e.g. "msg"
				// with code 3 gives "msg(3)". The listener gets error() through notifyFilter and
				// also responseError with the code and message, the latter called directly on the
				// current thread.
				String errorMsg = loginResult.getErrorMsg();
				if (!StringUtils.hasLength(errorMsg)) {
					errorMsg = MainApplication.getInstance().getString(R.string.status_code_login_error);
				}
				errorMsg = errorMsg.concat("(").concat(String.valueOf(resultCode)).concat(")");
				notifyFilter(OnResultCheckListener.RESULT_TYPE_ERROR, errorMsg);
				if (listener != null) {
					listener.responseError(resultCode, errorMsg);
				}
			}
		} catch (Exception e) {
			// Any exception, such as the one for a null result, ends in a plain error with no
			// message.
			if (debug) {
				logger.error(Utils.getStackTrace(e).toString());
			}
			notifyFilter(OnResultCheckListener.RESULT_TYPE_ERROR);
		}
	}

	private void notifyFilter(int resultType) {
		notifyFilter(resultType, null, null);
	}

	private void notifyFilter(int resultType, Login login) {
		notifyFilter(resultType, login, null);
	}

	private void notifyFilter(final int resultType, String errorMessage) {
		notifyFilter(resultType, null, errorMessage);
	}

	/**
	 * All listener notification funnels here: on the main looper notifyResult runs at once,
	 * elsewhere it is wrapped in AsyncRun.run. Nothing happens without a listener.
	 */
	private void notifyFilter(final int resultType, final Login login, final String errorMessage) {
		if (listener != null) {
			if (Looper.getMainLooper() != Looper.myLooper()) {
				AsyncRun.run(new Runnable() {

					@Override
					public void run() {
						notifyResult(resultType, login, errorMessage);
					}
				});
			} else {
				notifyResult(resultType, login, errorMessage);
			}
		}
	}

	/**
	 * Maps the result type to a listener call; RESULT_TYPE_ERROR and any unknown value both end in
	 * error(), which takes no message text.
	 */
	private void notifyResult(int resultType, Login login, String errorMessage) {
		if (listener != null) {
			switch (resultType) {
			case OnResultCheckListener.RESULT_TYPE_FORWARD_MAIN:
				listener.forwardMain();
				break;
			case OnResultCheckListener.RESULT_TYPE_FORWARD_REGISTER:
				listener.forwardRegister();
				break;
			case OnResultCheckListener.RESULT_TYPE_FORWARD_TENANT:
				listener.forwardChooseTenant(login);
				break;
			case OnResultCheckListener.RESULT_TYPE_ERROR:
			default:
				if (StringUtils.hasLength(errorMessage)) {
				}
				listener.error();
				break;
			}
		}
	}

	/**
	 * Runs off the main thread. The Login is stored with the password before the service list is
	 * examined, so preferences hold it whichever route follows.
	 */
	private void dealResult(Login login) {
		login.setPassword(password);
		Gson gson = new Gson();
		PrefercesService preferces = MainApplication.getInstance().getPreferces();
		preferces.setLogin(login);
		preferces.put("LOGIN_INFO", gson.toJson(login));

		List<Tenant> services = login.getServices();
		if (services != null) {
			// Exactly one tenant is selected automatically; zero or several go to the tenant
			// chooser with the login, e.g. an empty list has size 0 and takes the else branch. A
			// null list goes to registration and does not set the logged-today flag.
			if (services.size() == 1) {
				Tenant tenant = services.get(0);
				preferces.setTenant(tenant);
				preferces.put("SERVICE_TENANT", gson.toJson(tenant));
				// 存储DisplayName到数据库中
				String displayName = tenant.getDisplayName();
				// A non-empty tenant display name overrides the login's, and the Login is written
				// again before saveLoginInfo.
				if (StringUtils.hasLength(displayName)) {
					login.setDisplayName(displayName);
					preferces.setLogin(login);
					preferces.put("LOGIN_INFO", gson.toJson(login));
				}
				DataUtils.saveLoginInfo(login);
				DataUtils.saveTenantInfo(tenant);
				notifyFilter(OnResultCheckListener.RESULT_TYPE_FORWARD_MAIN);
			} else {
				notifyFilter(OnResultCheckListener.RESULT_TYPE_FORWARD_TENANT, login);
			}
			// 当日登陆过系统
			preferces.putBoolean("logined-today_" + DateUtil.getCurrenteDayStartTime(), true);
		} else {
			notifyFilter(OnResultCheckListener.RESULT_TYPE_FORWARD_REGISTER);
		}
	}

	@Override
	public void failure(RetrofitError retrofitError) {
		if (debug) {
			logger.debug("retrofitError -> " + retrofitError.getMessage());
		}

		if (toCancle) {
			if (debug) {
				logger.info(getClass() + " need to cancle, return");
			}
			return;
		}

		// Status 408 shows the duplicated-request toast, any other failure the login error toast;
		// then the listener gets error().
		Response response = retrofitError.getResponse();
		if (response != null && response.getStatus() == 408) {
			Utils.showToast(R.string.net_request_duplicated);
		} else {
			Utils.showToast(R.string.status_code_login_error);
		}

		notifyFilter(OnResultCheckListener.RESULT_TYPE_ERROR);
	}

	/**
	 * A null login reports error(). Otherwise dealResult is moved to a new thread when called on
	 * the main looper, since it writes preferences and data through DataUtils.
	 */
	private void dealLoginSuccessResult(final Login login) {
		if (login != null) {
			if (Looper.myLooper() == Looper.getMainLooper()) {
				new Thread(new Runnable() {

					@Override
					public void run() {
						dealResult(login);
					}
				}, "Thread-login-result").start();
			} else {
				dealResult(login);
			}
		} else {
			notifyFilter(OnResultCheckListener.RESULT_TYPE_ERROR, login);
		}
	}

	/**
	 * Listener for the login outcome. The constants are the result types passed through
	 * notifyFilter; only 1 to 3 select a forward, and every other value is treated as an error.
	 */
	public interface OnResultCheckListener extends SubRequestCallback<Login>{
		public static final int RESULT_TYPE_ERROR = 0;
		// 主页
		public static final int RESULT_TYPE_FORWARD_MAIN = 1;
		// 注册页面
		public static final int RESULT_TYPE_FORWARD_REGISTER = 2;
		// 选择租户
		public static final int RESULT_TYPE_FORWARD_TENANT = 3;

		/**
		 * 错误
		 */
		void error();

		/**
		 * 转向主页
		 */
		void forwardMain();

		/**
		 * 转向注册页面
		 */
		void forwardRegister();

		/**
		 * 转向选择租户页面
		 * 
		 * @param login
		 *            登录信息
		 */
		void forwardChooseTenant(Login login);

	}
}
