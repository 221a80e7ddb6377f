/*
 * Shows the tenant list stored in the saved login and saves the one the user taps. onCreate relies
 * on the base classes having already inflated the layout and bound the views. initData then fills
 * the list and reads the login and origin flag from the launching intent. A tap stores the tenant,
 * starts the checkout equipment code lookup and records whether today's entry came from
 * PreLoginActivity. The origin flag decides whether a tap first logs out of IM and stops the HTTP
 * thread pool, and whether going back just finishes or returns to PreLoginActivity.
 */
package com.elvania.crm.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.netease.helper.IMManager;
import com.elvania.crm.activity.calendar.DateUtil;
import com.elvania.crm.activity.login.PreLoginActivity;
import com.elvania.crm.adapter.TenantAdapter;
import com.elvania.crm.checkoutinfo.CheckoutInfoModule;
import com.elvania.crm.data.model.BaseData;
import com.elvania.crm.data.model.Login;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.data.model.Tenant;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.callback.GetBaseDataCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.storage.MainApplication;
import com.elvania.crm.storage.PrefercesService;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.Utils;
import com.elvania.saas.crm.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.RetrofitError;

public class ChooseTenantActivity extends CommonActivity implements OnItemClickListener {

    /**
     * Intent extra key for the origin flag read in initData; a value equal to FORM_TAGS_USER
     * changes both tap and back handling.
     */
    public static String FORM_TAGS = "from_tags";

    public static int FORM_TAGS_USER = 1;

    /**
     * Stays 0 when the intent has no extras or no FORM_TAGS entry, since Bundle.getInt defaults to
     * 0; 0 sends back navigation to PreLoginActivity and skips the IM logout on tap.
     */
    private int mFormTags = 0;

    private ListView list;

    private TenantAdapter adapter;

    /**
     * Login passed as the serializable extra "login"; when it is null, a tenant display name is
     * not copied anywhere.
     */
    private Login login;

    /**
     * Kept so a newer request or onDestroy can cancel the one still held.
     */
    private RequestResult<BaseData> baseDataRequestResult;

    /**
     * Created on the first tap and reused for later taps.
     */
    private CheckoutInfoModule checkoutInfoModule;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // tvLeft is already bound here because super.onCreate ran findView and setListener; moving
        // this above super.onCreate would hit a null view.
        setTvLeft(0, R.mipmap.common_back);
        getTopbarTitle().setText(R.string.tenant_choose);

        // Needs list bound by findView; it also sets mFormTags, which tap and back handling read
        // later.
        initData();

    }

    @Override
    protected void onTvLeftClick() {
        doBackward();
    }

    @Override
    public void onBackPressed() {
        doBackward();
    }

    @Override
    protected void findView() {
        super.findView();
        list = (ListView) findViewById(R.id.lv_tenants);
    }

    @Override
    protected void setListener() {
        super.setListener();
        list.setOnItemClickListener(this);
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.role;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Only in the user-origin case are the IM session logged out and the shared HTTP thread
        // pool shut down, before the new tenant is stored.
        if (mFormTags == FORM_TAGS_USER) {
            IMManager.logoutIM();
            HttpRequestProxy.getInstance().shutdownThreadPool();
        }

        // Guards the case where initData found no tenant list and never set an adapter.
        if (adapter != null) {
            showDialog();
            Tenant tenant = adapter.getItem(position);
            PrefercesService preferces = MainApplication.getInstance().getPreferces();
            // Stored both as raw JSON under the SERVICE_TENANT key and through setTenant, which
            // getTenant readers such as getDbId then see.
            preferces.put("SERVICE_TENANT", new Gson().toJson(tenant));
            preferces.setTenant(tenant);

            String displayName = tenant.getDisplayName();
            // A null or empty tenant display name keeps the login's existing one.
            if (StringUtils.hasLength(displayName) && login != null) {
                login.setDisplayName(displayName);
            }

            if(checkoutInfoModule == null){
                checkoutInfoModule = new CheckoutInfoModule(ChooseTenantActivity.this);
            }
            checkoutInfoModule.getCheckoutEquipmentCode(true);

            // Runs after the tenant is stored; its result depends only on the intent's
            // calling_activity extra.
            setUpdownLog();
        }
    }

    /**
     * Shared by the top-left button and the system back key, so both behave the same.
     */
    private void doBackward() {
        if (mFormTags == FORM_TAGS_USER) {
            finish();
        } else {
            Intent intent = new Intent(ChooseTenantActivity.this, PreLoginActivity.class);
            // If PreLoginActivity is already in the task, CLEAR_TOP removes every activity above
            // it; operation=1 goes along as an extra for it to read.
            intent.putExtra("operation", 1);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }

    private void initData() {
        // Tenants come from the login stored in preferences, not from the login extra read below;
        // if either lookup is null, the list gets no adapter.
        List<Tenant> tenants = null;
        if (MainApplication.getInstance().getPreferces() != null
                && MainApplication.getInstance().getPreferces().getLogin() != null) {
            tenants = MainApplication.getInstance().getPreferces().getLogin().getServices();
        }
        if (tenants != null) {
            adapter = new TenantAdapter(tenants);
            list.setAdapter(adapter);
        }

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            login = (Login) extras.getSerializable("login");
            mFormTags = extras.getInt(FORM_TAGS);
        }
    }

    /**
     * Records the same login-today flag as setUpdownLog, then requests base data for the current
     * user id. On success it closes any running MainPagerIndicatorActivity and opens a fresh one;
     * every other callback only dismisses the dialog.
     */
    @SuppressWarnings("unused")
    private void executeGetBaseDataTask(Tenant tenant) {
        PrefercesService preferces = MainApplication.getInstance().getPreferces();
        Intent intent = getIntent();
        if (intent != null) {
            String callingActivity = intent.getStringExtra("calling_activity");
            if (StringUtils.hasLength(callingActivity) && callingActivity.equals(PreLoginActivity.class.getName())) {
                preferces.putBoolean("logined-today_" + DateUtil.getCurrenteDayStartTime(),
                        true);
            } else {
                preferces.putBoolean("logined-today_" + DateUtil.getCurrenteDayStartTime(),
                        false);
            }
        }
        Utils.showDialog(ChooseTenantActivity.this, false);
        // Cancelling the previous handle first leaves at most one base-data request held in this
        // field.
        if (baseDataRequestResult != null) {
            baseDataRequestResult.cancle();
        }

        Map<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("userId", String.valueOf(DataUtils.getUserId()));
        baseDataRequestResult = HttpRequestProxy.getInstance().request(new TypeToken<Result<BaseData>>() {
        }.getType(), R.string.act_get_base_data, paramsMap, new GetBaseDataCallback.OnResultCheckListener() {

            @Override
            public void error() {
                Utils.dismissDialog();
            }

            @Override
            public void success() {
                Utils.dismissDialog();
                // The old main pager is finished before the new one starts, so it does not stay
                // behind the new one.
                if (MainPagerIndicatorActivity.getInstance() != null) {
                    MainPagerIndicatorActivity.getInstance().finish();
                }

                Intent intent = new Intent(ChooseTenantActivity.this, MainPagerIndicatorActivity.class);
                startActivity(intent);
                finish();
            }

            @Override
            public void success(BaseData baseData) {
                Utils.dismissDialog();

            }

            @Override
            public void responseError(int error_code, String msg) {
                Utils.dismissDialog();

            }

            @Override
            public void serverFailure(RetrofitError error) {
                Utils.dismissDialog();
            }
        }, true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the outstanding request when the screen goes away, the same step taken before a
        // new request is sent.
        if (baseDataRequestResult != null) {
            baseDataRequestResult.cancle();
        }

    }

    /**
     * 记录今天是否从登录页进入
     */
    private void setUpdownLog() {
        // The key is "logined-today_" plus DateUtil.getCurrenteDayStartTime(), so each day has its
        // own entry. The value is true only when calling_activity equals PreLoginActivity's class
        // name and false for any other or missing value. Nothing is written if getIntent returns
        // null.
        PrefercesService preferces = MainApplication.getInstance().getPreferces();
        Intent intentApp = getIntent();
        if (intentApp != null) {
            String callingActivity = intentApp.getStringExtra("calling_activity");
            if (StringUtils.hasLength(callingActivity) && callingActivity.equals(PreLoginActivity.class.getName())) {
                preferces.putBoolean("logined-today_" + DateUtil.getCurrenteDayStartTime(),
                        true);
            } else {
                preferces.putBoolean("logined-today_" + DateUtil.getCurrenteDayStartTime(),
                        false);
            }
        }
    }

}
