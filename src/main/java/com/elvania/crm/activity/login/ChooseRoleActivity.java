/*
 * Lets a trial user pick one of three roles and then runs a chain of requests. First,
 * selectRoleMobile turns the account and role into a userId. Then the experience login sends that
 * userId, and its result listener decides whether to go to the main screen, the register screen or
 * the tenant chooser. The main-screen path first fetches base data, then saves the login type,
 * account and role to preferences and opens MainPagerIndicatorActivity. Each stage keeps its
 * RequestResult, so repeating a stage cancels the earlier request, and onDestroy cancels all
 * three. The progress dialog shown in changeRoles is dismissed by the error and completion
 * callbacks.
 */
package com.elvania.crm.activity.login;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.google.gson.reflect.TypeToken;
import com.elvania.crm.activity.ChooseTenantActivity;
import com.elvania.crm.activity.CommonNoTopBarActivity;
import com.elvania.crm.activity.MainPagerIndicatorActivity;
import com.elvania.crm.data.model.BaseData;
import com.elvania.crm.data.model.Login;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.data.model.login.TryRoles;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.callback.GetBaseDataCallback;
import com.elvania.crm.retrofit.callback.LoginCallback;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.storage.MainApplication;
import com.elvania.crm.storage.PrefercesService;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.Utils;
import com.elvania.saas.crm.R;

import java.util.HashMap;
import java.util.Map;

import retrofit.RetrofitError;

public class ChooseRoleActivity extends CommonNoTopBarActivity implements View.OnClickListener {

    private ImageView salseImg;

    private ImageView bossImg;

    private ImageView directorImg;

    private ImageView chooseRoleTitleImg;

    private Button entryBtn;

    private ImageButton backBtn;

    /**
     * Role ids 1 to 3. They are sent to the server as roleId, and changeImagStatus matches on
     * them.
     */
    private final int CHOOSE_ROLE_BOSS = 1;

    private final int CHOOSE_ROLE_DIRECTOR = 2;

    private final int CHOOSE_ROLE_SALSE = 3;

    private String account;

    /**
     * Selected role id. It is -1 when the intent gives none, and changeRoles refuses any value
     * below 1.
     */
    private int rolId;

    private boolean backKeyVisible;

    /**
     * Handles for the three chained requests, kept so a repeated stage or onDestroy can cancel a
     * request still running.
     */
    private RequestResult<TryRoles> tryRolesRequestResult;

    private RequestResult<Login> loginRequestResult;

    private RequestResult<BaseData> baseDataRequestResult;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        account = getIntent().getStringExtra("account");
        // With the default of -1, changeImagStatus selects no image and leaves the entry button
        // disabled. This and the next lines use views, so they rely on super.onCreate having run
        // findView.
        rolId = getIntent().getIntExtra("roleId", -1);
        changeImagStatus(rolId);

        backKeyVisible = getIntent().getBooleanExtra("isBackKeyVisible", false);
        backBtn.setVisibility(backKeyVisible ? View.VISIBLE : View.GONE);
        // Without a back key there is nothing to return to, so any live main screen is finished
        // and this screen takes its place.
        if (!backKeyVisible) {
            MainPagerIndicatorActivity mpiActivity = MainPagerIndicatorActivity.getInstance();
            if (mpiActivity != null) {
                mpiActivity.finish();
            }
        }
    }

    @Override
    protected void findView() {
        super.findView();

        salseImg = (ImageView) findViewById(R.id.choose_role_sales_img);
        bossImg = (ImageView) findViewById(R.id.choose_role_boss_img);
        directorImg = (ImageView) findViewById(R.id.choose_role_director_img);
        chooseRoleTitleImg = (ImageView) findViewById(R.id.choose_role_default_name_img);
        entryBtn = (Button) findViewById(R.id.choose_role_entry_btn);
        backBtn = (ImageButton) findViewById(R.id.choose_role_back_btn);

    }

    @Override
    protected void setListener() {
        super.setListener();

        salseImg.setOnClickListener(this);
        bossImg.setOnClickListener(this);
        directorImg.setOnClickListener(this);
        entryBtn.setOnClickListener(this);
        backBtn.setOnClickListener(this);

    }

    @Override
    protected int getLayoutResID() {
        return R.layout.choose_role_activity;
    }

    /**
     * Empty on purpose: the system back key does nothing here. The screen is left only through the
     * back button, when shown, or by finishing the login chain.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.choose_role_back_btn:
                finish();
                break;
            case R.id.choose_role_boss_img:
                changeImagStatus(CHOOSE_ROLE_BOSS);
                break;
            case R.id.choose_role_director_img:
                changeImagStatus(CHOOSE_ROLE_DIRECTOR);
                break;
            case R.id.choose_role_sales_img:
                changeImagStatus(CHOOSE_ROLE_SALSE);
                break;
            case R.id.choose_role_entry_btn:
                // Uses rolId as last set by changeImagStatus, not the id the intent gave at start.
                changeRoles(rolId, account);
                break;
        }
    }

    /**
     * Invalid input returns before the dialog is shown, so no dismiss is needed on that path.
     * Otherwise any earlier try-roles request is cancelled and account plus roleId are posted. A
     * returned userId moves on to doExperienceLogin; response or server errors only dismiss the
     * dialog.
     */
    private void changeRoles(int roleId, final String account) {
        if (roleId < 1) {
            logger.debug("changeRoles roleId error -> " + roleId);
            return;
        }

        if (!StringUtils.hasLength(account)) {
            logger.debug("changeRoles account error -> " + account);
            return;
        }

        Utils.showDialog(this);

        if (tryRolesRequestResult != null) {
            tryRolesRequestResult.cancle();
            tryRolesRequestResult = null;
        }
        Map<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("account", account);
        paramsMap.put("roleId", String.valueOf(roleId));
        tryRolesRequestResult =
                HttpRequestProxy.getInstance().request(TryRoles.class,
                        R.string.action_experience_selectRoleMobile, paramsMap,
                        new SubRequestCallback<TryRoles>() {

                            @Override
                            public void success(TryRoles tryRoles) {
                                if (tryRoles != null) {
                                    String userId = tryRoles.getUserId();
                                    // The userId returned here is the only key for the experience
                                    // login. Without it the chain stops after logging.
                                    if (StringUtils.hasLength(userId)) {
                                        doExperienceLogin(userId, account);
                                    } else {
                                        logger.error("Service response data error, miss userId");
                                    }
                                }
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
     * Second stage. It logs in with the userId from the first stage. mobile is the account entered
     * earlier and is saved only if the main-screen path finishes.
     */
    private void doExperienceLogin(final String userId, final String mobile) {
        if (loginRequestResult != null) {
            loginRequestResult.cancle();
            loginRequestResult = null;
        }
        Map<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("userId", userId);
        loginRequestResult =
                HttpRequestProxy.getInstance().request(new TypeToken<Result<Login>>() {}.getType(),
                        R.string.action_experience_login, paramsMap,
                        new LoginCallback.OnResultCheckListener() {
                            @Override
                            public void error() {
                                Utils.dismissDialog();
                            }

                            @Override
                            public void forwardMain() {
                                // Cancels any earlier base-data request so only the newest result
                                // reaches the callbacks below.
                                if (baseDataRequestResult != null) {
                                    baseDataRequestResult.cancle();
                                    baseDataRequestResult = null;
                                }
                                Map<String, String> paramsMap = new HashMap<String, String>();
                                // The userId here comes from DataUtils, not the userId parameter
                                // passed to doExperienceLogin.
                                paramsMap.put("userId", String.valueOf(DataUtils.getUserId()));
                                baseDataRequestResult =
                                        HttpRequestProxy
                                                .getInstance()
                                                .request(
                                                        new TypeToken<Result<BaseData>>() {}.getType(),
                                                        R.string.act_get_base_data,
                                                        paramsMap,
                                                        new GetBaseDataCallback.OnResultCheckListener() {
                                                            @Override
                                                            public void error() {
                                                                Utils.dismissDialog();
                                                                Utils.showToast(R.string.login_get_base_data_error);
                                                            }

                                                            @Override
                                                            public void success() {
                                                                Utils.dismissDialog();

                                                                MainPagerIndicatorActivity mpiActivity =
                                                                        MainPagerIndicatorActivity
                                                                                .getInstance();
                                                                if (mpiActivity != null) {
                                                                    mpiActivity.finish();
                                                                }

                                                                PrefercesService preferces =
                                                                        MainApplication
                                                                                .getInstance()
                                                                                .getPreferces();
                                                                // Saves the login type together with the account and
                                                                // role that were used.
                                                                preferces.put("loginType",
                                                                        "experience");
                                                                preferces.put(
                                                                        "experience_account",
                                                                        mobile);
                                                                // rolId is read when this callback runs, so the
                                                                // field's value at that moment is what gets stored.
                                                                preferces.putInt(
                                                                        "experience_roleId", rolId);

                                                                Intent intent =
                                                                        new Intent(
                                                                                ChooseRoleActivity.this,
                                                                                MainPagerIndicatorActivity.class);
                                                                intent.putExtra(
                                                                        "experience_account",
                                                                        mobile);
                                                                intent.putExtra(
                                                                        "experience_roleId", rolId);
                                                                startActivity(intent);
                                                                ChooseRoleActivity.this.finish();
                                                            }

                                                            @Override
                                                            public void success(BaseData data) {
                                                                Utils.dismissDialog();
                                                            }

                                                            @Override
                                                            public void responseError(
                                                                    int resultCode,
                                                                    String errorMessage) {
                                                                Utils.dismissDialog();
                                                            }

                                                            @Override
                                                            public void serverFailure(
                                                                    RetrofitError error) {
                                                                Utils.dismissDialog();
                                                            }
                                                        }, true);
                            }

                            @Override
                            public void forwardRegister() {
                                Utils.dismissDialog();
                                Intent intent =
                                        new Intent(ChooseRoleActivity.this,
                                                RegisterSubmitActivity.class);
                                intent.putExtra("title", getString(R.string.company_info));
                                startActivity(intent);
                                ChooseRoleActivity.this.finish();
                            }

                            @Override
                            public void forwardChooseTenant(Login login) {
                                Utils.dismissDialog();
                                Bundle bundle = new Bundle();
                                bundle.putSerializable("login", login);
                                Intent intent =
                                        new Intent(ChooseRoleActivity.this,
                                                ChooseTenantActivity.class);
                                // CLEAR_TOP clears any activities above ChooseTenantActivity if it
                                // is already in the task, so the tenant chooser comes to the
                                // front.
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.putExtras(bundle);
                                startActivity(intent);
                                ChooseRoleActivity.this.finish();
                            }

                            @Override
                            public void success(Login login) {
                                Utils.dismissDialog();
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
     * Stores the id as rolId, enables the entry button only for positive ids and marks the
     * matching image selected. For example, 2 selects the director image and shows the director
     * title. A value of -1 clears all three selections and leaves the title image as it was.
     */
    private void changeImagStatus(int position) {
        rolId = position;
        entryBtn.setEnabled(position > 0);
        bossImg.setSelected(position == CHOOSE_ROLE_BOSS);
        directorImg.setSelected(position == CHOOSE_ROLE_DIRECTOR);
        salseImg.setSelected(position == CHOOSE_ROLE_SALSE);

        switch (position) {
            case CHOOSE_ROLE_BOSS:
                chooseRoleTitleImg.setImageResource(R.mipmap.choose_role_boss_title_img);
                break;
            case CHOOSE_ROLE_DIRECTOR:
                chooseRoleTitleImg.setImageResource(R.mipmap.choose_role_director_title_img);
                break;
            case CHOOSE_ROLE_SALSE:
                chooseRoleTitleImg.setImageResource(R.mipmap.choose_role_sales_title_name);
                break;
        }
    }


    /**
     * Cancels each of the three requests still held before the activity is torn down.
     */
    @Override
    protected void onDestroy() {
        if (tryRolesRequestResult != null) {
            tryRolesRequestResult.cancle();
            tryRolesRequestResult = null;
        }
        if (loginRequestResult != null) {
            loginRequestResult.cancle();
            loginRequestResult = null;
        }
        if (baseDataRequestResult != null) {
            baseDataRequestResult.cancle();
            baseDataRequestResult = null;
        }
        super.onDestroy();
    }
}
