/*
 * Adds the app's standard headers to every outgoing Retrofit request: client info, device id, UI
 * language, an optional fixed Content-Type, an IM auth header, the login code and tenant dbid when
 * stored preferences hold them, and the app version code and name. Values are read on each call,
 * so a new login or tenant takes effect on the next request.
 */
package com.elvania.crm.retrofit.interceptor;

import android.text.TextUtils;

import com.elvania.crm.data.model.Login;
import com.elvania.crm.data.model.Tenant;
import com.elvania.crm.storage.MainApplication;
import com.elvania.crm.storage.PrefercesService;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.HttpUtil;
import com.elvania.crm.util.PhoneUtils;

import retrofit.RequestInterceptor;

/**
 * 请求的拦截器
 */
public class CommonRequestInterceptor implements RequestInterceptor {

	/**
	 * Becomes true the first time a code header is added and is never cleared by intercept. It
	 * therefore reports whether any request so far carried a code.
	 */
	private boolean containsCode;

	private String contentType;

	public boolean isContainsCode() {
		return containsCode;
	}

	public void setContainsCode(boolean containsCode) {
		this.containsCode = containsCode;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public CommonRequestInterceptor() {

	}

	/**
	 * Used for multipart uploads, where contentType includes the per-call boundary.
	 */
	public CommonRequestInterceptor(String contentType) {
		this.contentType = contentType;
	}

	@Override
	public void intercept(RequestFacade request) {
		request.addHeader("User-Agent", HttpUtil.getMobileInfo());
		request.addHeader("deviceID", PhoneUtils.getDeviceId());

		String locale = MainApplication.getInstance().getContext().getResources().getConfiguration().locale.getLanguage();
		request.addHeader("Content-Language", locale);
		// A null or empty contentType adds no header, as with the no-arg constructor.
		if (!TextUtils.isEmpty(contentType)) {
			request.addHeader("Content-Type", contentType);
		}
		/**
		 * 添加聊天和语音服务器端验证密码
		 */
		request.addHeader("IM_AUTH_TOKEN", "IM_AUTH_TOKEN_PLACEHOLDER");
		// Without preferences, or with no login code or tenant dbid, those headers are simply
		// omitted.
		PrefercesService preferces = MainApplication.getInstance().getPreferces();
		if (preferces != null) {
			Login login = preferces.getLogin();
			Tenant tenant = preferces.getTenant();
			if (login != null) {
				String code = login.getCode();
				if (code != null) {
					request.addHeader("code", code);
					setContainsCode(true);
				}
			}
			if (tenant != null) {
				Long dbid = tenant.getDbid();
				if (dbid != null) {
					request.addHeader("dbid", String.valueOf(dbid));
				}
			}
		}
		request.addHeader("version", String.valueOf(DataUtils.getVersionCode()));
		request.addHeader("Version_Name", String.valueOf(DataUtils.getVersionName()));
	}
}
