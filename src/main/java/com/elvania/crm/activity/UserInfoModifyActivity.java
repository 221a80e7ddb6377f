/*
 * Edits one field of the current user's profile, picked by the integer "type" extra: 0 gender, 1
 * nickname, 2 home address, 3 work phone, 4 mobile, 5 remark. onCreate reads the extras and shows
 * either the two gender rows or the single text field. Text edits are checked in
 * onTvRightNextClick when the save button is pressed, while a tap on a gender row saves at once.
 * saveUserInfo posts the whole profile, with only the edited field taken from the input. On
 * success it writes the change into the shared UserDetail, preferences, database tables and a
 * local broadcast, then returns RESULT_OK to the caller.
 */
package com.elvania.crm.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.elvania.crm.data.model.Employee;
import com.elvania.crm.data.model.ManageUser;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.data.model.Tenant;
import com.elvania.crm.data.model.UserDetail;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.storage.DBHelper;
import com.elvania.crm.storage.MainApplication;
import com.elvania.crm.storage.PrefercesService;
import com.elvania.crm.storage.dao.EmployeeDaoImpl;
import com.elvania.crm.storage.dao.ManageUserDaoImpl;
import com.elvania.crm.storage.dao.UserDetailDaoImpl;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.UserInfoUtil;
import com.elvania.crm.util.Utils;
import com.elvania.crm.widget.PhoneNumberTextWatcher;
import com.elvania.crm.widget.customer.XClearEditText;
import com.elvania.saas.crm.R;

import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import retrofit.RetrofitError;

public class UserInfoModifyActivity extends CommonActivity implements View.OnClickListener {

	private XClearEditText etModifyInfo;
	private LinearLayout llMale;
    private LinearLayout llFemale;
	/**
	 * Which field is edited; -1 when the extra is missing, which falls through to the default
	 * branches so a save would send only userId.
	 */
	private int type;
    /**
     * Profile handed in by the caller; it is changed in place on success and then persisted, and
     * while it is null saveUserInfo does nothing.
     */
    private UserDetail userDetail;
    /**
     * Handle of the last save request, kept so a new save can cancel it before starting another.
     */
    private RequestResult<UserDetail> saveUserInfoRequestResult;
    private UserDetailDaoImpl userDetaildao;
    private EmployeeDaoImpl employeeDao;
    private ManageUserDaoImpl manageUserDao;
    /**
     * Current value of the field, used as the starting text or to decide which gender checkmark is
     * shown.
     */
    private String initData;
    private CheckBox ckMale;
    private CheckBox ckFemale;
    
	@Override
	protected  void onCreate(Bundle savedInstanceState) {
		// The views used below are assigned only in findView, so they must already be bound by the
		// time super.onCreate returns.
		super.onCreate(savedInstanceState);
		setTvLeft(R.string.cancel, 0);
		
		getTopbarTitle().setText(getIntent().getStringExtra("topBarName"));
		type = getIntent().getIntExtra("type", -1);
		initData = getIntent().getStringExtra("initData");
		userDetail = (UserDetail) getIntent().getSerializableExtra("userDetail");
		
		// Gender mode hides the text field and never sets the save button; any initData other than
		// "男", including null, shows the female checkmark.
		if (type == 0) {
		    etModifyInfo.setVisibility(View.GONE);
		    llMale.setVisibility(View.VISIBLE);
		    llFemale.setVisibility(View.VISIBLE);
		    
	        if ("男".equals(initData)) {
	            ckMale.setVisibility(View.VISIBLE);
	        } else {
	            ckFemale.setVisibility(View.VISIBLE);
	        }
		} else {
		    // Both phone types get a numeric keyboard and a PhoneNumberTextWatcher, built with 1
		    // for the work phone and 0 for the mobile.
		    if (type == 3 || type == 4) {
		        etModifyInfo.setInputType(InputType.TYPE_CLASS_NUMBER);
		        if (type == 3) {
		            etModifyInfo.addTextChangedListener(new PhoneNumberTextWatcher(etModifyInfo, 1));
		        } else if (type == 4) {
		            etModifyInfo.addTextChangedListener(new PhoneNumberTextWatcher(etModifyInfo, 0));
		        }
		    }
		    
			setTvRightNextText(R.string.save);
			if (!TextUtils.isEmpty(initData)) {
				etModifyInfo.setText(initData);
				// The cursor is moved to the end only for the text types; the phone fields keep
				// their default cursor.
				if (type != 3 && type != 4) {
				    etModifyInfo.setSelection(initData.length());
				}
			}
		}
        // The DAOs are used only in the save success callback; on SQLException the trace is
        // printed and the fields stay null.
        DBHelper helper = DBHelper.getInstance();
        try {
            userDetaildao = (UserDetailDaoImpl) helper.getDao(UserDetail.class);
            employeeDao = (EmployeeDaoImpl) helper.getDao(Employee.class);
            manageUserDao = (ManageUserDaoImpl) helper.getDao(ManageUser.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
	}
	
	@Override
	protected void findView() {
	    super.findView();
		etModifyInfo = (XClearEditText) findViewById(R.id.et_modify_info); 
		llMale = (LinearLayout) findViewById(R.id.ll_male);
        llFemale = (LinearLayout) findViewById(R.id.ll_female);
        ckMale = (CheckBox) findViewById(R.id.ck_male);
        ckFemale = (CheckBox) findViewById(R.id.ck_female);
	}
	
	@Override
	protected void setListener() {
	    super.setListener();
	    llMale.setOnClickListener(this);
	    llFemale.setOnClickListener(this);
	}
	
	@Override
    protected void onTvLeftClick() {
		// Finishing without setResult leaves the caller with RESULT_CANCELED.
		finish();
	}
	
	@Override
    protected void onTvRightNextClick() {
		String modifyInfoStr = etModifyInfo.getText().toString();
		// Each type runs its own check, and a failed check returns before anything is sent.
		switch (type) {
            case 1:// 昵称
                if (!UserInfoUtil.isNameNorm(modifyInfoStr)) {
                    return;
                }
                break;
            case 2:// 家庭地址
                try {
                    // The limit counts GB2312 bytes: ASCII takes 1 byte and a Chinese character 2,
                    // so 60 bytes is 30 Chinese characters or 60 ASCII ones. For example, 31
                    // Chinese characters give 62 bytes, which is over 60, so a toast is shown and
                    // nothing is saved. If the encoding is unsupported, the check is skipped and
                    // the text is saved.
                    if (!TextUtils.isEmpty(modifyInfoStr) && modifyInfoStr.getBytes("gb2312").length > 60) {
                        Utils.showToast("不允许超过30个字符");
                        return;
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                break;
            case 3:// 电话
            case 4:// 手机
                // For phone numbers the value saved is the result of StringUtils.getCleanNumber on
                // the field text, not the text as displayed.
                modifyInfoStr = StringUtils.getCleanNumber(etModifyInfo.getText().toString());
                break;
            case 5:// 备注
                try {
                    // Same byte rule with a 200-byte limit, that is 100 Chinese characters or 200
                    // ASCII characters.
                    if (!TextUtils.isEmpty(modifyInfoStr) && modifyInfoStr.getBytes("gb2312").length > 200) {
                        Utils.showToast("不允许超过100个字符");
                        return;
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }
		saveUserInfo(modifyInfoStr);
	}

    @Override
    protected int getLayoutResID() {
        return R.layout.modify_user_info;
    }

    /**
     * Builds the request from the type and the new value, sends it with a progress dialog, and on
     * success mirrors the change locally. Callers are the save button, with validated text, and
     * the gender rows, with "男" or "女".
     */
    private void saveUserInfo(final String etString) {
        if (userDetail != null) {
            // 防止重复点击
            if (saveUserInfoRequestResult != null) {
                // Cancelling the previous request means repeated clicks leave only the newest save
                // in flight.
                saveUserInfoRequestResult.cancle();
            }
            showDialog();
            // The map always carries userId. Each case adds the edited value and copies the other
            // five fields from userDetail, so the server receives a full profile. For example,
            // type 2 with "X" sends addHome=X along with the stored displayName, gender, telWork,
            // mobile and remark.
            Map<String, String> paramsMap = new HashMap<String, String>();
            paramsMap.put("userId", DataUtils.getUserId() + "");
            switch (type) {
                case 0:// 性别
                    // "男" maps to gender "0"; any other value, including "女", maps to "1".
                    if ("男".equals(etString)) {
                        paramsMap.put("gender", "0");
                    } else {
                        paramsMap.put("gender", "1");
                    }
                    paramsMap.put("displayName", userDetail.getDisplayName());
                    paramsMap.put("addHome", userDetail.getHomeAddress());
                    paramsMap.put("telWork", userDetail.getWorkTel());
                    paramsMap.put("mobile", userDetail.getMobile());
                    paramsMap.put("remark", userDetail.getRemark());
                    break;
                case 1:// 昵称
                    paramsMap.put("displayName", etString);
                    // Appending "" turns the numeric gender into its decimal string.
                    paramsMap.put("gender", userDetail.getGender() + "");
                    paramsMap.put("addHome", userDetail.getHomeAddress());
                    paramsMap.put("telWork", userDetail.getWorkTel());
                    paramsMap.put("mobile", userDetail.getMobile());
                    paramsMap.put("remark", userDetail.getRemark());
                    break;
                case 2:// 家庭地址
                    paramsMap.put("addHome", etString);
                    paramsMap.put("displayName", userDetail.getDisplayName());
                    paramsMap.put("gender", userDetail.getGender() + "");
                    paramsMap.put("telWork", userDetail.getWorkTel());
                    paramsMap.put("mobile", userDetail.getMobile());
                    paramsMap.put("remark", userDetail.getRemark());
                    break;
                case 3:// 电话
                    paramsMap.put("telWork", etString);
                    paramsMap.put("displayName", userDetail.getDisplayName());
                    paramsMap.put("addHome", userDetail.getHomeAddress());
                    paramsMap.put("gender", userDetail.getGender() + "");
                    paramsMap.put("mobile", userDetail.getMobile());
                    paramsMap.put("remark", userDetail.getRemark());
                    break;
                case 4:// 手机
                    paramsMap.put("mobile", etString);
                    paramsMap.put("displayName", userDetail.getDisplayName());
                    paramsMap.put("addHome", userDetail.getHomeAddress());
                    paramsMap.put("telWork", userDetail.getWorkTel());
                    paramsMap.put("gender", userDetail.getGender() + "");
                    paramsMap.put("remark", userDetail.getRemark());
                    break;
                case 5:// 备注
                    paramsMap.put("remark", etString);
                    paramsMap.put("displayName", userDetail.getDisplayName());
                    paramsMap.put("addHome", userDetail.getHomeAddress());
                    paramsMap.put("telWork", userDetail.getWorkTel());
                    paramsMap.put("mobile", userDetail.getMobile());
                    paramsMap.put("gender", userDetail.getGender() + "");
                    break;
                // An unknown type adds nothing, so only userId is sent.
                default:
                    break;
            }
            saveUserInfoRequestResult = HttpRequestProxy.getInstance().request(
                    new TypeToken<Result<UserDetail>>() {
                    }.getType(), R.string.act_save_user_info, paramsMap,
                    new SubRequestCallback<UserDetail>() {

                        @Override
                        public void success(UserDetail result) {
                            // The dialog is closed first, then the new value is copied into
                            // userDetail using the same type mapping as the request; the result
                            // returned by the server is not used.
                            dismissDialog();
                            showToast("修改成功");
                            switch (type) {
                                case 0:// 性别
                                    if ("男".equals(etString)) {
                                    	userDetail.setGender(0);
                                    } else {
                                    	userDetail.setGender(1);
                                    }
                                    break;
                                case 1:// 昵称
                                    userDetail.setDisplayName(etString);
                                    // The nickname is also held in the cached tenant, both as an
                                    // object and as JSON under "SERVICE_TENANT", and in the
                                    // employee and manage-user tables, so all of them are updated
                                    // to keep the name consistent.
                                    Gson gson = new Gson();
                                    Tenant tenant = DataUtils.getTenant();
                                    tenant.setDisplayName(etString);
                                    PrefercesService preferces = MainApplication.getInstance().getPreferces();
                                    preferces.setTenant(tenant);
                                    preferces.put("SERVICE_TENANT", gson.toJson(tenant));
        							employeeDao.updateUserName(DataUtils.getUserId(), etString);
        							manageUserDao.updateUserName(DataUtils.getUserId(), etString);
                                    break;
                                case 2:// 家庭地址
                                    userDetail.setHomeAddress(etString);
                                    break;
                                case 3:// 电话
                                    userDetail.setWorkTel(etString);
                                    break;
                                case 4:// 手机
                                    userDetail.setMobile(etString);
                                    break;
                                case 5:// 备注
                                    userDetail.setRemark(etString);
                                    break;
                                default:
                                    break;
                            }
                            
                            // Whatever field changed, the whole userDetail is stored as a
                            // preferences object, as JSON under "SERVICE_USER_DETAIL" and in the
                            // database, and the broadcast carries the display name.
                            PrefercesService preferces = MainApplication.getInstance().getPreferces();
                            preferces.setUserDetail(userDetail);
                            preferces.put("SERVICE_USER_DETAIL", new Gson().toJson(userDetail));
                            userDetaildao.saveOrUpdateData(userDetail);
                            userInfoChangeBroadcast(userDetail.getDisplayName());
                            // The launching intent is reused as the result, so the caller gets its
                            // own extras back plus "etModifyInfo" with the saved value.
                            Intent intent = getIntent();
                            intent.putExtra("etModifyInfo", etString);
                            UserInfoModifyActivity.this.setResult(Activity.RESULT_OK, intent);
                            finish();
                        }

                        @Override
                        public void responseError(int resultCode, String errorMessage) {
                            // A rejected request only closes the dialog; the screen stays open
                            // with the input so the user can try again.
                            dismissDialog();
                        }

                        @Override
                        public void serverFailure(RetrofitError error) {
                            // A transport failure is handled the same way: the dialog closes and
                            // the screen stays open.
                            dismissDialog();
                        }
                    }, true);
        }
    }
    
    private void userInfoChangeBroadcast(String displayName) {
        // 通知用户信息已修改
        Intent intent = new Intent("com.elvania.crm.ACTION_USER_INFO");
        intent.putExtra("displayName", displayName);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
    }

    @Override
    public void onClick(View v) {
        // The checkmark switches before the server answers and stays switched even if the save
        // fails.
        switch (v.getId()) {
            case R.id.ll_male: // 选中男
                ckMale.setVisibility(View.VISIBLE);
                ckFemale.setVisibility(View.GONE);
                saveUserInfo("男");
                break;
            case R.id.ll_female: // 选中女
                ckMale.setVisibility(View.GONE);
                ckFemale.setVisibility(View.VISIBLE);
                saveUserInfo("女");
                break;
            default:
                break;
        }
    }
    
}
