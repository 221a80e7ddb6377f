/*
 * Sends customer operations to the server (transfer, pool listing, open, claim, delete) and
 * reports each outcome to the caller's Handler as a Message. Each operation keeps its pending
 * request in its own static field. Calling the operation again cancels the previous request, and
 * the matching cancel method drops it, so these methods hold at most one request of each kind.
 * Customer ids are joined into one comma-separated parameter by customerListToString. Success and
 * failure use paired negative what codes, and failures carry no details.
 */
package com.elvania.crm.util.customer;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.google.gson.reflect.TypeToken;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.data.model.customer.HighSeaCustomerResult;
import com.elvania.crm.data.model.customer.saas.HighSea;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.util.RequestTaskUtil;
import com.elvania.crm.util.Utils;
import com.elvania.saas.crm.R;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.RetrofitError;

public class CustomerRequestUtil {

	/**
	 * Pending transfer request. Each new transferCustomer call replaces and cancels it, as does
	 * cancelTransferCustomer.
	 */
	private static RequestResult<Object> custTransRequestResult;
	/**
	 * Each operation has its own success/failure pair of codes, so one Handler can receive several
	 * operations and tell them apart.
	 */
	public static final int REQUEST_TRANS_CUST_SUCCESS = -1102;
	public static final int REQUEST_TRANS_CUST_FAILED = -1103;

	private static RequestTaskUtil<Result> custAllocateRequest;
	public static final int REQUEST_ALLOCATE_CUST_SUCCESS = -1104;
	public static final int REQUEST_ALLOCATE_CUST_FAILED = -1105;

	private static RequestResult<List<HighSea>> highSeasRequestResult;
	public static final int REQUEST_HIGHSEAS_SUCCESS = -1106;
	public static final int REQUEST_HIGHSEAS_FAILED = -1107;

	private static RequestResult<Object> custOpenRequestResult;
	public static final int REQUEST_OPEN_CUST_SUCCESS = -1108;
	public static final int REQUEST_OPEN_CUST_FAILED = -1109;

	private static RequestResult<HighSeaCustomerResult> custClaimRequestResult;
	public static final int REQUEST_CLAIM_CUST_SUCCESS = -1110;
	public static final int REQUEST_CLAIM_CUST_FAILED = -1111;

	private static RequestResult<Object> deleteCustomerRequestResult;
	public static final int REQUEST_DELETE_CUST_SUCCESS = -1112;
	public static final int REQUEST_DELETE_CUST_FAILED = -1113;

	/**
	 * Bundle key under which the success messages for transfer, open and delete carry the caller's
	 * id list.
	 */
	public static final String KEY_CUSTOMERS = "customers";

	/**
	 * Joins the ids with commas and strips the last one: ["a","b"] builds "a,b," and returns
	 * "a,b". A null or empty list returns "", and the isEmpty check keeps substring from running
	 * with end index -1.
	 */
	public static String customerListToString(List<String> custList) {
		String custString = "";
		if (custList == null) {
			return custString;
		}
		StringBuilder customers = new StringBuilder();
		for (String cust : custList) {
			customers.append(cust).append(",");
		}
		custString = customers.toString();
		if (!TextUtils.isEmpty(custString)) {
			custString = custString.substring(0, custString.length() - 1);
		}
		return custString;
	}

	/**
	 * Reassigns the listed customers to toUserId. On success it shows a toast, singular for one
	 * customer and with the count otherwise. It then sends REQUEST_TRANS_CUST_SUCCESS with the ids
	 * and toUserId in the Bundle.
	 */
	public static void transferCustomer(final Context context, final Handler handler,
			final List<String> customers, final String toUserId, String CONSTANT_OWNERID,
			boolean isFromMarket, Long activityId) {
		// A transfer still pending is cancelled before the new request replaces it in the field.
		if (custTransRequestResult != null) {
			custTransRequestResult.cancle();
			custTransRequestResult = null;
		}
		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("customerId", customerListToString(customers));
		paramsMap.put("ownerId", toUserId);
		paramsMap.put("CONSTANT_OWNERID", CONSTANT_OWNERID);
		int action = R.string.action_updateCustomerOwner;
		// The market action is used only when both conditions hold. isFromMarket with activityId 7
		// sends action_market_contract_trans plus activityId "7"; activityId 0 keeps the plain
		// owner update.
		if (isFromMarket && activityId > 0) {
			action = R.string.action_market_contract_trans;
			paramsMap.put("activityId", String.valueOf(activityId));
		}
		custTransRequestResult =
				HttpRequestProxy.getInstance().request(Result.class, action, paramsMap,
						new SubRequestCallback<Object>() {

							@Override
							public void success(Object customer) {
								if (null != handler) {
									if (customers.size() == 1) {
										Utils.showToast(R.string.customer_transfer_success);
									} else {
										Utils.showToast(String.format(context.getResources()
												.getString(R.string.transfer_multi_success), customers.size()));
									}
									Message msg = handler.obtainMessage(REQUEST_TRANS_CUST_SUCCESS);
									Bundle data = new Bundle();
									// The cast requires the caller's list to be Serializable, as
									// ArrayList is; a list of another type throws
									// ClassCastException here.
									data.putSerializable(KEY_CUSTOMERS, (Serializable) customers);
									data.putString("toUserId", toUserId);
									msg.setData(data);
									msg.sendToTarget();
								}
							}

							// Server-reported errors and transport failures send the same empty
							// failure message, so resultCode and errorMessage are not passed on.
							@Override
							public void responseError(int resultCode, String errorMessage) {
								if (null != handler) {
									handler.sendEmptyMessage(REQUEST_TRANS_CUST_FAILED);
								}
							}

							@Override
							public void serverFailure(RetrofitError error) {
								if (null != handler) {
									handler.sendEmptyMessage(REQUEST_TRANS_CUST_FAILED);
								}

							}
						}, true);
	}

	/**
	 * Cancels a pending transfer, if any, and clears the field so the next call starts fresh.
	 */
	public static void cancelTransferCustomer() {
		if (custTransRequestResult != null) {
			custTransRequestResult.cancle();
			custTransRequestResult = null;
		}
	}

	/**
	 * Fetches the pool list and hands the parsed List<HighSea> to the handler as Message.obj.
	 */
	public static void listAllHighSeas(final Context context, final Handler handler,
			String CONSTANT_OWNERID) {
		if (highSeasRequestResult != null) {
			highSeasRequestResult.cancle();
			highSeasRequestResult = null;
		}
		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("CONSTANT_OWNERID", CONSTANT_OWNERID);
		// A TypeToken is used because Result<List<HighSea>> is generic, and a plain class literal
		// cannot carry the element type for Gson.
		highSeasRequestResult =
				HttpRequestProxy.getInstance().request(
						new TypeToken<Result<List<HighSea>>>() {}.getType(),
						R.string.action_highSeas_listPool, paramsMap,
						new SubRequestCallback<List<HighSea>>() {

							@Override
							public void success(List<HighSea> result) {
								if (null != handler) {
									// The result is passed as is, so the handler reads it from
									// Message.obj and does its own checks.
									Message msg = handler.obtainMessage(REQUEST_HIGHSEAS_SUCCESS, result);
									msg.sendToTarget();
								}
							}

							@Override
							public void responseError(int resultCode, String errorMessage) {
								if (null != handler) {
									handler.sendEmptyMessage(REQUEST_HIGHSEAS_FAILED);
								}
							}

							@Override
							public void serverFailure(RetrofitError error) {
								if (null != handler) {
									handler.sendEmptyMessage(REQUEST_HIGHSEAS_FAILED);
								}
							}
						}, true);
	}

	public static void cancelListAllHighSeas() {
		if (highSeasRequestResult != null) {
			highSeasRequestResult.cancle();
			highSeasRequestResult = null;
		}
	}

	/**
	 * Sends the joined ids under "id" with action_highSeas_moveCustFromCommon. poolId is not sent
	 * to the server and is only returned in the success Bundle together with the ids.
	 */
	public static void openCustomer(final Context context, final Handler handler,
			final List<String> customers, final String poolId, String CONSTANT_OWNERID) {
		if (custOpenRequestResult != null) {
			custOpenRequestResult.cancle();
			custOpenRequestResult = null;
		}
		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("id", customerListToString(customers));
		paramsMap.put("CONSTANT_OWNERID", CONSTANT_OWNERID);
		custOpenRequestResult =
				HttpRequestProxy.getInstance().request(Result.class,
						R.string.action_highSeas_moveCustFromCommon, paramsMap,
						new SubRequestCallback<Object>() {

							@Override
							public void success(Object object) {
								if (null != handler) {
									if (customers.size() == 1) {
										Utils.showToast(R.string.open_single_success);
									} else {
										Utils.showToast(String.format(context.getResources()
												.getString(R.string.open_multi_success), customers.size()));
									}
									Message msg = handler.obtainMessage(REQUEST_OPEN_CUST_SUCCESS);
									Bundle data = new Bundle();
									data.putSerializable(KEY_CUSTOMERS, (Serializable) customers);
									data.putString("poolId", poolId);
									msg.setData(data);
									msg.sendToTarget();
								}
							}

							@Override
							public void responseError(int resultCode, String errorMessage) {
								if (null != handler) {
									handler.sendEmptyMessage(REQUEST_OPEN_CUST_FAILED);
								}
							}

							@Override
							public void serverFailure(RetrofitError error) {
								if (null != handler) {
									handler.sendEmptyMessage(REQUEST_OPEN_CUST_FAILED);
								}
							}
						}, true);
	}

	public static void cancelOpenCustomer() {
		if (custOpenRequestResult != null) {
			custOpenRequestResult.cancle();
			custOpenRequestResult = null;
		}
	}

	/**
	 * Sends the ids as custIds with poolId and a fixed type of "0". Unlike the other operations it
	 * sends no CONSTANT_OWNERID and shows no toast, and it returns the parsed
	 * HighSeaCustomerResult as Message.obj.
	 */
	public static void claimCustomer(final Context context, final Handler handler,
			final List<String> customers, final String poolId) {
		if (custClaimRequestResult != null) {
			custClaimRequestResult.cancle();
			custClaimRequestResult = null;
		}
		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("type", "0");
		paramsMap.put("custIds", customerListToString(customers));
		paramsMap.put("poolId", poolId);
		custClaimRequestResult =
				HttpRequestProxy.getInstance().request(HighSeaCustomerResult.class,
						R.string.action_highSeas_setCustomerHead, paramsMap,
						new SubRequestCallback<HighSeaCustomerResult>() {

							@Override
							public void success(HighSeaCustomerResult highSeaCustomerResult) {
								if (null != handler) {
									Message msg = handler.obtainMessage(REQUEST_CLAIM_CUST_SUCCESS, highSeaCustomerResult);
									msg.sendToTarget();

								}
							}

							@Override
							public void responseError(int resultCode, String errorMessage) {
								if (null != handler) {
									handler.sendEmptyMessage(REQUEST_CLAIM_CUST_FAILED);
								}
							}

							@Override
							public void serverFailure(RetrofitError error) {
								if (null != handler) {
									handler.sendEmptyMessage(REQUEST_CLAIM_CUST_FAILED);
								}
							}
						}, true);
	}

	public static void cancelClaimCustomer() {
		if (custClaimRequestResult != null) {
			custClaimRequestResult.cancle();
			custClaimRequestResult = null;
		}
	}

	/**
	 * Deletes the listed customers. Success returns only the id list in the Bundle, with no toast.
	 */
	public static void deleteCustomer(final Context context, final Handler handler,
			final List<String> customers, String CONSTANT_OWNERID) {
		if (deleteCustomerRequestResult != null) {
			deleteCustomerRequestResult.cancle();
			deleteCustomerRequestResult = null;
		}
		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("id", customerListToString(customers));
		paramsMap.put("CONSTANT_OWNERID", CONSTANT_OWNERID);
		deleteCustomerRequestResult =
				HttpRequestProxy.getInstance().request(Result.class, R.string.action_deleteCustomer,
						paramsMap, new SubRequestCallback<Object>() {

							@Override
							public void success(Object object) {
								if (handler != null) {
									Message msg = handler.obtainMessage(REQUEST_DELETE_CUST_SUCCESS);
									Bundle data = new Bundle();
									data.putSerializable(KEY_CUSTOMERS, (Serializable) customers);
									msg.setData(data);
									msg.sendToTarget();
								}
							}

							@Override
							public void responseError(int resultCode, String errorMessage) {
								if (handler != null) {
									handler.sendEmptyMessage(REQUEST_DELETE_CUST_FAILED);
								}

							}

							@Override
							public void serverFailure(RetrofitError error) {
								if (handler != null) {
									handler.sendEmptyMessage(REQUEST_DELETE_CUST_FAILED);
								}
							}
						}, true);
	}

	/**
	 * Same pattern as the other cancel methods: it does nothing when no delete is pending.
	 */
	public static void cancelDeleteCustomer() {
		if (deleteCustomerRequestResult != null) {
			deleteCustomerRequestResult.cancle();
			deleteCustomerRequestResult = null;
		}
	}
}
