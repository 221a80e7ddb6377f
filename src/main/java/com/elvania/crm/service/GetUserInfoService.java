/*
 * Fetches the logged-in user's details from the server and, when they carry a photo URL,
 * broadcasts that URL locally under the UPLOAD_CONTACTS_ICON action. onCreate looks up the
 * UserDetail DAO from the shared DBHelper. onHandleIntent starts a request only when the network
 * is available, and the request's success callback calls sendBroad. The current request is kept in
 * a field so that a new fetch, a failure while building it, or onDestroy can cancel it.
 */
package com.elvania.crm.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.reflect.TypeToken;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.data.model.UserDetail;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.storage.DBHelper;
import com.elvania.crm.storage.MainApplication;
import com.elvania.crm.storage.dao.UserDetailDaoImpl;
import com.elvania.crm.util.PhoneUtils;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.Utils;
import com.elvania.saas.crm.R;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit.RetrofitError;

public class GetUserInfoService extends IntentService {

	private Long userId;

	private RequestResult<UserDetail> userDetailRequestResult;
	private UserDetailDaoImpl userDetailDao;
	
	public UserDetailDaoImpl getUserDetailDao() {
		return userDetailDao;
	}

	private Logger logger = LoggerFactory.getLogger(GetUserInfoService.class);

	public GetUserInfoService() {
		super("GetUserInfoService");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		DBHelper helper = DBHelper.getInstance();
		try {
			// If the DAO lookup throws, the error is only logged and userDetailDao stays null,
			// which getUserDetailDao then returns.
			userDetailDao = (UserDetailDaoImpl) helper.getDao(UserDetail.class);
		} catch (SQLException e) {
			logger.error(Utils.getStackTrace(e));
		}
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// Without a network the intent is dropped: nothing is requested or broadcast.
		if(PhoneUtils.isNetAvailable()){
			doGetUserInfo();
		}

	}

	private void doGetUserInfo() {
		try {
			final MainApplication application = MainApplication.getInstance();
			// The user id is read from the stored login on each call, not from the intent.
			userId = application.getPreferces().getLogin().getUserId();

			if (userDetailRequestResult != null) {
				userDetailRequestResult.cancle();

			}

			Map<String, String> paramsMap = new HashMap<String, String>();
			// String.valueOf on a null Long yields the text "null", so a missing id is still sent
			// as a parameter rather than failing here.
			paramsMap.put("userId", String.valueOf(userId));
			userDetailRequestResult = HttpRequestProxy.getInstance().request(
					new TypeToken<Result<UserDetail>>() {
					}.getType(), R.string.act_get_user_info, paramsMap,
					new SubRequestCallback<UserDetail>() {

						public void success(UserDetail resultdata) {
							// Only a non-null result whose photo URL passes StringUtils.hasLength
							// leads to a broadcast; an exception while building or sending it is
							// logged and goes no further.
							if (null != resultdata) {
								try {
									String photoUrl = resultdata.getPhotoUrl();

									if (StringUtils.hasLength(photoUrl)) {
										sendBroad(photoUrl);
									}
								} catch (Exception e) {
									logger.error("exception="+ Utils
											.getStackTrace(e));
								}
							}

						}

						// Error responses and server failures are ignored, so listeners get
						// neither a broadcast nor any error notice.
						public void responseError(int status, String info) {

						}

						public void serverFailure(RetrofitError retrofitError) {

						}
					}, Boolean.TRUE);
		} catch (Exception e) {
			logger.error(Utils.getStackTrace(e));
			// Cancels a request that was already started if a later step threw.
			if (userDetailRequestResult != null) {
				userDetailRequestResult.cancle();
			}
		}
	}

	@Override
	public void onDestroy() {
		// Cancels the request if it is still pending when the service is destroyed.
		if (userDetailRequestResult != null) {
			userDetailRequestResult.cancle();
		}
		super.onDestroy();
	}
	
	private void sendBroad(String photoUrl) {
        Intent i = new Intent("com.elvania.crm.UPLOAD_CONTACTS_ICON");
        i.putExtra("photoUrl", photoUrl);
        Context mContext = MainApplication.getInstance().getContext();
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(i);
    }
}
