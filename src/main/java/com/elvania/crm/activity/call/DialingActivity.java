/*
 * Runs the call screen: it either hands the number to the system dialer or asks the server to
 * place the call, and shows a dialing, exception or incoming state while doing so. onCreate loads
 * intent extras and the stored user detail, registers a call-state listener, then prepearDial
 * checks the network and a server switch; if the switch is on, hasBundleNumber or the number
 * dialog supplies a caller number and posts MSG_DIALING. mainHandler turns that message into
 * dialSomeOne, which validates and sends the dial request. A successful dial stores
 * dialingCallInfo, which the call-state listener matches against incoming calls and which
 * cancleDialing needs to stop the call. onDestroy unregisters the listener and cancels every
 * pending request.
 */
package com.elvania.crm.activity.call;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.elvania.crm.activity.CommonNoTopBarActivity;
import com.elvania.crm.activity.tenant.BuyCallTimeActivity;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.data.model.UserDetail;
import com.elvania.crm.data.model.call.BizCall;
import com.elvania.crm.data.model.call.Dialing;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.storage.DBHelper;
import com.elvania.crm.storage.MainApplication;
import com.elvania.crm.storage.PrefercesService;
import com.elvania.crm.storage.dao.UserDetailDaoImpl;
import com.elvania.crm.util.ContactUtils;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.PhoneUtils;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.Utils;
import com.elvania.crm.util.call.CallUtil;
import com.elvania.crm.widget.PhoneNumberTextWatcher;
import com.elvania.crm.widget.call.CallBundleMobileAlertDialogFragment;
import com.elvania.crm.widget.customer.ConfirmDialog;
import com.elvania.saas.crm.R;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit.RetrofitError;

public class DialingActivity extends CommonNoTopBarActivity implements
		OnClickListener, SubRequestCallback<UserDetail> {

	/**
	 * Message codes for mainHandler; each one selects a branch in handleMessage.
	 */
	private static final int MSG_DIALING = 0;
	private static final int MSG_DIALING_CANCLE = 1;
	private static final int MSG_DIALING_REDIAL = 2;

	private final Logger logger = LoggerFactory.getLogger(getClass());
	private String customerId;
	private String customerName;
	private String linkerId;
	private String contactName;
	private String leadId;
	private String leadName;
	/**
	 * Defaults to -1 when the extra is absent; it is sent with a lead only when it is zero or
	 * more.
	 */
	private int identity;
	private String callerNbr;
	private String calleeNbr;
	private String calleeName;
	/**
	 * Only CALL_COMEFROM_TYPE_0 gets the id and number presence checks in dialSomeOne.
	 */
	private int comeFrom;
	private LinearLayout userInfoLl;
	private TextView userNameTv;
	private TextView calleeNameTv;
	private ImageView animDialingIv;
	private TextView animDialingTipsTv;
	private TextView dialSystemBtnTv;
	private TextView redialBtnTv;
	private TextView dialCancleBtnTv;
	private TextView dialTipsTv;
	private AnimationDrawable animationDrawable;
	private TelephonyManager tpm;
	private PhoneStateListener phoneStateListener;
	/**
	 * Set when the server accepts the dial and cleared when the stop request succeeds; while it is
	 * non-null the listener matches incoming calls against its display number and cancel sends a
	 * stop request.
	 */
	private Dialing dialingCallInfo;
	/**
	 * True from sending the dial request until any of its callbacks runs.
	 */
	private boolean isDialing = false;
	/**
	 * Handles of pending requests; each is cancelled before it is reissued and again in onDestroy,
	 * so a redial never leaves two responses racing.
	 */
	private RequestResult<BizCall> dialSwitchResult;
	private RequestResult<Dialing> dialOperaResult;
	private RequestResult<Object> dialStopResult;
	private RequestResult<UserDetail> userDetailResult;
	private UserDetail mUserDetail;
	/**
	 * Created lazily and reused on every later show.
	 */
	private CallBundleMobileAlertDialogFragment callBundleMobileAlertDialogFragment;
	/**
	 * True when the SIM line number or group id ends with the user's stored mobile; it decides
	 * whether the screen stays open after a successful dial.
	 */
	private boolean isLocalDevice;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		initData();
		super.onCreate(savedInstanceState);
		dialingNormalDiaplay();

		// Every path ends in the system dialer, the exception display, or a later MSG_DIALING.
		prepearDial();
	}

	/**
	 * Three outcomes: no network shows the exception state with its redial button; for isPreUser
	 * the server switch is queried; anyone else goes straight to the system dialer.
	 */
	private void prepearDial() {
		if (!PhoneUtils.isNetAvailable()) {
			Utils.showToast(R.string.net_connection_unavailable);
			dialingExceptionDiaplay();
		} else if (DataUtils.isPreUser()) {
			if (dialSwitchResult != null) {
				dialSwitchResult.cancle();
				dialSwitchResult = null;
			}
			Map<String, String> paramsMap = new HashMap<String, String>();
			paramsMap.put("Biz_type", "biz_call");
			dialSwitchResult = HttpRequestProxy.getInstance().request(
					new TypeToken<Result<BizCall>>() {
					}.getType(),
					R.string.action_user_setting_switch_query,
					paramsMap,
					new SubRequestCallback<BizCall>() {

						@Override
						public void success(BizCall bizCall) {
							// The server route is used only when the switch exists, is on, and
							// callWithHbc is true; for example a null bizCall or a switch that is
							// off sends the number to PhoneUtils.call.
							if (bizCall == null || !bizCall.isOn_off()
									|| !DataUtils.callWithHbc()) {
								PhoneUtils.call(DialingActivity.this,
										calleeNbr);
							} else {
								hasBundleNumber();
							}
						}

						@Override
						public void responseError(int resultCode,
								String errorMessage) {
							dialingExceptionDiaplay();
						}

						@Override
						public void serverFailure(RetrofitError error) {
							dialingExceptionDiaplay();
						}
					}, true);
		} else {
			PhoneUtils.call(this, calleeNbr);
		}
	}

	/**
	 * Fetches the current user from the server to choose a caller number; a null result only
	 * dismisses the progress dialog and leaves the screen as it is.
	 */
	private void hasBundleNumber() {
		if (userDetailResult != null) {
			userDetailResult.cancle();
			userDetailResult = null;
		}
		Utils.showDialog(DialingActivity.this);
		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("userId", String.valueOf(DataUtils.getUserId()));
		userDetailResult = HttpRequestProxy.getInstance().request(
				new TypeToken<Result<UserDetail>>() {
				}.getType(),
				R.string.act_get_user_info,
				paramsMap,
				new SubRequestCallback<UserDetail>() {

					@Override
					public void success(UserDetail data) {
						Utils.dismissDialog();
						if (data != null) {
							if (!StringUtils.hasLength(data.getMobile())
									&& !StringUtils.hasLength(data.getWorkTel())) {
								dialingExceptionDiaplay();
								toBundleNumberDialog(data);
							} else {
								// Mobile wins over work phone; with an empty mobile and a work
								// phone of "01012345678", callerNbr becomes "01012345678".
								callerNbr = StringUtils.hasLength(data.getMobile()) ? data
										.getMobile() : data.getWorkTel();
								// Dialing goes through the handler so it takes the same path as a
								// redial: normal display first, then dialSomeOne.
								mainHandler.sendEmptyMessage(MSG_DIALING);
							}
						}
					}

					@Override
					public void responseError(int resultCode,
							String errorMessage) {
						dialingExceptionDiaplay();
						Utils.dismissDialog();
					}

					@Override
					public void serverFailure(RetrofitError error) {
						dialingExceptionDiaplay();
						Utils.dismissDialog();
					}
				}, true);
	}

	/**
	 * This activity is passed as the callback, so its own success, responseError and serverFailure
	 * methods form the SubRequestCallback<UserDetail> side of the dialog.
	 */
	private void toBundleNumberDialog(UserDetail data) {
		if (callBundleMobileAlertDialogFragment == null) {
			callBundleMobileAlertDialogFragment = new CallBundleMobileAlertDialogFragment();
		}
		callBundleMobileAlertDialogFragment.setUserDetail(data);
		callBundleMobileAlertDialogFragment.setCallback(this);
		callBundleMobileAlertDialogFragment.show(getFragmentManager(),
				"Dialog_CallBundleMobileAlertDialogFragment");
	}

	/**
	 * The result argument is not used; the user detail is read back from the dialog fragment, and
	 * its mobile becomes the caller number.
	 */
	@Override
	public void success(UserDetail result) {
		Utils.dismissDialog();
		dialingNormalDiaplay();
		if (callBundleMobileAlertDialogFragment != null) {
			final UserDetail userDetail = callBundleMobileAlertDialogFragment
					.getUserDetail();
			if (userDetail != null) {
				callerNbr = userDetail.getMobile();
				Gson gson = new Gson();
				PrefercesService preferces = MainApplication.getInstance()
						.getPreferces();
				preferces.setUserDetail(userDetail);
				// The detail is stored twice in preferences: as an object and as JSON under
				// SERVICE_USER_DETAIL.
				preferces.put("SERVICE_USER_DETAIL", gson.toJson(userDetail));

				// The database row is replaced on a background thread, delete by user id then
				// save; a SQLException is only printed, so the dial still goes ahead.
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							UserDetailDaoImpl userDetailDao = (UserDetailDaoImpl) DBHelper
									.getInstance().getDao(UserDetail.class);
							userDetailDao
									.deleteByUserId(DataUtils.getUserId());
							userDetailDao.saveData(userDetail);
						} catch (SQLException e) {
							e.printStackTrace();
						}
					}
				}, "Dialing_Activity_save_UserDetail").start();

				if (callBundleMobileAlertDialogFragment != null) {
					callBundleMobileAlertDialogFragment
							.dismissAllowingStateLoss();
				}
				// Dialing is posted without waiting for the database thread to finish.
				mainHandler.sendEmptyMessage(MSG_DIALING);

				// A local broadcast carries the new display name to any receiver of
				// ACTION_USER_INFO.
				Intent intent = new Intent(
						"com.elvania.crm.ACTION_USER_INFO");
				intent.putExtra("displayName", userDetail.getDisplayName());
				LocalBroadcastManager.getInstance(getApplicationContext())
						.sendBroadcast(intent);
			}
		}
	}

	@Override
	public void responseError(int resultCode, String errorMessage) {
		Utils.dismissDialog();
		dialingExceptionDiaplay();
	}

	@Override
	public void serverFailure(RetrofitError error) {
		dialingExceptionDiaplay();
		Utils.dismissDialog();
	}

	/**
	 * Built without a Looper argument, so it binds to the thread that constructs the activity, and
	 * its messages run there.
	 */
	private Handler mainHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case MSG_DIALING:
					dialingNormalDiaplay();
					dialSomeOne();
					break;
				// The screen finishes first; cancleDialing then sends the stop request only if a
				// dial has already succeeded. If one is still in flight, only the finish happens.
				case MSG_DIALING_CANCLE:
					finish();
					cancleDialing();
					break;
				// A redial restarts from the network check in prepearDial.
				case MSG_DIALING_REDIAL:
					dialingNormalDiaplay();
					prepearDial();
					break;
				default:
					break;
			}
		}
	};

	/**
	 * callerNbr falls back to the stored mobile when the extra is empty.
	 */
	private void initData() {
		Intent intent = getIntent();
		if (intent != null) {
			customerId = intent.getStringExtra("customerId");
			customerName = intent.getStringExtra("customerName");
			linkerId = intent.getStringExtra("linkerId");
			contactName = intent.getStringExtra("linkerName");
			leadId = intent.getStringExtra("leadId");
			leadName = intent.getStringExtra("leadName");
			identity = intent.getIntExtra("identity", -1);
			callerNbr = intent.getStringExtra("callerNbr");
			calleeNbr = intent.getStringExtra("calleeNbr");
			calleeName = intent.getStringExtra("calleeName");
			comeFrom = intent.getIntExtra("comeFrom",
					CallUtil.CALL_COMEFROM_TYPE_0);
		}

		PrefercesService preferces = MainApplication.getInstance()
				.getPreferces();
		mUserDetail = preferces.getUserDetail();
		if (mUserDetail != null) {
			if (!StringUtils.hasLength(callerNbr)) {
				callerNbr = mUserDetail.getMobile();
			}
			// The telephony manager and the listener are set only when a stored user detail
			// exists; without one, call states are not tracked and isLocalDevice stays false.
			tpm = PhoneUtils.getPhoneInfo();
			String lineNumber = tpm.getLine1Number();
			// For example, a line number of "+8613800000000" ends with a stored mobile of
			// "13800000000", so the device counts as local.
			if (StringUtils.hasLength(lineNumber)
					&& StringUtils.hasLength(mUserDetail.getMobile())
					&& lineNumber.endsWith(mUserDetail.getMobile())) {
				isLocalDevice = true;
			} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				String groupIdLevel1 = tpm.getGroupIdLevel1();
				if (StringUtils.hasLength(groupIdLevel1)
						&& StringUtils.hasLength(mUserDetail.getMobile())
						&& groupIdLevel1.endsWith(mUserDetail.getMobile())) {
					isLocalDevice = true;
				}
			}
			phoneStateListener = new SystemPhoneStateListener();
			// The listener is removed again in onDestroy with LISTEN_NONE.
			tpm.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		}
	}

	@Override
	protected void findView() {
		super.findView();
		userInfoLl = (LinearLayout) findViewById(R.id.tv_call_dialing_user_info);
		userNameTv = (TextView) findViewById(R.id.tv_call_dialing_name);
		calleeNameTv = (TextView) findViewById(R.id.tv_call_dialing_number);
		String displayName;
		// The name shown is chosen in this order: lead name, then contact name, then callee name,
		// then customer name.
		if (StringUtils.hasLength(leadName)) {
			displayName = leadName;
		} else if (StringUtils.hasLength(contactName)) {
			displayName = contactName;
		} else if (StringUtils.hasLength(calleeName)) {
			displayName = calleeName;
		} else {
			displayName = customerName;
		}
		userNameTv.setText(displayName);
		// The watcher uses mode 0 for numbers that pass checkMobile and mode 1 otherwise. It is
		// added before setText so the first text set is already formatted.
		if (StringUtils.hasLength(calleeNbr)) {
			calleeNameTv.addTextChangedListener(StringUtils
					.checkMobile(calleeNbr) ? new PhoneNumberTextWatcher(
					calleeNameTv, 0)
					: new PhoneNumberTextWatcher(calleeNameTv, 1));
		}
		calleeNameTv.setText(calleeNbr);
		animDialingIv = (ImageView) findViewById(R.id.iv_call_dialing_anim);
		animDialingTipsTv = (TextView) findViewById(R.id.tv_call_dialing_tips);
		dialSystemBtnTv = (TextView) findViewById(R.id.tv_call_dial_system);
		redialBtnTv = (TextView) findViewById(R.id.tv_call_redial);
		dialCancleBtnTv = (TextView) findViewById(R.id.tv_call_dial_cancle);
		dialTipsTv = (TextView) findViewById(R.id.tv_call_tips);

	}

	/**
	 * The animation is loaded once and reused. Its start is posted to the image view rather than
	 * called directly, and the posted code rechecks the field because an exception display may
	 * null it first.
	 */
	private void dialingNormalDiaplay() {
		userInfoLl.setVisibility(View.VISIBLE);
		if (animationDrawable == null) {
			animDialingIv.setImageResource(R.drawable.call_dialing_anim);
			animationDrawable = (AnimationDrawable) animDialingIv.getDrawable();
			if (!animationDrawable.isRunning()) {
				animDialingIv.post(new Runnable() {

					@Override
					public void run() {
						if (animationDrawable != null
								&& !animationDrawable.isRunning()) {
							animationDrawable.start();
						}
					}
				});
			}
		}
		animDialingTipsTv.setText(getString(R.string.call_dialing_ing));
		dialSystemBtnTv.setVisibility(View.GONE);
		redialBtnTv.setVisibility(View.GONE);
		dialTipsTv.setVisibility(View.VISIBLE);
		dialTipsTv.setText(getString(R.string.call_dialing_tips_0));
	}

	/**
	 * Shows the failure state, with the system-dial and redial buttons.
	 */
	private void dialingExceptionDiaplay() {
		userInfoLl.setVisibility(View.GONE);
		if (animationDrawable != null && animationDrawable.isRunning()) {
			animDialingIv.post(new Runnable() {

				@Override
				public void run() {
					if (animationDrawable != null
							&& animationDrawable.isRunning()) {
						animationDrawable.stop();
					}
				}
			});
		}
		// Dropping the reference makes the next normal or ok display reload and restart the
		// animation.
		animationDrawable = null;
		animDialingIv.setImageResource(R.mipmap.call_dial_phone_exception);
		animDialingTipsTv.setText(getString(R.string.call_dialing_exception_info));
		dialSystemBtnTv.setVisibility(View.VISIBLE);
		redialBtnTv.setVisibility(View.VISIBLE);
		dialTipsTv.setVisibility(View.GONE);
		dialTipsTv.setText(getString(R.string.call_dialing_tips_0));
	}

	/**
	 * Shown once the server accepts the dial; it uses the same animation as the dialing state,
	 * with the incoming text and the second tip.
	 */
	private void dialingOkDisplay() {
		userInfoLl.setVisibility(View.VISIBLE);
		if (animationDrawable == null) {
			animDialingIv.setImageResource(R.drawable.call_dialing_anim);
			animationDrawable = (AnimationDrawable) animDialingIv.getDrawable();
			if (!animationDrawable.isRunning()) {
				animDialingIv.post(new Runnable() {

					@Override
					public void run() {
						if (!animationDrawable.isRunning()) {
							animationDrawable.start();
						}
					}
				});
			}
		}
		animDialingTipsTv.setText(getString(R.string.call_dialing_incoming));
		dialSystemBtnTv.setVisibility(View.GONE);
		redialBtnTv.setVisibility(View.GONE);
		dialTipsTv.setVisibility(View.VISIBLE);
		dialTipsTv.setText(getString(R.string.call_dialing_tips_1));
	}

	@Override
	protected void setListener() {
		super.setListener();
		dialSystemBtnTv.setOnClickListener(this);
		redialBtnTv.setOnClickListener(this);
		dialCancleBtnTv.setOnClickListener(this);
	}

	@Override
	protected int getLayoutResID() {
		return R.layout.call_dialing;
	}

	/**
	 * An empty body keeps the back key from closing the screen, so the user leaves only through
	 * the buttons or the call flow.
	 */
	@Override
	public void onBackPressed() {
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_call_dial_system:
			// The screen closes and the number goes to the system dialer.
			finish();
			PhoneUtils.call(this, calleeNbr);
			break;
		case R.id.tv_call_redial:
			mainHandler.sendEmptyMessage(MSG_DIALING_REDIAL);
			break;
		case R.id.tv_call_dial_cancle:
			// The server-side stop request is sent while a dial request is in flight or after it
			// has succeeded; otherwise the screen simply closes.
			if (isDialing || dialingCallInfo != null) {
				mainHandler.sendEmptyMessage(MSG_DIALING_CANCLE);
			} else {
				finish();
			}
			break;
		}
	}

	private void dialSomeOne() {
		// The presence checks apply only to CALL_COMEFROM_TYPE_0; other origins reach the
		// normalisation with whatever numbers they have.
		if (comeFrom == CallUtil.CALL_COMEFROM_TYPE_0) {
			if (!StringUtils.hasLength(customerId)
					&& !StringUtils.hasLength(leadId)) {
				logger.error("customerId or leadId can not be null, cancle dial");
				finish();
				return;
			}
			if (!StringUtils.hasLength(calleeNbr)) {
				logger.error("calleeNbr can not be null, cancle dial");
				finish();
				return;
			}
			if (!StringUtils.hasLength(callerNbr)) {
				logger.error("callerNbr can not be null, cancle dial");
				finish();
				return;
			}
		}
		// The NullPointerException catch handles a missing number when the presence checks above
		// were skipped.
		try {

			// Dashes and spaces are stripped, so "138-0000 0000" becomes "13800000000" before it
			// is validated and sent.
			callerNbr = callerNbr.replaceAll("-", "").replaceAll(" ", "");
			calleeNbr = calleeNbr.replaceAll("-", "").replaceAll(" ", "");

			if (!StringUtils.checkMobile(calleeNbr)
					&& !StringUtils.checkPhone(calleeNbr)) {
				logger.debug("calleeNbr illegal");
				Utils.showToast(String.format(
						getString(R.string.call_error_called_number_illegal),
						calleeNbr));
				finish();
				return;
			}
			if (!StringUtils.checkMobile(callerNbr)
					&& !StringUtils.checkPhone(callerNbr)) {
				logger.debug("callerNbr illegal");
				Utils.showToast(String.format(
						getString(R.string.call_error_caller_number_illegal),
						callerNbr));
				finish();
				return;
			}
		} catch (NullPointerException npe) {
			Utils.showToast(R.string.call_error_number_illegal);
			logger.debug("calleeNbr or callerNbr illegal");
			logger.error(Utils.getStackTrace(npe));
			finish();
			return;
		}
		if (dialOperaResult != null) {
			dialOperaResult.cancle();
			dialOperaResult = null;
		}
		Map<String, String> paramsMap = new HashMap<String, String>();
		// An id is sent only when it parses to a value greater than zero; "0" is left out.
		if (StringUtils.hasLength(customerId) && Long.valueOf(customerId) > 0) {
			paramsMap.put("customerId", customerId);
		}
		if (StringUtils.hasLength(linkerId) && Long.valueOf(linkerId) > 0) {
			paramsMap.put("linkerId", linkerId);
		}
		if (StringUtils.hasLength(leadId) && Long.valueOf(leadId) > 0) {
			paramsMap.put("leadId", leadId);
			// A negative identity, including the -1 default, is put as null.
			paramsMap.put("identity",
					identity >= 0 ? String.valueOf(identity) : null);
		}
		paramsMap.put("callerNbr", callerNbr);
		paramsMap.put("calleeNbr", calleeNbr);
		paramsMap.put("calleeName", calleeName);
		paramsMap.put("comeFrom", String.valueOf(comeFrom));

		// Set before the request so that a cancel pressed while it is in flight goes through
		// MSG_DIALING_CANCLE.
		isDialing = true;

		dialOperaResult = HttpRequestProxy.getInstance().request(
				Dialing.class,
				R.string.action_call_dial_opera,
				paramsMap,
				new SubRequestCallback<Dialing>() {

					@Override
					public void success(Dialing result) {
						isDialing = false;
						dialingOkDisplay();
						dialingCallInfo = result;
						String displayNumber = dialingCallInfo.getDisplayNbr();
						saveDiaplayContact(displayNumber);
						// When the caller line is not this device, the screen closes 5000 ms
						// later. On the local device it stays open so the listener can answer the
						// incoming call.
						if (!isLocalDevice) {
							mainHandler.postDelayed(new Runnable() {

								@Override
								public void run() {
									finish();
								}
							}, 5000);
						}
						// The int in the Bundle constructor is its initial capacity, so this
						// bundle is empty.
						sendBroadcastLocal(
								"intent.action.call",
								new Bundle(0));
						sendBroadcastLocal(
								"ccom.elvania.crm.DYNAMIC_DATA_REFRESH",
								new Bundle());
					}

					@Override
					public void responseError(int resultCode, String msg) {
						isDialing = false;
						// Code 603 falls through: the no-duration dialog is shown and then the
						// exception display. Code 604 closes the screen and uses the system
						// dialer. Any other code shows only the exception display.
						switch (resultCode) {
							case 603:
								showNoDurationDialog();
							default:
								dialingExceptionDiaplay();
								break;
							case 604:
								finish();
								PhoneUtils.call(DialingActivity.this, calleeNbr);
								break;
						}
					}

					@Override
					public void serverFailure(RetrofitError error) {
						isDialing = false;
						dialingExceptionDiaplay();
					}
				}, true);
	}

	/**
	 * Admins get a buy option that opens BuyCallTimeActivity, or a later option. Other users get a
	 * single acknowledge button. Every button closes this screen.
	 */
	private void showNoDurationDialog() {
		final ConfirmDialog confirmDialog = new ConfirmDialog(DialingActivity.this);
		confirmDialog.setCenter(true);
		if (DataUtils.isAdmin()) {
			confirmDialog
					.setMessageText(getString(R.string.call_warning_no_duration_info));
			confirmDialog
					.setmConfirmText(getString(R.string.call_warning_no_duration_pay));
			confirmDialog.setmCancelText(getResources().getString(
					R.string.call_warning_no_duration_later));
			confirmDialog.setShowConfirm(new OnClickListener() {

				@Override
				public void onClick(View v) {
					confirmDialog.dismiss();
					startActivity(new Intent(DialingActivity.this,
							BuyCallTimeActivity.class));
					finish();
				}
			});
			confirmDialog.setmCancelClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					confirmDialog.dismiss();
					finish();
				}
			});
		} else {
			confirmDialog
					.setMessageText(getString(R.string.call_warning_no_duration_info_user));
			confirmDialog.setmCancelText(null);
			confirmDialog.setShowConfirm(new OnClickListener() {

				@Override
				public void onClick(View v) {
					confirmDialog.dismiss();
					finish();
				}
			});
		}
		confirmDialog.show();
	}

	/**
	 * Saves the display number as a contact named by call_display_name. An empty number is
	 * skipped, and any exception is logged so the success flow goes on.
	 */
	private void saveDiaplayContact(String displayNumber) {
		if (StringUtils.hasLength(displayNumber)) {
			try {
				ContactUtils.saveHbyContact(
						getString(R.string.call_display_name), displayNumber);
			} catch (Exception e) {
				logger.error(Utils.getStackTrace(e));
			}
		}
	}

	/**
	 * Tracks call state for the whole life of the activity and closes the screen once the call
	 * coming back from the server is recognised.
	 */
	public class SystemPhoneStateListener extends PhoneStateListener {

		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			super.onCallStateChanged(state, incomingNumber);
			logger.debug("state : " + state + "; incomingNumber : "
					+ incomingNumber);
			if (StringUtils.hasLength(incomingNumber)) {
				// The plus is escaped so "+86" is matched literally; for example "+8613800000000"
				// becomes "13800000000".
				incomingNumber = incomingNumber
						.replaceFirst("\\" + "+86", "");
			}
			switch (state) {
				case TelephonyManager.CALL_STATE_RINGING:
					if (dialingCallInfo != null) {
						try {
							// The display number must end with the incoming number minus a leading
							// "0", so a caller id like "010..." still matches a display number
							// stored without that leading zero.
							if (StringUtils.hasLength(incomingNumber)
									&& StringUtils.hasLength(dialingCallInfo
											.getDisplayNbr())
									&& dialingCallInfo.getDisplayNbr().endsWith(
											incomingNumber.replaceFirst("^0", ""))) {
								// On a match the call is broadcast, answered automatically, and
								// the screen closes 2000 ms later.
								sendBroadcastLocal(
										"intent.action.call",
										new Bundle(2));
								PhoneUtils
										.answerRingingCall(DialingActivity.this);
								mainHandler.postDelayed(new Runnable() {

									@Override
									public void run() {
										finish();
									}
								}, 2000);
							}
						} catch (NullPointerException npe) {
							npe.printStackTrace();
						}
					}
					break;
				case TelephonyManager.CALL_STATE_OFFHOOK:
					try {
						// Here dialingCallInfo is read without a null test; before a dial
						// succeeds, the catch below absorbs the resulting NullPointerException.
						if (StringUtils.hasLength(incomingNumber)
								&& StringUtils.hasLength(dialingCallInfo
										.getDisplayNbr())
								&& dialingCallInfo.getDisplayNbr().endsWith(
										incomingNumber.replaceFirst("^0", ""))) {
							// When an off-hook state matches the display number, data listeners
							// are told to refresh and the screen closes.
							sendBroadcastLocal(
									"ccom.elvania.crm.DYNAMIC_DATA_REFRESH",
									new Bundle());
							finish();
						}
					} catch (NullPointerException npe) {
						npe.printStackTrace();
					}
					break;
			}
		}

	}

	/**
	 * Acts only after the server accepted a dial. It sends the detail id and session id, with
	 * userId as "" when the id is not positive.
	 */
	private void cancleDialing() {
		if (dialingCallInfo != null) {
			if (dialStopResult != null) {
				dialStopResult.cancle();
				dialStopResult = null;
			}
			Map<String, String> paramsMap = new HashMap<String, String>();
			paramsMap.put("detailId",
					String.valueOf(dialingCallInfo.getDetailId()));
			paramsMap.put("userId", DataUtils.getUserId() > 0 ? String
					.valueOf(DataUtils.getUserId()) : "");
			paramsMap.put("sessionID",
					String.valueOf(dialingCallInfo.getSessionID()));
			dialStopResult = HttpRequestProxy.getInstance().request(
					Object.class,
					R.string.action_call_stop_opera,
					paramsMap,
					new SubRequestCallback<Object>() {

						@Override
						public void success(Object o) {
							// Clearing the info means a repeated cancel only finishes the screen.
							dialingCallInfo = null;
							sendBroadcastLocal(
									"intent.action.call",
									new Bundle(0));
							sendBroadcastLocal(
									"ccom.elvania.crm.DYNAMIC_DATA_REFRESH",
									new Bundle());
							finish();
						}

						// Errors are ignored; the handler already called finish before this
						// request was sent.
						@Override
						public void responseError(int resultCode,
								String errorMessage) {

						}

						@Override
						public void serverFailure(RetrofitError error) {

						}
					}, true);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregistering with LISTEN_NONE stops call-state callbacks after the screen is gone, then
		// every pending request is cancelled.
		if (tpm != null && phoneStateListener != null) {
			tpm.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		}
		if (dialOperaResult != null) {
			dialOperaResult.cancle();
			dialOperaResult = null;
		}
		if (dialStopResult != null) {
			dialStopResult.cancle();
			dialStopResult = null;
		}
		if (dialSwitchResult != null) {
			dialSwitchResult.cancle();
			dialSwitchResult = null;
		}
		if (userDetailResult != null) {
			userDetailResult.cancle();
			userDetailResult = null;
		}
	}
}
