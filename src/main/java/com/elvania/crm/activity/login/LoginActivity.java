/*
 * Runs the login screen. It fills the account field from intent extras, saved state or the stored
 * login history, lets the user switch between phone and email entry, checks the input, then sends
 * a login request and, once that reports success, a base-data request before opening the main,
 * registration or tenant-choice screen. The login type lives as the "phone" or "email" tag on
 * tvLoginType. The area code lives in tvAreaCode, with the display code as its text and the real
 * code as its tag. Hints, validation and the login button all read these two views. History
 * entries are read from LoginDaoImpl once, sorted newest first and cached. Every text watcher and
 * focus change funnels into displayOperationTag, which refreshes the clear icons, hint and button.
 */
package com.elvania.crm.activity.login;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;
import com.elvania.crm.activity.ChooseTenantActivity;
import com.elvania.crm.activity.CommonActivity;
import com.elvania.crm.activity.MainPagerIndicatorActivity;
import com.elvania.crm.activity.MarketingPromotionActivity;
import com.elvania.crm.adapter.AreaAdapter;
import com.elvania.crm.adapter.DialogItemWithColorAdapter;
import com.elvania.crm.adapter.HistoryUserAdapter;
import com.elvania.crm.data.constant.Config;
import com.elvania.crm.data.model.BaseData;
import com.elvania.crm.data.model.Login;
import com.elvania.crm.data.model.PhoneAreaCode;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.callback.GetBaseDataCallback;
import com.elvania.crm.retrofit.callback.LoginCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.storage.DBHelper;
import com.elvania.crm.storage.dao.LoginDaoImpl;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.Utils;
import com.elvania.crm.util.ViewHelper;
import com.elvania.crm.widget.PhoneNumberTextWatcher;
import com.elvania.crm.widget.customer.ConfirmDialog;
import com.elvania.crm.widget.customer.ListDialog;
import com.elvania.crm.widget.customer.ListDialogFragment;
import com.elvania.crm.widget.login.AreaListDialogFragment;
import com.elvania.saas.crm.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit.RetrofitError;

/**
 * One activity serves as listener for view clicks, field focus, area-list picks and popup
 * dismissal. onClick dispatches by view id, and onItemClick serves only the area dialog, because
 * that is the only place this activity is registered as an item listener.
 */
@SuppressLint("NewApi")
public class LoginActivity extends CommonActivity implements View.OnClickListener, View.OnFocusChangeListener, AdapterView.OnItemClickListener, PopupWindow.OnDismissListener {

    private final Logger         logger = LoggerFactory.getLogger(getClass());

    private Button               btnLogin;
    private EditText             etUserName, etPassword;
    private ImageView            ivClearUserName, ivClearPassword;
    private TextView             tvPasswordForget, tvEmail, tvAreaCode, tvLoginType;
    private LinearLayout         userNameLayout;
    private RelativeLayout       rlLogin;
    private ImageView            ivHistoryUser;
    /**
     * Created lazily on the first history display and reused afterwards; onDismiss resets the
     * arrow icon whenever it closes.
     */
    private PopupWindow          popupWindow;

    /**
     * contentView and lvHistoryUser are inflated and looked up once, on the first popup, and kept
     * for later displays.
     */
    private LinearLayout         contentView;
    private ListView             lvHistoryUser;
    private HistoryUserAdapter   adapter;
    /**
     * Rebuilt on every showAreaDialog call; onItemClick reads the chosen item through this
     * dialog's adapter, so a pick can only arrive after the dialog has been shown.
     */
    private AreaListDialogFragment dialogArea;
    /**
     * Only one of the two is meant to format etUserName at a time: the phone watcher in phone
     * mode, the other in email mode. switchLoginType removes one before adding the other.
     */
    private TextWatcher          phoneNumTextWatcher, otherTextWatcher;

    private LoginDaoImpl         loginDao;
    /**
     * Stays null until getHistoryUser first loads it; if the DAO returns null it stays null, and
     * each later call queries again.
     */
    private List<Login>          historyLoginList = null;

    /**
     * Both requests are kept so that a new login attempt or onDestroy can cancel whatever is still
     * pending.
     */
    private RequestResult<Login> loginRequestResult;
    private RequestResult<BaseData> baseDataRequestResult;

    private TextView             commonStatus;
    private int                  childCount;

    /**
     * Reads all stored logins on the first call only and caches the sorted list. Later calls
     * return that same list object, so the popup adapter, its item listener and switchLoginType
     * all share it. Returns null when the DAO is not yet set.
     */
    private List<Login> getHistoryUser() {
        if (historyLoginList == null && loginDao != null) {
            historyLoginList = loginDao.getAllData();
            if (historyLoginList != null) {
                if (!historyLoginList.isEmpty()) {
                    //按更新时间排序(时间最大放在最前排)
                    Collections.sort(historyLoginList, new Comparator<Login>(){

                        @Override
                        public int compare(Login lhs, Login rhs) {
                            Long lhsTime = lhs.getUpdateTime();
                            Long rhsTime = rhs.getUpdateTime();
                            if(lhsTime != null && rhsTime != null) {
                                // A larger update time returns -1 and sorts first, so times 200
                                // and 100 give the order 200, 100. If either time is null the pair
                                // counts as equal.
                                return lhsTime > rhsTime ? -1 : 1;
                            }
                            return 0;
                        }


                    });
                }
            }
        }
        return historyLoginList;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Switches the window to a 32-bit RGBA pixel format before any content is drawn.
        getWindow().setFormat(PixelFormat.RGBA_8888);
        // 设置返回图标
        this.setTvLeft(0,R.mipmap.common_back);
        getTopbarTitle().setText(R.string.app_name);
        // initData touches ivHistoryUser, etUserName and the text watchers, so findView must
        // already have created them by this point; otherwise the exception is caught and logged,
        // and no data is filled.
        initData(savedInstanceState);
        // Closes any live main-screen instance so that it does not remain behind this login
        // screen.
        MainPagerIndicatorActivity mpiActivity = MainPagerIndicatorActivity.getInstance();
        if (null != mpiActivity) {
            mpiActivity.finish();
        }

        checkKickout();
    }

    /**
     * 判断是否是被挤下线了
     */
    private void checkKickout() {
        // The "kickout" extra defaults to false, so a normal launch shows no dialog.
        boolean kickout = getIntent().getBooleanExtra("kickout", false);
        if (kickout) {
            final ConfirmDialog dialog = new ConfirmDialog(this);
            dialog.setCenter(true);
            dialog.setmCancelText(getResources().getString(R.string.cancel));
            dialog.setMessageText("您的帐号在另一个地点登录，您被迫下线。\n如果这不是您本人的操作，那么您的密码可能已泄露。\n建议您修改密码。");
            // The confirm and cancel buttons each get their own listener, and both only dismiss
            // the dialog.
            dialog.setShowConfirm(new ConfirmKickListener(dialog));
            dialog.setmCancelClickListener(new ConfirmKickListener(dialog));
            dialog.show();
        }
    }

    /**
     * Holds the dialog it was created for and closes just that dialog when clicked.
     */
    class ConfirmKickListener implements View.OnClickListener {

        private ConfirmDialog dialog;

        public ConfirmKickListener(ConfirmDialog dialog) {
            this.dialog = dialog;
        }

        @Override
        public void onClick(View v) {
            dialog.dismiss();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // The page name given to onPageStart here must match the one passed to onPageEnd in
        // onPause, so both use the same string resource.
        MobclickAgent.onPageStart(getString(R.string.login));
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getString(R.string.login));
        MobclickAgent.onPause(this);
    }

    private void initData(Bundle savedInstanceState) {

        try {

            // Any failure in this block, including a DAO that is not a LoginDaoImpl, is caught
            // below and only logged, which leaves the fields empty.
            loginDao = (LoginDaoImpl) DBHelper.getInstance().getDao(Login.class);
            Login lastUser = loginDao.getLastUser();
            List<Login> historyUser = getHistoryUser();
            if (historyUser != null && historyUser.size() > 0) {// 存在历史账号
                // The history arrow appears only when at least one stored login exists.
                ivHistoryUser.setVisibility(View.VISIBLE);
            }

            // Whenever an intent exists, its extras replace the saved state here, even when those
            // extras are null. Saved values therefore reach the fields through
            // onRestoreInstanceState instead.
            Bundle bundle = savedInstanceState;
            Intent intent = getIntent();
            if (null != intent) {
                bundle = intent.getExtras();
            }

            if (null != bundle) {

                String bundleUserName = bundle.getString("userName");
                // 去掉区号
                bundleUserName = removeAreaCodePrefix(bundleUserName);
                if (StringUtils.hasLength(bundleUserName)) {
                    if (historyUser != null && historyUser.size() > 0) {// 存在历史账号
                        for (Login login : historyUser) {
                            if (login != null) {
                              String historyUserName = removeAreaCodePrefix(login.getUserName());
                                if(StringUtils.hasLength(historyUserName)){
                                    if (bundleUserName.equals(historyUserName)) {
                                        // 获取密码
                                        bundle.putString("password", login.getPassword());
                                        break;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // With no usable user name in the bundle, the last stored user fills the
                    // fields instead.
                    bundle = loginLastUser(lastUser, bundle);
                }
            } else {
              bundle = loginLastUser(lastUser, bundle);
            }
            setData(bundle);
        } catch (Exception e) {
            logger.error(Utils.getStackTrace(e));
        }
    }

    /**
     * When a last user exists, returns a new bundle holding that user's name and password, then
     * copies in every key of the given bundle, so any key already present there wins. When there
     * is no last user, the given bundle is returned unchanged, possibly null.
     */
    private Bundle loginLastUser(Login lastUser, Bundle bundle) {
        Bundle merged = bundle;
        // 自动登录的用户名及密码
        if (null != lastUser) {
          merged = new Bundle();
          merged.putString("userName", lastUser.getUserName());
          merged.putString("password", lastUser.getPassword());
          if(null != bundle){
            merged.putAll(bundle);
          }
        }
        return merged;
    }

    private String removeAreaCodePrefix(String userName) {
        // Only the first matching prefix is handled, tested in the order +86, 86, +852, 852. For
        // example, "+8613800000000" becomes "13800000000".
        if(StringUtils.hasLength(userName)){
            // 如果手机号输入了区号
            // 1.+86
            if (userName.startsWith("+86")) {
                userName = userName.replace("+86", ""); // 去掉区号
            } else if (userName.startsWith("86")) {
                userName = userName.replace("86", ""); // 去掉区号
            // 2.+852
            } else if (userName.startsWith("+852")) {
                userName = userName.replace("+852", ""); // 去掉区号
            } else if (userName.startsWith("852")) {
                userName = userName.replace("852", ""); // 去掉区号
            }
        }
        return userName;
    }

    private void setData(Bundle data) {
        if (data != null) {
            String username = data.getString("userName");
            String password = data.getString("password");

            // 填充手机号和邮件
            if (!TextUtils.isEmpty(username)) {
                // A mobile number goes through a Login object so that getPhoneNumber and
                // getAreaCode split it into the local number and the area code. The area code's
                // display code becomes tvAreaCode's text and its real code becomes the tag.
                if (StringUtils.checkMobile(username)) {
                    Login login = new Login();
                    login.setUserName(username);
                    login.setPassword(password);
                    tvLoginType.setTag("phone");
                    etUserName.setInputType(InputType.TYPE_CLASS_PHONE);
                    this.etUserName.addTextChangedListener(phoneNumTextWatcher);
                    this.etUserName.setText(login.getPhoneNumber());
                    tvAreaCode.setText(login.getAreaCode().getCode());
                    tvAreaCode.setTag(login.getAreaCode().getRealCode());
                } else {
                    // Any name that is not a mobile number is treated as email here;
                    // showViewByNameType below then settles the final tag.
                    tvLoginType.setTag("email");
                    etUserName.setInputType(InputType.TYPE_CLASS_TEXT);
                    this.etUserName.addTextChangedListener(otherTextWatcher);
                    this.etUserName.setText(username);
                }
            }

            // 填充密码
            if (!TextUtils.isEmpty(password)) {
                this.etPassword.setText(password);
            }
            // Called after the fields are filled. It re-derives the tag from the name, so a name
            // that is neither a valid email nor a mobile number, or a null name, ends in phone
            // mode.
            showViewByNameType(username);
            // 设置登录按钮是否可用
            setLoginBtnEnable();
        }
    }

    /**
     * 根据用户名类型(邮箱或手机号)切换显示
     */
    private void showViewByNameType(String username) {
        // The label of tvLoginType always names the other mode, the one that a tap switches to,
        // while its tag names the current mode.
        if (StringUtils.hasLength(username) && StringUtils.checkEmail(username)) {
            tvAreaCode.setVisibility(View.GONE);
            tvEmail.setVisibility(View.VISIBLE);
            tvLoginType.setTag("email");
            tvLoginType.setText(R.string.login_type_phone);
        } else {
            tvAreaCode.setVisibility(View.VISIBLE);
            tvEmail.setVisibility(View.GONE);
            tvLoginType.setTag("phone");
            tvLoginType.setText(R.string.login_type_email);
        }
        setLoginHint();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
      // Saves the name with dashes and spaces removed, under the same "userName" and "password"
      // keys that setData reads back.
      outState.putString("userName", getUserName());
      outState.putString("password", etPassword.getText().toString());
      super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Refills the fields from the saved bundle through the same setData path that initData
        // uses.
        setData(savedInstanceState);
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void findView() {
        // 调用父类的findView方法
        super.findView();
        btnLogin = (Button) findViewById(R.id.btn_login);
        rlLogin = (RelativeLayout) findViewById(R.id.rl_login);
        userNameLayout = (LinearLayout) findViewById(R.id.ll_username);

        etUserName = (EditText) findViewById(R.id.et_username);
        // Both username watchers are created here once; the mode switches only attach and detach
        // these same instances.
        phoneNumTextWatcher = new ExTextWatcher(etUserName);
        otherTextWatcher = new ExPwdTextWatcher(etUserName);
        etUserName.setInputType(InputType.TYPE_CLASS_TEXT);
        etPassword = (EditText) findViewById(R.id.et_password);
        ivClearUserName = (ImageView) findViewById(R.id.iv_clear_user);
        ivClearPassword = (ImageView) findViewById(R.id.iv_clear_password);

        ivHistoryUser = (ImageView) findViewById(R.id.iv_history_user);
        ivHistoryUser.setTag("down");

        tvPasswordForget = (TextView) findViewById(R.id.tv_password_forget);

        // 邮件
        tvEmail = (TextView) findViewById(R.id.tv_email);
        tvAreaCode = (TextView) findViewById(R.id.iv_login_area_code);
        tvLoginType = (TextView) findViewById(R.id.iv_login_type);

        // The screen starts in email mode, matching the email watcher that setListener attaches.
        tvLoginType.setTag("email");

    }

    @Override
    protected void setListener() {
        // 调用父类的setListener方法
        super.setListener();
        rlLogin.setOnClickListener(this);
        ivHistoryUser.setOnClickListener(this);
        ivClearUserName.setOnClickListener(this);
        ivClearPassword.setOnClickListener(this);
        etUserName.setOnFocusChangeListener(this);
        etPassword.setOnFocusChangeListener(this);

        this.etUserName.addTextChangedListener(otherTextWatcher);
        // The password watcher does no formatting; it only refreshes the icons, hint and button on
        // every keystroke.
        etPassword.addTextChangedListener(new ExPwdTextWatcher(etPassword));
        btnLogin.setOnClickListener(this);
        tvPasswordForget.setOnClickListener(this);
        tvAreaCode.setOnClickListener(this);
        tvLoginType.setOnClickListener(this);

        // 改变登录环境
        changeLoginCondition();
    }

    @Override
    protected void onTvLeftClick() {
        // CLEAR_TOP removes any activities above an existing promotion screen instance before it
        // is shown, and this screen then finishes.
        Intent commonIntent = new Intent(LoginActivity.this, MarketingPromotionActivity.class);
        commonIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(commonIntent);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back performs the same return as the top-bar back icon, and the key event is still
        // passed on to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) { // 登陆界面返回按钮
            Intent commonIntent = new Intent(LoginActivity.this, MarketingPromotionActivity.class);
            commonIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(commonIntent);
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_clear_user:
                etUserName.setText(null);
                setLoginHint();
                break;
            case R.id.iv_history_user:// 弹出历史用户
                showHistoryUserList();
                break;
            case R.id.iv_clear_password:
                etPassword.setText(null);
                break;
            case R.id.btn_login:

                // Repeated taps within the window that Utils uses are logged and ignored, so only
                // one login request is sent.
                if (Utils.isFastDoubleClick()) { //防止快速双击
                    logger.error("Login button click double");
                    break;
                }

                ViewHelper.retractKeyboard(this);
                goLogin();

                break;
            case R.id.rl_login:
                ViewHelper.retractKeyboard(this);
                // A tap on the background hides the keyboard, hides both clear icons and moves
                // focus away from the fields.
                resetViewState();
                break;
            case R.id.iv_login_area_code:
                showAreaDialog();
                break;
            case R.id.tv_password_forget:
                ViewHelper.retractKeyboard(this);
                Intent intent = new Intent(this, ForgetPasswordAccountActivity.class);
                startActivity(intent);
                break;
            case R.id.iv_login_type:
                switchLoginType();
                break;
            default:
                break;
        }
    }

    private void switchLoginType() {
        // The current tag picks the direction: phone switches to email, and anything else switches
        // to phone.
        if (((String) tvLoginType.getTag()).equals("phone")) {
          tvAreaCode.setVisibility(View.GONE);
          tvEmail.setVisibility(View.VISIBLE);
          tvLoginType.setTag("email");
          tvLoginType.setText(R.string.login_type_phone);
          etUserName.setHint(R.string.login_account_email_hint);
          // The phone watcher is removed before the email input type is set, so that phone
          // formatting stops applying to the field.
          etUserName.removeTextChangedListener(phoneNumTextWatcher);
          etUserName.setInputType(InputType.TYPE_CLASS_TEXT);
          etUserName.addTextChangedListener(otherTextWatcher);

          // 切换输入类型时保持历史用户登录
          if (!StringUtils.hasLength(getUserName())) {
              List<Login> historyUser = getHistoryUser();
              if (historyUser != null && historyUser.size() > 0) {// 存在历史账号
                  for (Login login : historyUser) {
                      String userName = login.getUserName();
                      if (StringUtils.checkEmail(userName)) {
                          etUserName.setText(login.getUserName());
                          // 填充密码
                          etPassword.setText(login.getPassword());
                          break;
                      }
                  }
              }
          } else {
              // When a name was already typed, it is kept with dashes and spaces stripped, and the
              // cursor moves to its end.
              etUserName.setText(getUserName());
              etUserName.setSelection(etUserName.getText().toString().length());
          }
        } else {
          tvAreaCode.setVisibility(View.VISIBLE);
          tvEmail.setVisibility(View.GONE);
          tvLoginType.setTag("phone");
          tvLoginType.setText(R.string.login_type_email);
          etUserName.setHint(R.string.login_account_phone_hint);
          etUserName.removeTextChangedListener(otherTextWatcher);
          etUserName.setInputType(InputType.TYPE_CLASS_PHONE);
          etUserName.addTextChangedListener(phoneNumTextWatcher);

          if (!StringUtils.hasLength(getUserName())) {
              // 切换输入类型时保持历史用户登录
              List<Login> historyUser = getHistoryUser();
              if (historyUser != null && historyUser.size() > 0) {// 存在历史账号
                  for (Login login : historyUser) {
                      String userName = login.getUserName();
                      if (StringUtils.checkMobile(userName)) {
                          // Mirrors setData: the stored name supplies the area code text and tag,
                          // and the local number goes into the field.
                          tvAreaCode.setText(login.getAreaCode().getCode());
                          tvAreaCode.setTag(login.getAreaCode().getRealCode());
                          etUserName.setText(login.getPhoneNumber());
                          // 填充密码
                          etPassword.setText(login.getPassword());
                          break;
                      }
                  }
              }
          } else {
              // Writing the text back lets the newly attached phone watcher format it.
              etUserName.setText(getUserName());
          }
        }
        setLoginHint();
        setLoginBtnEnable();
    }

    private void showAreaDialog() {

        List<PhoneAreaCode> items = new ArrayList<PhoneAreaCode>();

        // The two resource arrays are paired by index, so area_code must be at least as long as
        // area_name. Any pair with an empty code is left out of the list.
        String[] areaNameArray = getResources().getStringArray(R.array.area_name);
        String[] areaCodeArray = getResources().getStringArray(R.array.area_code);
        for (int i = 0; i < areaNameArray.length; i++) {
            if (!TextUtils.isEmpty(areaCodeArray[i])) {
                items.add(new PhoneAreaCode(areaNameArray[i], areaCodeArray[i]));
            }
        }

        dialogArea = new AreaListDialogFragment();
        dialogArea.setAdapter(new AreaAdapter(items, R.layout.area_code_list_item));
        dialogArea.setOnItemClickListener(this);
        dialogArea.show(getFragmentManager(), "registerAreaDialog");
    }

    private void goLogin() {
        // Dashes and spaces are already gone from getUserName, so trimming here only removes
        // surrounding whitespace.
        String username = StringUtils.trimWhitespace(getUserName());
        String password = StringUtils.trimWhitespace(etPassword.getText().toString());
        if (!StringUtils.hasLength(username)) {
            logger.error("username is null");
            Utils.showToast(R.string.login_error_account_empty);
        } else if (!StringUtils.hasLength(password)) {
            logger.error("No input password");
            Utils.showToast(R.string.login_error_password_empty);
        } else {

            // 如果输入格式不匹配
            if (tvLoginType.getTag().equals("phone") && !StringUtils.checkMobile(tvAreaCode.getText().toString(), username)) {
                logger.error("Type is phone, but input is not -> loginType = " + tvLoginType.getTag() + "; areaCode = " + tvAreaCode.getText().toString() + "; username = " + username);
                Utils.showToast(R.string.login_error_not_phone_number);
            } else if (tvLoginType.getTag().equals("email") && !StringUtils.checkEmail(username)) {
                logger.error("Type is email, but input is not -> loginType = " + tvLoginType.getTag() + "; username = " + username);
                Utils.showToast(R.string.login_error_not_email);
            } else {
                // 登陆
                showViewByNameType(username);
                if (tvLoginType.getTag().equals("phone")) {
                    // For a +86 area code the bare number is sent. For any other code,
                    // tvAreaCode's tag value is prepended to the number.
                    if (!tvAreaCode.getText().equals("+86")) {
                        username = ((String) tvAreaCode.getTag()).concat(username);
                    }
                }
                try {
                    execLoginTask(username, password);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void setLoginHint() {
        // The hint follows the tag; a null tag would throw here, but findView always sets one.
        if (((String) tvLoginType.getTag()).equals("email")) {
            etUserName.setHint(R.string.login_account_email_hint);
        } else {
            etUserName.setHint(R.string.login_account_phone_hint);
        }
    }

    private void resetViewState() {
        ivClearUserName.setVisibility(View.GONE);
        ivClearPassword.setVisibility(View.GONE);
        rlLogin.requestFocus();

    }

    /**
     * Removes the separators that phone formatting inserts, so "138-0000-0000" becomes
     * "13800000000" for validation, saving and comparison.
     */
    private String getUserName(){
        return etUserName.getText().toString().replaceAll("\\-","").replaceAll(" ","") ;
    }

    private void displayOperationTag(View view, boolean hasFocus) {

        // Watchers and the area picker pass a null view, which skips the icon logic but still
        // refreshes the hint and button below.
        if (view != null) {
            switch (view.getId()) {
                case R.id.et_username:
                    String uName = getUserName().trim();
                    if (StringUtils.hasLength(uName)) {
                        ivClearUserName.setVisibility(View.VISIBLE);
                        // The clear icon shows only on the field that has focus and text; focusing
                        // the username field also hides the password field's icon.
                        if (hasFocus) {
                            ivClearPassword.setVisibility(View.GONE);
                            ivClearUserName.setVisibility(View.VISIBLE);
                        } else {
                            ivClearUserName.setVisibility(View.GONE);
                        }
                    } else {
                        // Focus moving on or off an empty username field also wipes the password.
                        this.etPassword.setText(null);
                        ivClearUserName.setVisibility(View.GONE);
                    }
                    break;
                case R.id.et_password:
                    if (StringUtils.hasLength(etPassword.getText())) {
                        ivClearPassword.setVisibility(View.VISIBLE);
                        if (hasFocus) {
                            ivClearUserName.setVisibility(View.GONE);
                            ivClearPassword.setVisibility(View.VISIBLE);
                        } else {
                            ivClearPassword.setVisibility(View.GONE);
                        }
                    } else {
                        ivClearPassword.setVisibility(View.GONE);
                    }
                    break;
            }
        }
        setLoginHint();
        setLoginBtnEnable();
    }

    private void setLoginBtnEnable() {

        String username = getUserName().trim();
        String password = etPassword.getText().toString().trim();

        // Applies the same rules as goLogin: both fields are non-empty, and the name is an email
        // in email mode or a mobile number valid for the current area code in phone mode.
        this.btnLogin
                .setEnabled(StringUtils.hasLength(username)
                        && StringUtils.hasLength(password)
                        && (
                        (tvLoginType.getTag().equals("email") && StringUtils.checkEmail(username))
                                || (tvLoginType.getTag().equals("phone") && StringUtils.checkMobile(this.tvAreaCode.getText().toString(), username))
                        )
                );
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // Only the two EditTexts register this listener, so the cast holds. The cursor moves to
        // the end of the text on every focus change.
        EditText et = (EditText) view;
        et.setSelection(et.getText().length());
        displayOperationTag(view, hasFocus);
    }

    private void showHistoryUserList() {
        // Does nothing while the popup is already showing, so repeated taps do not stack popups.
        if (popupWindow == null || !popupWindow.isShowing()) {
            // The arrow flips to up before the popup opens; onDismiss flips it back down.
            if (ivHistoryUser.getTag().equals("down")) {
                ivHistoryUser.setImageResource(R.mipmap.icon_more_up);
                ivHistoryUser.setTag("up");
            }
            List<Login> items = getHistoryUser();
            if (items != null && items.size() > 0) {
                if (contentView == null) {
                    contentView = (LinearLayout) View.inflate(this, R.layout.history_user, null);
                }
                if (lvHistoryUser == null) {
                    lvHistoryUser = (ListView) contentView.findViewById(R.id.lv_history_user);
                }
                if (popupWindow == null) {
                    WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                    // The popup spans the full display width and sizes its height to the list.
                    popupWindow = new PopupWindow(contentView, windowManager.getDefaultDisplay().getWidth(), LinearLayout.LayoutParams.WRAP_CONTENT);
                    popupWindow.setOnDismissListener(this);
                }
                // The adapter is built once over the cached history list; later displays only tell
                // it to refresh from that same list.
                if (adapter == null) {
                    adapter = new HistoryUserAdapter(this, items);
                    adapter.setDeleteUserObserver(new HistoryUserAdapter.DeleteUserObserver() {

                        @Override
                        public void onUserDeleted(String userName) {

                            // A deleted entry also clears the login fields when they hold that
                            // user.
                            clearUserNamePassword(userName);
                        }

                        @Override
                        public void onConfirmDelete() {
                            popupWindow.dismiss();
                        }
                    });
                    lvHistoryUser.setAdapter(adapter);
                } else {
                    adapter.notifyDataSetChanged();
                }
                // A fresh item listener is attached on each display, bound to the same cached list
                // that the adapter uses.
                lvHistoryUser.setOnItemClickListener(new OnUserItemClickListener(items));
                popupWindow.setFocusable(true);
                popupWindow.setOutsideTouchable(false);
                popupWindow.setBackgroundDrawable(new BitmapDrawable());
                popupWindow.setAnimationStyle(R.style.PopupAnimation_top_in_out);
                // Drops down directly below the username row.
                popupWindow.showAsDropDown(userNameLayout);

            }
        }
    }

    class OnUserItemClickListener implements AdapterView.OnItemClickListener {

        private List<Login> items;

        public OnUserItemClickListener(List<Login> items) {
            this.items = items;
        }

        @Override
        public void onItemClick(AdapterView<?> arg0, View view, final int postion, long id) {
            // Dismissing first runs onDismiss, which resets the arrow before the fields change.
            popupWindow.dismiss();

            // The position indexes the same list that the adapter shows, so the row and the entry
            // match.
            Login login = items.get(postion);
            if(StringUtils.checkMobile(login.getUserName())){
                tvAreaCode.setText(login.getAreaCode().getCode());
                tvAreaCode.setTag(login.getAreaCode().getRealCode());
                tvLoginType.setTag("phone");
                etUserName.setInputType(InputType.TYPE_CLASS_PHONE);
                etUserName.addTextChangedListener(phoneNumTextWatcher);
                etUserName.setText(login.getPhoneNumber());
            }else{
                tvLoginType.setTag("email");
                etUserName.setInputType(InputType.TYPE_CLASS_TEXT);
                etUserName.addTextChangedListener(otherTextWatcher);
                etUserName.setText(login.getUserName());

            }
            etPassword.setText(login.getPassword());
            etUserName.setSelection(getUserName().length());
            // Sets the final mode tag, label and hint from the stored name, after the field text
            // is in place.
            showViewByNameType(login.getUserName());
            // 设置登录按钮是否可用
            setLoginBtnEnable();

        }
    }

    public void clearUserNamePassword(String pusUserName) {
        String currentUserName = getUserName().trim();
        // Uses endsWith because stored names may carry an area code while the field holds only the
        // local number: a stored "+8613800000000" matches a field of "13800000000".
        if (StringUtils.hasLength(currentUserName) && pusUserName.endsWith(currentUserName)) {
            etUserName.setText(null);
            etPassword.setText(null);
            if (((String) tvLoginType.getTag()).equals("phone")) {
                etUserName.setHint(R.string.login_account_phone_hint);
            } else {
                etUserName.setHint(R.string.login_account_email_hint);
            }
            // Once the last history row is gone, the history arrow is hidden.
            ListAdapter adapter = lvHistoryUser.getAdapter();
            if (adapter != null) {
                if (adapter.getCount() == 0) {
                    ivHistoryUser.setVisibility(View.GONE);
                }
            }
        }
    }
    /**
     * count and isBackground are shared with the title tap counter in changeLoginCondition.
     */
    private int count = 0;
    private boolean isBackground = false;
    /**
     * The second argument carries the password; it is sent as "pwd". Nothing is sent unless both
     * values are non-empty.
     */
    private void execLoginTask(String username, String alias) throws Exception {
        if (StringUtils.hasLength(username) && StringUtils.hasLength(alias)) {
            logger.debug("username is " + username);
            // Shows the progress dialog; every callback path below closes it, whether it succeeds,
            // fails or redirects.
            Utils.showDialog(this, false);
            // Cancels any previous login request so that only the latest attempt can deliver
            // callbacks.
            if (null != loginRequestResult) {
                loginRequestResult.cancle();
            }

            // 如果手机号输入了区号
            // 1.+86
            if (username.startsWith("+86")) {
                username = username.replaceFirst("\\+86", ""); // 去掉区号
            } else if (username.startsWith("86")) {
                username = username.replaceFirst("86", ""); // 去掉区号
            }

            Map<String, String> paramsMap = new HashMap<String, String>();
            paramsMap.put("username", username);
            paramsMap.put("pwd", alias);
            this.loginRequestResult = HttpRequestProxy.getInstance().request(
                    new TypeToken<Result<Login>>() {
                    }.getType(),
                    R.string.act_login, paramsMap, new LoginCallback.OnResultCheckListener() {
                        @Override
                        public void error() {
                            Utils.dismissDialog();
                        }
                        @Override
                        public void forwardMain() {
                            // A successful login leaves the user id in DataUtils; if that id is
                            // empty, the flow stops after closing the dialog.
                            String userId = String.valueOf(DataUtils.getUserId());
                            if (!StringUtils.hasLength(userId)) {
                                Utils.dismissDialog();
                            } else {
                                // The finished login request is cancelled and cleared before the
                                // base-data request replaces it.
                                if (null != loginRequestResult) {
                                    loginRequestResult.cancle();
                                    loginRequestResult = null;
                                }
                                Map<String, String> paramsMap = new HashMap<String, String>();
                                paramsMap.put("userId", String.valueOf(DataUtils.getUserId()));
                                // Only the no-argument success callback opens the main screen and
                                // finishes this one; every other outcome just closes the dialog
                                // and leaves the user on this screen.
                                baseDataRequestResult = HttpRequestProxy.getInstance().request(
                                        new TypeToken<Result<BaseData>>() {
                                        }.getType(),
                                        R.string.act_get_base_data, paramsMap,
                                        new GetBaseDataCallback.OnResultCheckListener() {

                                            @Override
                                            public void error() {
                                                Utils.dismissDialog();
                                            }

                                            @Override
                                            public void success() {
                                                Utils.dismissDialog();
                                                Intent intent = new Intent(LoginActivity.this, MainPagerIndicatorActivity.class);
                                                startActivity(intent);
                                                finish();
                                            }

                                            @Override
                                            public void success(BaseData data) {
                                                Utils.dismissDialog();
                                            }

                                            @Override
                                            public void responseError(int responseCode, String errorMessage) {
                                                Utils.dismissDialog();
                                            }

                                            @Override
                                            public void serverFailure(RetrofitError error) {
                                                Utils.dismissDialog();
                                            }

                                        }, Boolean.TRUE
                                );
                            }

                        }

                        @Override
                        public void forwardRegister() {
                            Utils.dismissDialog();
                            // The server's register outcome opens the registration screen, titled
                            // with the company-info string.
                            Intent intent = new Intent(LoginActivity.this, RegisterSubmitActivity.class);
                            intent.putExtra("title",getString(R.string.company_info_complete));
                            startActivity(intent);
                            finish();
                        }

                        @Override
                        public void forwardChooseTenant(Login login) {
                            Utils.dismissDialog();
                            // Passes the login result and this class's name, so that the tenant
                            // chooser receives the login and can tell which screen called it.
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("login", login);
                            bundle.putString("calling_activity", LoginActivity.class.getName());
                            Intent intent = new Intent(LoginActivity.this, ChooseTenantActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.putExtras(bundle);
                            startActivity(intent);
                            finish();
                        }

                        @Override
                        public void success(Login login) {
                            Utils.dismissDialog();
                        }

                        @Override
                        public void responseError(int responseCode, String errorMessage) {
                            Utils.dismissDialog();
                        }

                        @Override
                        public void serverFailure(RetrofitError error) {
                            Utils.dismissDialog();
                        }
                    },Boolean.TRUE);
        } else {
            // The password is logged only as "***" when present.
            logger.error("username is " + username + "; password is " + (StringUtils.hasLength(alias) ? "***" : alias) + "; They all can not be null");
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Cancels any pending login or base-data request and closes the progress dialog before the
        // activity is torn down.
        if (null != loginRequestResult) {
            loginRequestResult.cancle();
        }
        if (null != baseDataRequestResult) {
            baseDataRequestResult.cancle();
        }
        Utils.dismissDialog();
        // 调用父类方法
        super.onDestroy();
    }

    /**
     * 点击区号列表项时调用
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        dialogArea.dismiss();
        // The picked item supplies both the display code and the real code, the same pair that
        // setData and the history list write.
        tvAreaCode.setText(dialogArea.getAdapter().getItem(position).getCode());
        tvAreaCode.setTag(dialogArea.getAdapter().getItem(position).getRealCode());
        // The area code takes part in phone validation, so the login button is rechecked after
        // every pick.
        displayOperationTag(null, true);
    }

    /**
     * Keeps the parent's phone formatting in onTextChanged. The empty before and after overrides
     * stop the parent's versions of those two methods from running.
     */
    private final class ExTextWatcher extends PhoneNumberTextWatcher {

        private EditText view;

        public ExTextWatcher(EditText view) {
            super(view, 0);
            this.view = view;
        }

        @Override
        public void afterTextChanged(Editable arg0) {
        }

        @Override
        public void beforeTextChanged(CharSequence arg0, int arg1,
                                      int arg2, int arg3) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            super.onTextChanged(s, start, before, count);
            // Every formatted change refreshes the icons, hint and button.
            displayOperationTag(null, true);
        }
    }

    /**
     * Despite its name, it serves both the password field and the username field in email mode; it
     * only refreshes the screen state.
     */
    private final class ExPwdTextWatcher implements TextWatcher {
        private EditText view;

        public ExPwdTextWatcher(EditText view) {
            this.view = view;
        }

        @Override
        public void afterTextChanged(Editable arg0) {
        }

        @Override
        public void beforeTextChanged(CharSequence arg0, int arg1,
                                      int arg2, int arg3) {
        }

        @Override
        public void onTextChanged(CharSequence arg0, int arg1, int arg2,
                                  int arg3) {

            displayOperationTag(null, true);
        }
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.login;
    }

    /**
     * Public hook that closes the history popup if it has ever been created.
     */
    public void dismisPopupWindow() {
        if (popupWindow != null) {
            popupWindow.dismiss();
        }

    }

    @Override
    public void onDismiss() {
        // Fires however the popup closes, so the arrow icon and its "down" tag always match the
        // popup's state.
        if (ivHistoryUser != null) {
            ivHistoryUser.setImageResource(R.mipmap.icon_more_down);
            ivHistoryUser.setTag("down");
        }
    }

    private void changeLoginCondition() {
        // The first title tap opens a 4000 ms window. Counting taps from 1, the eighth tap inside
        // that window sees a count of 7, which is above 6, opens the list and resets the count.
        // When the window ends, the Handler clears both the count and the flag.
        this.getTopbarTitle().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!isBackground) {
                    isBackground = true;
                    new Handler(getMainLooper()) {
                        @Override
                        public void handleMessage(Message msg) {
                            super.handleMessage(msg);
                            isBackground = false;
                            count = 0;

                        }
                    }.sendEmptyMessageDelayed(0, 4000);
                } else {
                    if (count > 6) {
                        showLoginList();
                        count = 0;
                    }
                }
                count += 1;
            }
        });
    }

    private void showLoginList() {
        // The labels and the Config.Web values are parallel arrays: a pick at position i writes
        // webConfig[i] into the static Config.Web.DEFAULT.
        final String[] setList = {"开发环境", "测试环境", "正式环境", "模拟环境"};
        final Config.Web[] webConfig = {Config.Web.dev, Config.Web.test, Config.Web.release, Config.Web.simulate};
        List<DialogItemWithColorAdapter.ItemWithColor> itemWithColors = new ArrayList<DialogItemWithColorAdapter.ItemWithColor>();
        for (int i = 0; i < setList.length; i++) {
            itemWithColors.add(new DialogItemWithColorAdapter.ItemWithColor(setList[i], R.color.dialog_bg_normal));
        }
        final ListDialog mDialog = new ListDialog(this);
        mDialog.setAdapter(new DialogItemWithColorAdapter(this, itemWithColors));
        mDialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mDialog != null) {
                    mDialog.dismiss();
                }

                Config.Web.DEFAULT = webConfig[position];
            }
        });

        // Turns off cancel-on-outside-touch for the dialog, so only a list pick closes it.
        mDialog.setResetDiglogListener(new ListDialogFragment.ResetDialog() {

            @Override
            public void callBackDialog(Dialog dialog) {
                if (dialog != null) {
                    dialog.setCanceledOnTouchOutside(false);
                }
            }
        });
        mDialog.show();
    }
}
