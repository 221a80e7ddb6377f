/*
 * Collects a contact name and a company name and sends them, with the saved user id, to initialize
 * company info. On success it logs out locally, logs in again with the saved credentials, and
 * follows the login callback. It may fetch base data and open the main pager, reopen this screen,
 * or open tenant selection. Three RequestResult fields hold the latest request of each kind; a new
 * request cancels the previous one, and onDestroy cancels all three. A text watcher and a focus
 * listener both call displayOperationTag, which shows a clear icon and sets the submit button
 * state.
 */
package com.elvania.crm.activity.login;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.gson.reflect.TypeToken;
import com.elvania.crm.activity.ChooseTenantActivity;
import com.elvania.crm.activity.CommonActivity;
import com.elvania.crm.activity.MainPagerIndicatorActivity;
import com.elvania.crm.checkoutinfo.CheckoutInfoModule;
import com.elvania.crm.data.model.BaseData;
import com.elvania.crm.data.model.Login;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.callback.GetBaseDataCallback;
import com.elvania.crm.retrofit.callback.LoginCallback;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.storage.MainApplication;
import com.elvania.crm.storage.PrefercesService;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.UserInfoUtil;
import com.elvania.crm.util.Utils;
import com.elvania.crm.util.ViewHelper;
import com.elvania.crm.util.login.LoginUtil;
import com.elvania.saas.crm.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import retrofit.RetrofitError;

public class RegisterSubmitActivity extends CommonActivity implements
		View.OnClickListener {
	private LinearLayout rootView;
	private EditText etName;
	private EditText etCompanyName;
	private ImageView ivClearName;
	private ImageView ivClearCompanyName;
	private Button btnNextStep;
	/**
	 * Handles of the latest base-data, login and company-info requests, kept so that a repeat call
	 * or onDestroy can cancel them.
	 */
	private RequestResult<BaseData> baseDataRequestResult;
	private RequestResult<Login> loginRequestResult;
	private RequestResult<Integer> comInfoRequestResult;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTvLeft(0, R.mipmap.common_back);
		// The title extra lets the screen be reused under another heading; forwardRegister reopens
		// it with the company-info title.
		if (getIntent() != null
				&& StringUtils.hasLength(getIntent().getStringExtra("title"))) {
			getTopbarTitle().setText(getIntent().getStringExtra("title"));
		} else {
			getTopbarTitle().setText(R.string.register_title);
		}

	}

	@Override
	protected int getLayoutResID() {
		return R.layout.register_submit;
	}

	@Override
	protected void findView() {
		super.findView();
		rootView = (LinearLayout) findViewById(R.id.ll_root_view);
		etName = (EditText) findViewById(R.id.et_name);
		etCompanyName = (EditText) findViewById(R.id.et_company_name);
		ivClearName = (ImageView) findViewById(R.id.iv_clear_name);
		ivClearCompanyName = (ImageView) findViewById(R.id.iv_clear_company_name);
		btnNextStep = (Button) findViewById(R.id.btn_register_submit);

	}

	@Override
	protected void setListener() {
		super.setListener();
		rootView.setOnClickListener(this);
		btnNextStep.setOnClickListener(this);
		ivClearName.setOnClickListener(this);
		ivClearCompanyName.setOnClickListener(this);
		etName.addTextChangedListener(new ExTextWatcher(etName));
		etCompanyName.addTextChangedListener(new ExTextWatcher(etCompanyName));
		etName.setOnFocusChangeListener(new ExOnFocusChangeListener());
		etCompanyName.setOnFocusChangeListener(new ExOnFocusChangeListener());
	}

	/**
	 * 顶部左侧点击事件
	 */
	protected void onTvLeftClick() {
		// When opened from the start screen, back restarts PreLoginActivity with operation 0 and
		// CLEAR_TOP so the activities above it are removed; in every case this screen then
		// finishes.
		if (getIntent() != null
				&& getIntent()
						.getBooleanExtra("isFromStartActivity", false)) {
			Intent intent = new Intent(this, PreLoginActivity.class);
			intent.putExtra("operation", 0);
			// 清空其他的activity
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_root_view:
			// Tapping outside the fields hides the keyboard and both clear icons, and moves focus
			// to the root so neither field keeps it.
			ViewHelper.retractKeyboard(this);
			resetViewState();
			break;
		case R.id.iv_clear_company_name:
			// Clearing the text fires afterTextChanged, so displayOperationTag runs again, hides
			// this icon and disables the submit button.
			etCompanyName.setText(null);
			break;
		case R.id.iv_clear_name:
			etName.setText(null);
			break;
		case R.id.btn_register_submit:
			doSubmitRegister();
			break;
		}
	}

	private void resetViewState() {
		ivClearCompanyName.setVisibility(View.GONE);
		ivClearName.setVisibility(View.GONE);
		rootView.requestFocus();
	}

	private void doSubmitRegister() {
		String userName = etName.getText().toString();
		String comName = etCompanyName.getText().toString();
		// Either name failing the UserInfoUtil check ends the submit here without any request.
		if (!UserInfoUtil.isCompanyNameNorm(comName)
				|| !UserInfoUtil.isNameNorm(userName)) {
			return;
		}
		final PrefercesService preferces = MainApplication.getInstance()
				.getPreferces();
		final Login login = preferces.getLogin();
		// No request is sent unless both fields are non-empty and a saved login exists, since its
		// user id and credentials are needed for both calls.
		if (StringUtils.hasLength(userName) && StringUtils.hasLength(comName)
				&& login != null) {
			showDialog();
			// Cancelling the previous company-info call keeps a double tap from leaving two
			// running.
			if (comInfoRequestResult != null) {
				comInfoRequestResult.cancle();
			}
			Map<String, String> paramsMap = new HashMap<String, String>();
			paramsMap.put("userId", String.valueOf(login.getUserId()));
			paramsMap.put("name", comName);
			paramsMap.put("contactor", userName);
			comInfoRequestResult = HttpRequestProxy.getInstance().request(
					new TypeToken<Result<Integer>>() {
					}.getType(), R.string.action_init_company_info, paramsMap,
					new SubRequestCallback<Integer>() {

						@Override
						public void success(Integer result) {
							// The try keeps an exception from the login step from escaping the
							// callback; it is logged instead.
							try {
								RegisterSubmitActivity.this.dismissDialog();
								// 获取下基本数据后进入梦开始主界面
								execLoginTask(login);
							} catch (Exception e) {
								logger.error(Utils.getStackTrace(e));
							}
						}

						@Override
						public void responseError(int code, String errorCode) {
							// On failure only the dialog closes; the user stays here and can
							// submit again.
							RegisterSubmitActivity.this.dismissDialog();
						}

						@Override
						public void serverFailure(RetrofitError error) {
							RegisterSubmitActivity.this.dismissDialog();
						}

					}, true);
		}
	}

	/**
	 * 登录操作
	 */
	private void execLoginTask(final Login login) {
		// Uses the shared Utils dialog, not the activity's own, because the dialog must outlive
		// the screens that this flow may remove. dealLogout runs before the new login is sent with
		// the saved username and password.
		Utils.showDialog(this);
		LoginUtil.dealLogout(this);
		if (loginRequestResult != null)
			loginRequestResult.cancle();
		Map<String, String> paramsMap = new HashMap<String, String>();
		paramsMap.put("username", login.getUserName());
		paramsMap.put("pwd", login.getPassword());
		loginRequestResult = HttpRequestProxy.getInstance().request(
				new TypeToken<Result<Login>>() {
				}.getType(), R.string.act_login, paramsMap,
				new LoginCallback.OnResultCheckListener() {
					@Override
					public void forwardMain() {
						// Only the no-argument success() moves on to the main screen; every other
						// outcome just closes the dialog.
						final GetBaseDataCallback.OnResultCheckListener listener = new GetBaseDataCallback.OnResultCheckListener() {

							@Override
							public void responseError(int code, String errorCode) {
								Utils.dismissDialog();
							}

							@Override
							public void serverFailure(RetrofitError error) {
								Utils.dismissDialog();
							}

							@Override
							public void success(BaseData baseData) {
								Utils.dismissDialog();
							}

							@Override
							public void error() {
								Utils.dismissDialog();
							}

							/*
							 * (non-Javadoc)
							 * 
							 * @see
							 * com.elvania.crm.retrofit.callback.GetBaseDataCallback
							 * .OnResultCheckListener#success()
							 */
							@Override
							public void success() {
								// 绑定设备
								bindEquipment();
								Utils.dismissDialog();
								// Finishes any main pager instance that getInstance returns before
								// starting a new one, so two are not stacked.
								MainPagerIndicatorActivity mpiActivity = MainPagerIndicatorActivity
										.getInstance();
								if (mpiActivity != null) {
									mpiActivity.finish();
								}
								Intent intentStartMain = new Intent(
										RegisterSubmitActivity.this,
										MainPagerIndicatorActivity.class);
								intentStartMain
										.putExtra(
												"title",
												RegisterSubmitActivity.this
														.getString(R.string.company_info));
								startActivity(intentStartMain);
								// This screen is added to the application's list right before
								// removeAllActivities, so that call covers it too.
								MainApplication.getInstance().addActivity(
										RegisterSubmitActivity.this);
								MainApplication.getInstance()
										.removeAllActivities();
							}

						};
						if (baseDataRequestResult != null) {
							baseDataRequestResult.cancle();
						}
						Map<String, String> paramsMap = new HashMap<String, String>();
						// The user id comes from DataUtils, not from the login passed to
						// execLoginTask.
						paramsMap.put("userId",
								String.valueOf(DataUtils.getUserId()));
						baseDataRequestResult = HttpRequestProxy.getInstance()
								.request(new TypeToken<Result<BaseData>>() {
								}.getType(), R.string.act_get_base_data,
										paramsMap, listener, true);
					}

					@Override
					public void forwardRegister() {
						Utils.dismissDialog();
						// forwardRegister opens a fresh copy of this screen titled as company info
						// so the details can be entered again.
						Intent regisIntent = new Intent(
								RegisterSubmitActivity.this,
								RegisterSubmitActivity.class);
						regisIntent.putExtra("title", RegisterSubmitActivity.this.getString(R.string.company_info));
						startActivity(regisIntent);
						MainApplication.getInstance().addActivity(
								RegisterSubmitActivity.this);
						MainApplication.getInstance().removeAllActivities();
					}

					@Override
					public void responseError(int resultCode, String errorMessage) {
						Utils.dismissDialog();
					}

					@Override
					public void serverFailure(RetrofitError error) {
						Utils.dismissDialog();
					}

					// success(Login) only closes the dialog; screen changes happen in the forward
					// callbacks.
					@Override
					public void success(Login param) {
						Utils.dismissDialog();
					}

					@Override
					public void forwardChooseTenant(Login login) {
						Utils.dismissDialog();
						// The login that the server returned goes to ChooseTenantActivity as a
						// serializable extra under "login".
						Bundle bundle = new Bundle();
						bundle.putSerializable("login", login);
						Intent intentStartMain = new Intent(
								RegisterSubmitActivity.this,
								ChooseTenantActivity.class);
						intentStartMain
						.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intentStartMain.putExtras(bundle);
						startActivity(intentStartMain);
						MainApplication.getInstance().addActivity(
								RegisterSubmitActivity.this);
						MainApplication.getInstance().removeAllActivities();
					}

					@Override
					public void error() {
						Utils.dismissDialog();
						
					}
				}, true);
	}

	/**
	 * Example: name "Ann" focused and company empty gives a visible name icon, a hidden company
	 * icon, and the company field left in the list, so the button is disabled.
	 */
	private void displayOperationTag(View view, boolean hasFocus) {
		switch (view.getId()) {
		case R.id.et_name:
			ivClearCompanyName.setVisibility(View.GONE);
			ivClearName.setVisibility((StringUtils.hasLength(etName.getText()
					.toString().trim()) && hasFocus) ? View.VISIBLE : View.GONE);
			break;
		case R.id.et_company_name:
			ivClearName.setVisibility(View.GONE);
			ivClearCompanyName.setVisibility((StringUtils
					.hasLength(etCompanyName.getText().toString().trim()) && hasFocus) ? View.VISIBLE
					: View.GONE);
			break;
		}
		EditText[] etArrs = { etName, etCompanyName };
		// Copied into an ArrayList because the list from Arrays.asList does not support iterator
		// removal.
		List<EditText> ets = new ArrayList<EditText>(Arrays.asList(etArrs));
		Iterator<EditText> itr = ets.iterator();
		while (itr.hasNext()) {
			EditText et = itr.next();
			if (StringUtils.hasLength(et.getText().toString().trim())) {
				itr.remove();
			}
		}
		// Enabled only when both fields were removed, meaning both are non-blank after trimming.
		btnNextStep.setEnabled(ets.isEmpty());
	}

	/**
	 * Rechecks icons and button after every edit of its field, always passing true as the focus
	 * state.
	 */
	private final class ExTextWatcher implements TextWatcher {

		private View view;

		public ExTextWatcher(View _view) {
			this.view = _view;
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			displayOperationTag(view, true);
		}

	}

	/**
	 * On gaining focus the cursor moves to the end of the text, and losing focus hides that
	 * field's clear icon.
	 */
	private final class ExOnFocusChangeListener implements View.OnFocusChangeListener {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			if (hasFocus) {
				EditText et = (EditText) v;
				et.setSelection(et.getText().length());
			}
			displayOperationTag(v, hasFocus);
		}

	}

	/**
	 * Cancels all pending requests when the screen is destroyed, so their callbacks do not touch
	 * a screen that is gone.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if (baseDataRequestResult != null) {
			baseDataRequestResult.cancle();
		}
		if (loginRequestResult != null) {
			loginRequestResult.cancle();
		}
		if (comInfoRequestResult != null) {
			comInfoRequestResult.cancle();
		}
	}

	/**
	 * 绑定设备
	 */
	private void bindEquipment() {
		// Called from the base-data success path before the main screen starts; the false argument
		// is passed as it stands.
		CheckoutInfoModule mCheckoutInfoModule = new CheckoutInfoModule(this);
		mCheckoutInfoModule.getCheckoutEquipmentCode(false);
	}
}
