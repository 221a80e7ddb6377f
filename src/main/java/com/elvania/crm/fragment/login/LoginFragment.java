/*
 * Runs the main login page inside the pre-login pager. It fills the user name and password fields
 * from launch extras or the stored login history. The login button is enabled only when both
 * fields are filled and the user name is a mobile number or an email. A click either registers an
 * experience account or requests runtime permissions and then posts the login request, whose
 * callback leads to device-code checking, company info completion, tenant choice or an error
 * dialog. Other buttons switch the activity's shared pager to the register, experience or
 * password-recovery page. onCreateView must bind the views, and onActivityCreated must set the
 * activity, pager and DAO, before refreshData will do anything.
 */
package com.elvania.crm.fragment.login;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;
import com.elvania.crm.activity.ChooseTenantActivity;
import com.elvania.crm.activity.MainPagerIndicatorActivity;
import com.elvania.crm.activity.login.PreLoginActivity;
import com.elvania.crm.activity.login.RegisterSubmitActivity;
import com.elvania.crm.adapter.HistoryUserAdapter;
import com.elvania.crm.checkoutinfo.CheckoutInfoModule;
import com.elvania.crm.data.model.BaseData;
import com.elvania.crm.data.model.Login;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.callback.GetBaseDataCallback;
import com.elvania.crm.retrofit.callback.LoginCallback;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.storage.DBHelper;
import com.elvania.crm.storage.MainApplication;
import com.elvania.crm.storage.PrefercesService;
import com.elvania.crm.storage.dao.LoginDaoImpl;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.Utils;
import com.elvania.crm.util.ViewHelper;
import com.elvania.crm.util.login.LoginUtil;
import com.elvania.crm.util.permission.PermissionUtils;
import com.elvania.crm.util.permission.PermissionsResultListener;
import com.elvania.crm.widget.LoginViewPager;
import com.elvania.crm.widget.PhoneNumberTextWatcher;
import com.elvania.crm.widget.customer.ConfirmDialog;
import com.elvania.saas.crm.R;

import java.sql.SQLException;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit.RetrofitError;

/**
 * Main Login Page
 */
public class LoginFragment extends BaseLoginFragment implements View.OnClickListener, View.OnFocusChangeListener, PermissionsResultListener {
    private final Logger logger = LoggerFactory.getLogger(getClass());

    private LinearLayout rootView;
    private LinearLayout userNameLayout;
    private EditText etUserName;
    private ImageView ivClearUserName;
    private EditText etPassword;
    private ImageView ivClearPassword;
    private ImageView ivHistoryUser;
    private CheckBox ivDisplayPwd;
    private Button btnLogin;
    private TextView tvExperience;
    private TextView tvRegetPwd;
    private TextView tvRegister;

    /**
     * Pager owned by the activity, looked up in onActivityCreated; the navigation handlers put it
     * on page 2 after asking the activity to place the wanted fragment there.
     */
    private LoginViewPager viewPager;
    /**
     * The popup, its content view, its list and the adapter below are built the first time the
     * history list opens and reused on every later opening.
     */
    private PopupWindow popupWindow;
    private LinearLayout contentView;
    private ListView lvHistoryUser;
    /**
     * Set in onActivityCreated, so it is null before that callback and the view handlers rely on
     * it having run.
     */
    private PreLoginActivity activity;
    /**
     * Stays null if the DAO lookup throws; refreshData and getHistoryUser then do nothing.
     */
    private LoginDaoImpl loginDao;
    /**
     * Handle of the in-flight login request; a new login cancels it first, and onDestroyView
     * cancels it too.
     */
    private RequestResult<Login> loginRequestResult;
    private HistoryUserAdapter adapter;
    /**
     * Filled once by getHistoryUser and sorted newest first. showHistoryUserList reads this field
     * directly, so the list shows only if it was loaded earlier.
     */
    private List<Login> historyLoginList = null;
    /**
     * Set when the kick-out dialog is shown and never reset in this class, so one fragment
     * instance shows that dialog at most once.
     */
    private boolean mDialogShow = false;

    /**
     * Request code handed to the permission helper for the login permission set and matched again
     * in onRequestPermissionsResult.
     */
    private static final int RC_LOCATION_CONTACTS_PERM = 0x65;
    /**
     * Request code given to the settings dialog that opens when the login permissions are denied.
     */
    private static final int RC_SETTINGS_SCREEN = 0x7D;

    /**
     * Handle of the experience registration request; a new registration cancels the previous one.
     */
    private RequestResult<String> registerRequestResult;
    /**
     * Created at the end of onActivityCreated and used after a successful login to start the
     * device-code check.
     */
    private CheckoutInfoModule checkoutInfoModule;

    /** 体验类型，-1 为普通登录 */
    private int experienceType = -1;
    private RequestResult<BaseData> baseDataRequestResult;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // initView reads experienceType to choose the button label, so setExperienceType has to be
        // called before the view is created.
        View rootView = inflater.inflate(R.layout.fragment_login, container, false);
        initView(rootView);
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // The order matters: activity, pager and DAO must exist before refreshData, which returns
        // early without the DAO. If the DAO lookup throws, the stack trace is printed and the
        // fields stay empty.
        super.onActivityCreated(savedInstanceState);
        this.activity = (PreLoginActivity) getActivity();
        this.viewPager = (LoginViewPager) activity.findViewById(R.id.view_pager_login);
        try {
            this.loginDao = (LoginDaoImpl) DBHelper.getInstance().getDao(Login.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        refreshData(activity.getIntent().getExtras());
        // Runs after refreshData so that, for experience types, the history arrow ends up hidden
        // even if refreshData showed it.
        deaExperienceLoginUi();
        checkoutInfoModule = new CheckoutInfoModule(getActivity());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The helper compares the code and then calls onPermissionGranted or onPermissionDenied on
        // this listener.
        PermissionUtils.getInstance().onRequestPermissionsResult(RC_LOCATION_CONTACTS_PERM, requestCode, permissions, grantResults, this);
    }

    /**
     * 根据踢人动作显示对话框
     */
    private void checkKickout(boolean kickout) {
        // A true flag shows the forced-offline notice only if it has not been shown before. Both
        // dialog buttons just close it.
        if (kickout && !mDialogShow) {
            mDialogShow = true;
            // 踢人的时候.弹出对话框
            ConfirmDialog dialog = new ConfirmDialog(activity);
            dialog.setCenter(true);
            // An empty cancel text is passed, leaving confirm as the only labelled button.
            dialog.setmCancelText("");
            dialog.setMessageText("您的帐号在另一个地点登录，您被迫下线。\n如果这不是您本人的操作，那么您的密码可能已泄露。\n建议您修改密码。");
            dialog.setShowConfirm(new ConfirmKickListener(dialog));
            dialog.setmCancelClickListener(new ConfirmKickListener(dialog));
            dialog.show();
        }
    }

    /**
     * Closes the dialog it was built with; the same kind of listener is used for both buttons of
     * the kick-out dialog.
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
    public void onPermissionGranted() {
        try {
            // Reads the fields when permission is granted, so an edit made while the permission
            // prompt was open is included. Errors are only logged at debug level.
            this.execLoginTask(getUserName(), etPassword.getText().toString());
        } catch (Exception e) {
            logger.debug(Utils.getStackTrace(e));
        }
    }

    @Override
    public void onPermissionDenied() {
        // Denial never starts a login; it only offers the settings screen.
        PermissionUtils.getInstance().showSettingDialog(activity, RC_SETTINGS_SCREEN, this);
    }

    /**
     * * 初始化数据.当存在活动页面的时候，使用活动页面的数据进行数据的设置 将活动页面传递过来的数据、当前用户名的密码、密码框等数据设置成当前登录页面的数据
     */
    private void initData(Bundle data) {
        // A null bundle changes nothing, not even the login button state.
        if (data != null) {
            String username = data.getString("userName");
            if (!TextUtils.isEmpty(username)) {
                // A stored user name is shown in the mobile display format; getUserName later
                // strips the hyphens and spaces again.
                etUserName.setText(StringUtils.formatMobileNumberMode01(username));
            }
            String password = data.getString("password");
            if (!TextUtils.isEmpty(password)) {
                etPassword.setText(password);
            }
            // Runs after both fields are set, so the button state matches the filled values. The
            // kick-out flag is false when absent.
            setLoginBtnEnable();
            boolean kickout = data.getBoolean("kickout", false);
            checkKickout(kickout);
        }
    }

    /**
     * Builds the last user's credentials and then copies the incoming bundle over them, so
     * incoming keys win. For example, {kickout:true} becomes the last user's name and password
     * plus kickout. With no last user the incoming bundle is returned unchanged, even if it is
     * null.
     */
    private Bundle loginLastUser(Login lastUser, Bundle bundle) {
        Bundle newBundle = bundle;
        if (lastUser != null) {
            Bundle b = new Bundle();
            b.putString("userName", lastUser.getUserName());
            b.putString("password", lastUser.getPassword());
            if (bundle != null) {
                b.putAll(bundle);
            }
            newBundle = b;
        }
        return newBundle;
    }

    @Override
    public void refreshData(Bundle bundle) {
        // Guard for calls made before the views are bound or the DAO is ready; nothing is cleared
        // in that case.
        if (etPassword == null || etUserName == null || this.ivHistoryUser == null || this.loginDao == null) {
            return;
        }
        // Fields are cleared first so values from an earlier user never stay when the new bundle
        // lacks them.
        etUserName.setText(null);
        etPassword.setText(null);
        // 准备显示最新记录登录的用户。登录第一次登录的时候。取离线登录用户
        Login lastUser = loginDao.getLastUser();
        // 准备记住最近校验过的用户密码
        List<Login> historyUser = getHistoryUser();
        // This only ever shows the arrow; an empty history leaves its current visibility
        // unchanged.
        if (historyUser != null && historyUser.size() > 0) {
            ivHistoryUser.setVisibility(View.VISIBLE);
        }
        if (bundle != null) {// 登录用户已经修改。不一定是离线用户。可能是切换的各户
            String bundleUserName = bundle.getString("userName");
            String password = bundle.getString("password");
            // With a name but no password, the password is looked up by exact name match and
            // written into the caller's bundle. If nothing matches, only the name is filled. In
            // every other case the last user is merged in, and any name or password already in the
            // bundle overrides it.
            if (StringUtils.hasLength(bundleUserName) && !StringUtils.hasLength(password)) {
                // 只有用户名没有密码时，从历史用户中取密码
                if (historyUser != null && historyUser.size() > 0) {
                    for (Login item : historyUser) {
                        if (null != item) {
                            String userName = item.getUserName();
                            if (StringUtils.hasLength(userName) && bundleUserName.equals(userName)) {
                                bundle.putString("password", item.getPassword());
                                break;
                            }
                        }
                    }
                }
            } else {
                bundle = loginLastUser(lastUser, bundle);
            }
        } else {
            bundle = loginLastUser(lastUser, bundle);
        }
        initData(bundle);
    }

    public void setHistoryArrowImageViewVisible(int visibility) {
        // Experience types 100 and 101 always hide the arrow, whatever visibility is passed in.
        // Otherwise the value is applied only when there is some history.
        if (this.experienceType == 100 || this.experienceType == 101) {
            ivHistoryUser.setVisibility(View.GONE);
        } else {
            if (ivHistoryUser != null && getHistoryUser() != null && getHistoryUser().size() > 0) {
                ivHistoryUser.setVisibility(visibility);
            }
        }
    }

    private List<Login> getHistoryUser() {
        // Loaded from the DAO only once per fragment. Later DAO changes, including deletions, are
        // not reloaded here.
        if (historyLoginList == null && this.loginDao != null) {
            historyLoginList = loginDao.getAllData();
            if (historyLoginList != null && !historyLoginList.isEmpty()) {
                Collections.sort(historyLoginList, new Comparator<Login>() {
                    @Override
                    public int compare(Login lhs, Login rhs) {
                        Long lhsTime = lhs.getUpdateTime();
                        Long rhsTime = rhs.getUpdateTime();
                        // Entries without an update time compare as equal to anything.
                        if (lhsTime == null || rhsTime == null) {
                            return 0;
                        }
                        // Larger time first: 200 vs 100 returns -1, so the entry updated at 200
                        // sorts ahead of the one at 100.
                        return lhsTime > rhsTime ? -1 : 1;
                    }
                });
            }
        }
        return historyLoginList;
    }

    private void initView(View rootView) {
        this.rootView = (LinearLayout) rootView.findViewById(R.id.root_view_login);
        // A tap on the background reaches onClick, which hides the keyboard and the clear icons.
        this.rootView.setOnClickListener(this);

        userNameLayout = (LinearLayout) rootView.findViewById(R.id.ll_username);
        etUserName = (EditText) rootView.findViewById(R.id.et_username);
        etUserName.setOnFocusChangeListener(this);
        // Subclass of the phone formatter; the super call in onTextChanged keeps its formatting,
        // and each change then rechecks the button state.
        this.etUserName.addTextChangedListener(new PhoneNumberTextWatcher(etUserName, 0) {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                super.onTextChanged(s, start, before, count);
                // A null view skips the clear-icon logic and only refreshes the login button.
                displayOperationTag(null, true);
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        // Plain text input, so email addresses can be typed as well as numbers.
        this.etUserName.setInputType(InputType.TYPE_CLASS_TEXT);
        this.ivClearUserName = (ImageView) rootView.findViewById(R.id.iv_clear_user);
        this.ivClearUserName.setOnClickListener(this);

        this.etPassword = (EditText) rootView.findViewById(R.id.et_password);
        this.etPassword.setOnFocusChangeListener(this);
        this.etPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                displayOperationTag(null, true);
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        this.ivClearPassword = (ImageView) rootView.findViewById(R.id.iv_clear_password);
        this.ivClearPassword.setOnClickListener(this);

        this.ivHistoryUser = (ImageView) rootView.findViewById(R.id.iv_history_user);
        this.ivHistoryUser.setOnClickListener(this);
        // The "down"/"up" tag records the arrow state; showHistoryUserList and the popup's dismiss
        // listener flip it.
        this.ivHistoryUser.setTag("down");

        this.ivDisplayPwd = (CheckBox) rootView.findViewById(R.id.iv_display_password);
        ivDisplayPwd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Checked shows the password as visible text; unchecked sets the masked-password
                // variation together with the text class.
                if (isChecked) {
                    etPassword.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                } else {
                    etPassword.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                }
            }
        });
        this.btnLogin = (Button) rootView.findViewById(R.id.btn_login);
        this.btnLogin.setOnClickListener(this);

        this.tvExperience = (TextView) rootView.findViewById(R.id.btn_experience);
        this.tvExperience.setOnClickListener(this);

        this.tvRegetPwd = (TextView) rootView.findViewById(R.id.tv_password_reget);
        this.tvRegetPwd.setOnClickListener(this);

        this.tvRegister = (TextView) rootView.findViewById(R.id.btn_register);
        this.tvRegister.setOnClickListener(this);
        // Hides the experience button for certain build flavours.
        if ("PRD".equals("UAT") || "PRD".equals("VIP")) {
            this.tvExperience.setVisibility(View.GONE);
        }
        // Experience type 101 turns the main button into a register button; onClick then registers
        // instead of logging in.
        btnLogin.setText(this.experienceType == 101 ? R.string.register : R.string.login);
    }

    protected void setListener() {

    }

    private String getUserName() {
        // An email is returned as typed. Anything else loses hyphens and spaces, so "138-0000
        // 0000" becomes "13800000000".
        String userName = etUserName.getText().toString();
        if (!StringUtils.checkEmail(userName)) {
            userName = userName.replaceAll("\\-", "").replaceAll(" ", "");
        }
        return userName;
    }

    private void displayOperationTag(View view, boolean hasFocus) {
        // For the field whose focus changed: if it has text and focus, its clear icon shows and
        // the other field's icon hides; losing focus hides its icon. An empty field never shows
        // its icon.
        if (view != null) {
            switch (view.getId()) {
            case R.id.et_username:
                String uName = getUserName().trim();
                if (StringUtils.hasLength(uName)) {
                    ivClearUserName.setVisibility(View.VISIBLE);
                    if (hasFocus) {
                        ivClearPassword.setVisibility(View.GONE);
                        ivClearUserName.setVisibility(View.VISIBLE);
                    } else {
                        ivClearUserName.setVisibility(View.GONE);
                    }
                } else {
                    ivClearUserName.setVisibility(View.GONE);
                }
                break;
            case R.id.et_password:
                // The analytics event fires on every focus change of the password field, both
                // gaining and losing focus.
                MobclickAgent.onEvent(getContext(), "b_Password_input_box");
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
            default:
                break;
            }
        }
        setLoginBtnEnable();
    }

    private void setLoginBtnEnable() {
        String username = getUserName().trim();
        String password = etPassword.getText().toString().trim();
        boolean isNoEmpty = StringUtils.hasLength(username) && StringUtils.hasLength(password);
        // Both trimmed values must be non-empty and the user name must pass the mobile or email
        // check, so "abc" with any password keeps the button disabled.
        boolean isValidate = StringUtils.checkMobile(username) || StringUtils.checkEmail(username);
        btnLogin.setEnabled(isNoEmpty && isValidate);
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // The cast assumes only the two EditTexts register this listener. The cursor moves to the
        // end of the text on each focus change.
        EditText et = (EditText) view;
        et.setSelection(et.getText().length());
        displayOperationTag(view, hasFocus);
    }

    private void resetViewState() {
        ivClearUserName.setVisibility(View.GONE);
        ivClearPassword.setVisibility(View.GONE);
        // The root view takes focus so that neither input keeps it after a background tap.
        rootView.requestFocus();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.root_view_login:
            ViewHelper.retractKeyboard(activity);
            resetViewState();
            break;
        case R.id.iv_clear_user:
            etUserName.setText(null);
            break;
        case R.id.iv_history_user:
            showHistoryUserList();
            break;
        case R.id.iv_clear_password:
            etPassword.setText(null);
            break;
        case R.id.tv_password_reget:
            MobclickAgent.onEvent(getContext(), "b_Forget_password");
            forwardPasswordReget();
            break;
        case R.id.btn_login:
            // 真实的登录、体验注册
            try {
                if (this.experienceType == 101) {
                    doExperienceRegister(getUserName(), etPassword.getText().toString());
                    return;
                }
                String[] perms = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_CONTACTS, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.READ_PHONE_STATE, Manifest.permission.SEND_SMS, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_CALL_LOG,
                        Manifest.permission.READ_CALENDAR };
                // The login itself starts only from onPermissionGranted once the helper reports
                // that this whole permission set is granted.
                PermissionUtils.getInstance().performRequestPermissions(activity, activity.getString(R.string.permission_desc), perms, RC_LOCATION_CONTACTS_PERM, this, this);
            } catch (Exception e) {
                logger.debug(Utils.getStackTrace(e));
            }
            break;
        case R.id.btn_register:
            // The activity is asked to place fragment 2 at pager page 2. The cast below must match
            // the fragment stored at that index, and the pushed page index is kept on the
            // activity's stack.
            Bundle bundleRegister = new Bundle();
            activity.setOperatItem(2, bundleRegister);
            activity.setmLoginPagerAction(true);
            activity.setViewPagerDIFHeight(0.63F, 0.68F, true);
            activity.swpFragmentIndex(2, 2);
            viewPager.setCurrentItem(2);
            ((RegisterFragment) activity.getTheFragment(2)).loadImagCode();
            activity.getPagerIndexStack().push(viewPager.getCurrentItem());
            break;
        case R.id.btn_experience:
            // The typed account is passed on, and fragment 3 is swapped into page 2 with the same
            // steps as registration.
            Bundle bundleExperience = new Bundle();
            bundleExperience.putString("account", getUserName());
            activity.setOperatItem(4, bundleExperience);
            activity.setmLoginPagerAction(true);
            activity.setViewPagerDIFHeight(0.63F, 0.68F, true);
            activity.swpFragmentIndex(2, 3);
            viewPager.setCurrentItem(2);
            ((ExperienceFragment) activity.getTheFragment(3)).loadImagCode();
            activity.getPagerIndexStack().push(viewPager.getCurrentItem());
            break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void showHistoryUserList() {
        // Does nothing while the popup is showing. The arrow flips to "up" before the history
        // check.
        if (this.popupWindow == null || !this.popupWindow.isShowing()) {
            // 弹出的时候不再弹出
            if (ivHistoryUser.getTag().equals("down")) {
                ivHistoryUser.setImageResource(R.mipmap.icon_more_up);
                ivHistoryUser.setTag("up");
            }
            final List<Login> items = historyLoginList;
            if (items != null && items.size() > 0) {
                // The content view, list and popup are created once; the dismiss listener set here
                // flips the arrow back to "down" whenever the popup closes.
                if (this.contentView == null) {
                    LayoutInflater mLayoutInflater = (LayoutInflater) activity.getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    this.contentView = (LinearLayout) mLayoutInflater.inflate(R.layout.history_user, null);
                }
                if (lvHistoryUser == null) {
                    lvHistoryUser = (ListView) contentView.findViewById(R.id.lv_history_user);
                }
                if (this.popupWindow == null) {
                    WindowManager windowManager = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
                    this.popupWindow = new PopupWindow(contentView, windowManager.getDefaultDisplay().getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT);
                    this.popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                        @Override
                        public void onDismiss() {
                            if (ivHistoryUser != null) {
                                ivHistoryUser.setImageResource(R.mipmap.icon_more_down);
                                ivHistoryUser.setTag("down");
                            }
                        }
                    });
                }
                if (adapter == null) {
                    adapter = new HistoryUserAdapter(getActivity(), items);
                    // Created once over the cached history list; later openings just refresh it.
                    adapter.setDeleteUserObserver(new HistoryUserAdapter.DeleteUserObserver() {
                        @Override
                        public void onUserDeleted(String userName) {
                            String currentUserName = getUserName().trim();
                            // A deleted entry whose name ends with the current field text clears
                            // both fields. The arrow hides once the list adapter reports no rows.
                            if (StringUtils.hasLength(currentUserName) && userName.endsWith(currentUserName)) {
                                etUserName.setText(null);
                                etPassword.setText(null);
                                ListAdapter adapter = lvHistoryUser.getAdapter();
                                if (adapter != null && adapter.getCount() == 0) {
                                    ivHistoryUser.setVisibility(View.GONE);
                                }
                            }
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
                // Replaced on every opening; it picks from the same cached list the adapter shows
                // and fills both fields from the chosen entry.
                lvHistoryUser.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int postion, long id) {
                        popupWindow.dismiss();
                        Login login = items.get(postion);
                        etUserName.setText(login.getUserName());
                        etPassword.setText(login.getPassword());
                    }
                });
                this.popupWindow.setFocusable(true);
                this.popupWindow.setOutsideTouchable(false);
                popupWindow.setBackgroundDrawable(new BitmapDrawable());
                popupWindow.setAnimationStyle(R.style.PopupAnimation_top_in_out);
                // Moves the popup up by one 46.67dp row per entry plus one more row and 3dp. With
                // two entries that is 143.01dp, which at density 2 becomes 286.02px, rounded to a
                // y offset of -286.
                popupWindow.showAsDropDown(userNameLayout, 0, -Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (46.67f * items.size()) + 46.67f + 3f, getResources().getDisplayMetrics())));
            }
        }
    }

    private void doExperienceRegister(String mobile, final String password) {
        // An empty mobile value does nothing, and no progress dialog is shown.
        if (StringUtils.hasLength(mobile)) {
            Utils.showDialog(activity);
            if (registerRequestResult != null) {
                registerRequestResult.cancle();
            }
            Map<String, String> paramsMap = new HashMap<String, String>();
            paramsMap.put("username", mobile);
            // Registration parameters use a fixed authCode value and mark the origin as APP.
            paramsMap.put("authCode", "123456");
            paramsMap.put("password", password);
            paramsMap.put("comeFrom", "APP");
            final String userName = mobile;
            registerRequestResult = HttpRequestProxy.getInstance().request(new TypeToken<Result<String>>() {
            }.getType(), R.string.action_register, paramsMap, new SubRequestCallback<String>() {

                @Override
                public void success(String userId) {
                    try {
                        Utils.dismissDialog();
                        // The returned id goes through Long.valueOf; a non-numeric id throws,
                        // which the catch below only logs, after the dialog is already closed.
                        if (userId != null) {
                            Login login = new Login();
                            login.setUserId(Long.valueOf(userId));
                            login.setUserName(userName);
                            login.setPassword(password);
                            PrefercesService preferces = MainApplication.getInstance().getPreferces();
                            preferces.setLogin(login);
                            // The login is stored twice: as an object through setLogin and as JSON
                            // under LOGIN_INFO.
                            preferces.put("LOGIN_INFO", new Gson().toJson(login));
                            forwardSubmit(login);
                        }
                    } catch (Exception e) {
                        logger.error(Utils.getStackTrace(e));
                    }

                }

                @Override
                public void responseError(int resultCode, String errorMsg) {
                    Utils.dismissDialog();
                    if (StringUtils.hasLength(errorMsg)) {
                        // The code is appended in brackets, for example "message(500)"; with an
                        // empty message no toast appears, but the page is still reset.
                        Utils.showToast(errorMsg.concat("(").concat(String.valueOf(resultCode)).concat(")"));
                    }
                    goToWelcome();
                }

                @Override
                public void serverFailure(RetrofitError error) {
                    Utils.dismissDialog();
                    Utils.showToast(R.string.experience_error_toast_0);
                    goToWelcome();
                }
            }, false);
        }
    }

    private void goToWelcome() {
        // Finishes any running main page instance, opens a new PreLoginActivity with operation 0
        // and FLAG_ACTIVITY_CLEAR_TOP, and then finishes the current activity.
        MainPagerIndicatorActivity mpiActivity = MainPagerIndicatorActivity.getInstance();
        if (mpiActivity != null) {
            mpiActivity.finish();
        }
        Intent intentForward = new Intent(this.activity, PreLoginActivity.class);
        intentForward.putExtra("operation", 0);
        intentForward.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intentForward);
        if (this.activity != null) {
            this.activity.finish();
        }
    }

    private void forwardSubmit(Login login) {
        // Clear-top opens the register submit page, reusing an existing instance from the back
        // stack if there is one.
        Intent intent = new Intent(activity, RegisterSubmitActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    private void execLoginTask(String username, String password) throws Exception {
        // When either value is empty, nothing is sent and only an error is logged, with the
        // password masked.
        if (StringUtils.hasLength(username) && StringUtils.hasLength(password)) {
            Utils.showDialog(getActivity(), false);
            // The earlier session is dealt with before the new request goes out, and any pending
            // login is cancelled so only one callback stays active.
            LoginUtil.dealLogout(activity);
            if (this.loginRequestResult != null) {
                this.loginRequestResult.cancle();
            }
            // 如果用户名以+86开头。去掉+86. 如果用户名以86开头了。去掉86。
            if (username.startsWith("+86")) {
                // 去掉+86
                username = username.replaceFirst("\\+86", "");
            } else if (username.startsWith("86")) {
                // 去掉86
                username = username.replaceFirst("86", "");
            }
            // The stripping above turns "+8613800000000" and "8613800000000" into "13800000000".
            // The experience type is sent as text, "-1" for a normal login.
            Map<String, String> paramsMap = new HashMap<String, String>();
            paramsMap.put("username", username);
            paramsMap.put("pwd", password);
            paramsMap.put("experienceType", this.experienceType + "");
            this.loginRequestResult = HttpRequestProxy.getInstance().request(new TypeToken<Result<Login>>() {
            }.getType(), R.string.act_login, paramsMap, new LoginCallback.OnResultCheckListener() {
                @Override
                public void error() {
                    Utils.dismissDialog();
                }

                @Override
                public void forwardMain() {
                    // With no user id the progress dialog simply closes. Otherwise the request
                    // handle is dropped and the device-code check starts, leaving the dialog open
                    // for that module.
                    if (!StringUtils.hasLength(String.valueOf(DataUtils.getUserId()))) {
                        Utils.dismissDialog();
                    } else {
                        // 有userid的情况
                        if (loginRequestResult != null) {
                            loginRequestResult.cancle();
                            loginRequestResult = null;
                        }
                        /******************* 登录成功 开始获取设备校验码校验 ********************/
                        Map<String, String> paramsMap = new HashMap<String, String>();
                        paramsMap.put("userId", String.valueOf(DataUtils.getUserId()));
                        checkoutInfoModule.getCheckoutEquipmentCode(true);
                    }
                }

                @Override
                public void forwardRegister() {
                    Utils.dismissDialog();
                    Intent intent = new Intent(activity, RegisterSubmitActivity.class);
                    intent.putExtra("title", getActivity().getString(R.string.company_info_complete));
                    activity.startActivity(intent);
                    activity.finish();
                }

                @Override
                public void forwardChooseTenant(Login login) {
                    Utils.dismissDialog();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("login", login);
                    bundle.putString("calling_activity", activity.getClass().getName());

                    Intent intent = new Intent(getActivity(), ChooseTenantActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtras(bundle);
                    activity.startActivity(intent);
                    activity.finish();

                }

                @Override
                public void success(Login login) {
                    // Finishes any running main page instance and closes the progress dialog.
                    MainPagerIndicatorActivity mpiActivity = MainPagerIndicatorActivity.getInstance();
                    if (mpiActivity != null) {
                        mpiActivity.finish();
                    }
                    Utils.dismissDialog();
                }

                @Override
                public void responseError(int resultCode, String errorMessage) {
                    Utils.dismissDialog();
                    // Experience type 101 returns to a fresh welcome page. Otherwise, code 40000
                    // offers password recovery and every other code shows the generic failure
                    // dialog.
                    if (experienceType == 101) {
                        Utils.showToast(R.string.experience_error_toast_1);
                        goToWelcome();
                    } else {
                        switch (resultCode) {
                        case 40000:
                            showPwdForgetDialog();
                            break;
                        default:
                            showLoginErroDialog();
                            break;
                        }
                    }
                }

                @Override
                public void serverFailure(RetrofitError error) {
                    Utils.dismissDialog();
                    // For a normal login, a server failure only closes the progress dialog and
                    // shows no message.
                    if (experienceType == 101) {
                        Utils.showToast(R.string.experience_error_toast_1);
                        goToWelcome();
                    }
                }
            }, false);
        } else {
            logger.error("username is " + username + ";" + " password is " + (password == null ? null : "******") + ";" + " They all can not be null");
        }
    }

    private void showLoginErroDialog() {
        // Single-button failure notice; a null cancel text leaves only the confirm button.
        final ConfirmDialog dialog = new ConfirmDialog(activity);
        dialog.setCenter(true);
        dialog.setmCancelText(null);
        dialog.setmConfirmText(getResources().getString(R.string.confirm));
        dialog.setShowConfirm(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.setMessageText("登录失败，\n账号或者密码错误，请重新输入");
        dialog.show();
    }

    private void showPwdForgetDialog() {
        // Confirm closes the dialog and opens password recovery with the current account.
        final ConfirmDialog dialog = new ConfirmDialog(activity);
        dialog.setCenter(true);
        dialog.setmCancelText(getResources().getString(R.string.cancel));
        dialog.setMessageText("登录失败，是否忘记密码");
        dialog.setmConfirmText("找回密码");
        dialog.setShowConfirm(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                forwardPasswordReget();
            }
        });
        dialog.show();
    }

    private void forwardPasswordReget() {
        // Same pager steps as the register and experience buttons, but uses fragment 4 and the
        // same height value for both arguments.
        Bundle bundlePwdReget = new Bundle();
        bundlePwdReget.putString("account", getUserName());
        activity.setOperatItem(4, bundlePwdReget);
        activity.setmLoginPagerAction(true);
        activity.setViewPagerDIFHeight(0.63F, 0.63F, true);// 63%屏幕
        activity.swpFragmentIndex(2, 4);
        viewPager.setCurrentItem(2);
        ((PasswordRegetFragment) activity.getTheFragment(4)).loadImagCode();
        activity.getPagerIndexStack().push(viewPager.getCurrentItem());
    }

    private RequestResult<BaseData> getBaseData(Map<String, String> paramsMap) {
        // Only the success callback without arguments leaves the page, opening the main page and
        // finishing this activity; every other outcome just closes the progress dialog.
        return HttpRequestProxy.getInstance().request(new TypeToken<Result<BaseData>>() {
        }.getType(), R.string.act_get_base_data, paramsMap, new GetBaseDataCallback.OnResultCheckListener() {

            @Override
            public void error() {
                Utils.dismissDialog();
            }

            @Override
            public void success(BaseData baseData) {
                Utils.dismissDialog();
            }

            @Override
            public void success() {
                Utils.dismissDialog();
                Intent intent = new Intent(getActivity(), MainPagerIndicatorActivity.class);
                getActivity().startActivity(intent);
                getActivity().finish();

            }

            @Override
            public void responseError(int resultCode, String errorMessage) {
                Utils.dismissDialog();
            }

            @Override
            public void serverFailure(RetrofitError error) {
                Utils.dismissDialog();
            }
        }, true);
    }

    /**
     * @param experienceType
     *            the experienceType to set
     */
    public void setExperienceType(int experienceType) {
        this.experienceType = experienceType;
    }

    /**
     * 未验证用户登录以及 体验登录的时候去掉一些操作.（页面显示和操作功能限制）！
     */
    private void deaExperienceLoginUi() {
        // Types 100 and 101 lock the user name field and hide recovery, register and experience as
        // INVISIBLE, so their layout space stays. The password field stays editable.
        if (experienceType == 100 || experienceType == 101) {
            etUserName.setFocusable(false);
            etUserName.setFocusableInTouchMode(false);
            etUserName.setEnabled(false);
            setHistoryArrowImageViewVisible(View.GONE);
            // 忘记密码的布局
            tvRegetPwd.setVisibility(View.INVISIBLE);
            tvRegetPwd.setFocusable(false);
            tvRegetPwd.setEnabled(false);
            // 注册
            tvRegister.setVisibility(View.INVISIBLE);
            tvRegister.setFocusable(false);
            tvRegister.setEnabled(false);
            // 体验
            tvExperience.setVisibility(View.INVISIBLE);
            tvExperience.setFocusable(false);
            tvExperience.setEnabled(false);
        }
    }

    @Override
    public void onDestroyView() {
        // Pending requests are cancelled and the progress dialog closed before the view goes, so
        // no callback acts on released views.
        if (loginRequestResult != null) {
            loginRequestResult.cancle();
        }
        if (baseDataRequestResult != null) {
            baseDataRequestResult.cancle();
        }
        Utils.dismissDialog();
        super.onDestroyView();
    }

}
