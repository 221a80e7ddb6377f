/*
 * Builds the work tab: a set of entries that open schedule, mail, work report, task, approval,
 * attendance and commerce screens, plus an add menu in the top bar for creating new items. Mail
 * and approval entries, and the approval menu item, appear only when DataUtils.isPrivileged grants
 * the module right. Once the activity is created, the inner handler reads authorized apps cached
 * in the local database and asks the server only when none are stored. The first app found is kept
 * in authzApp and reveals the commerce entry, which hands that app to AuthzAppActivity. Apps
 * fetched from the server are saved to the database so later visits can read them from the cache.
 */
package com.elvania.crm.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.google.gson.reflect.TypeToken;
import com.umeng.analytics.MobclickAgent;
import com.elvania.crm.activity.AuthzAppActivity;
import com.elvania.crm.activity.approval.ApprovalActivity;
import com.elvania.crm.activity.approval.ApprovalFormTypeActivity;
import com.elvania.crm.activity.attendance.AttendanceCheckingInActivity;
import com.elvania.crm.activity.calendar.CalendarReActivity;
import com.elvania.crm.activity.mail.MailListActivity;
import com.elvania.crm.activity.task.TaskCreateActivity;
import com.elvania.crm.activity.task.TaskListActivity;
import com.elvania.crm.activity.workreport.WorkReportCreateActivity;
import com.elvania.crm.activity.workreport.WorkReportMainActivity;
import com.elvania.crm.data.constant.Common;
import com.elvania.crm.data.model.AuthzApp;
import com.elvania.crm.data.model.PopModel;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.storage.DBHelper;
import com.elvania.crm.storage.MainApplication;
import com.elvania.crm.storage.dao.AuthzAppDaoImpl;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.Utils;
import com.elvania.crm.widget.popupwindow.NormalListPopupWindow;
import com.elvania.crm.widget.popupwindow.PopupWindowFactory;
import com.elvania.saas.crm.R;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import retrofit.RetrofitError;

public class WorkFragment extends CommonFragment implements View.OnClickListener {
    /**
     * Handle to the running authorized-app request, kept so requestAuthzApps can cancel an earlier
     * request before it starts a new one.
     */
    private RequestResult<List<AuthzApp>> authzAppResult;
    /**
     * Rebuilt on each add-button press; held in a field so the item click listener can dismiss it.
     */
    private NormalListPopupWindow popupWindow;
    /**
     * First authorized app from the cache or the server. It stays null until the handler receives
     * a type 1 message that carries an app, and that same step makes the commerce entry visible.
     */
    private AuthzApp authzApp;
    private LinearLayout workCommerce;

    /**
     * Type codes carried by the PopModel menu items. Clicks switch on these codes, not on list
     * position, so leaving out the approval item does not shift the other actions.
     */
    public static final int TYPE_APPROVAL = 0;

    public static final int TYPE_TASK = 1;

    public static final int TYPE_SIGNIN = 2;

    public static final int TYPE_WORKREPORT = 3;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getTopbarTitle().setText(R.string.work);
        setTvRightNextDraw(R.mipmap.common_add);

        new CheckHandler().checkAuthzApps();
    }

    /**
     * Reads entries 0 to 3 of the work_popmenu_list array, so the array needs at least four
     * strings. Example: without approval rights the list holds three items, task, sign-in and work
     * report, with types 1, 2 and 3.
     */
    private List<PopModel> loadPopData() {
        List<PopModel> popList = new ArrayList<PopModel>();

        String[] popTitle = getActivity().getResources().getStringArray(R.array.work_popmenu_list);

        // Checks the "Approve" module for the "query" action against the approval module's user
        // id; findView applies the same test to the approval entry.
        boolean approvalRights = DataUtils.isPrivileged("Approve", "query", MainApplication.getInstance().getPreferces().getModelUserId(Common.ModuleName.APPROVAL));
        if (approvalRights) {
            popList.add(new PopModel(TYPE_APPROVAL, popTitle[0], R.mipmap.approve_white));
        }
        popList.add(new PopModel(TYPE_TASK, popTitle[1], R.mipmap.task_create_white));

        popList.add(new PopModel(TYPE_SIGNIN, popTitle[2], R.mipmap.attendance_white));

        popList.add(new PopModel(TYPE_WORKREPORT, popTitle[3], R.mipmap.workreport_create_white));

        return popList;
    }

    @Override
    protected void findView(View contentView) {
        super.findView(contentView);

        contentView.findViewById(R.id.work_schedule).setVisibility(View.VISIBLE);
        contentView.findViewById(R.id.work_schedule).setOnClickListener(this);
        contentView.findViewById(R.id.work_report).setOnClickListener(this);
        boolean mailRights = DataUtils.isPrivileged("Email", "manager", MainApplication.getInstance().getPreferces().getModelUserId(Common.ModuleName.MAIL));
        if (mailRights) {
            contentView.findViewById(R.id.work_email).setVisibility(View.VISIBLE);
            contentView.findViewById(R.id.work_email).setOnClickListener(this);
        } else {
            contentView.findViewById(R.id.work_email).setVisibility(View.GONE);
        }
        contentView.findViewById(R.id.work_task).setVisibility(View.VISIBLE);
        contentView.findViewById(R.id.work_task).setOnClickListener(this);

        boolean approvalRights = DataUtils.isPrivileged("Approve", "query", MainApplication.getInstance().getPreferces().getModelUserId(Common.ModuleName.APPROVAL));
        if (approvalRights) {
            contentView.findViewById(R.id.work_approve).setVisibility(View.VISIBLE);
            contentView.findViewById(R.id.work_approve).setOnClickListener(this);
        } else {
            contentView.findViewById(R.id.work_approve).setVisibility(View.GONE);
        }
        contentView.findViewById(R.id.work_checking_in).setOnClickListener(this);

        //commerce
        workCommerce = (LinearLayout)contentView.findViewById(R.id.work_commerce);
        workCommerce.setOnClickListener(this);
    }

    @Override
    protected void setListener() {
        super.setListener();
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.work;
    }

    @Override
    protected void onTvRightNextClick() {
        super.onTvRightNextClick();
        popupWindow = PopupWindowFactory.createNormalListPopupWindow(getActivity(), getCommonBar(), loadPopData());
        popupWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The model is read from the row view's tag under the ll_common_pop key. A row
                // with no tag is ignored and the menu stays open.
                PopModel model = (PopModel)view.getTag(R.id.ll_common_pop);
                if (model != null) {
                    switch (model.getType()) {
                    case TYPE_APPROVAL:
                        MobclickAgent.onEvent(getActivity(), "ap_Submit_application");
                        Intent approvalIntent = new Intent(getActivity(), ApprovalFormTypeActivity.class);
                        startActivity(approvalIntent);
                        break;
                    case TYPE_TASK:
                        MobclickAgent.onEvent(getActivity(), "ap_Add_task");
                        Intent taskIntent = new Intent(getActivity(), TaskCreateActivity.class);
                        startActivity(taskIntent);
                        break;
                    case TYPE_SIGNIN:
                        MobclickAgent.onEvent(getActivity(), "ap_The_attendance_card");
                        Intent signinIntent = new Intent(getActivity(), AttendanceCheckingInActivity.class);
                        startActivity(signinIntent);
                        break;
                    case TYPE_WORKREPORT:
                        MobclickAgent.onEvent(getActivity(), "ap_Submit_work_report");
                        Intent reportIntent = new Intent();
                        reportIntent.setClass(getActivity(), WorkReportCreateActivity.class);
                        // reportType 0 tells the creation screen which kind of report to open.
                        reportIntent.putExtra("reportType", 0);
                        startActivity(reportIntent);
                        break;

                    default:
                        break;
                    }

                    // The menu closes after any tagged row, including a type that falls to the
                    // default branch.
                    popupWindow.dismiss();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.work_schedule:
            // Opens the calendar for the current employeeId and passes that employee's name.
            CalendarReActivity.create(getActivity(), null, null, employeeId, DataUtils.getEmployeeName(employeeId));
            break;
        case R.id.work_email:
            // Checks mail rights again at click time, here with a null user id. When access is
            // denied it shows the no-privilege tip and returns without opening the mail list.
            if (!DataUtils.isPrivileged("Email", "manager", null)) {
                Utils.showNoPrivilegesTips();
                return;
            }
            Intent mailIntent = new Intent(getActivity(), MailListActivity.class);
            startActivity(mailIntent);
            break;
        case R.id.work_report:
            MobclickAgent.onEvent(getActivity(), "ap_Work_report");
            Intent wpIntent = new Intent(getActivity(), WorkReportMainActivity.class);
            // REORDER_TO_FRONT brings an existing work report screen to the front instead of
            // stacking a second one.
            wpIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            startActivity(wpIntent);
            break;
        case R.id.work_task:
            Intent taskIntent = new Intent(getActivity(), TaskListActivity.class);
            startActivity(taskIntent);
            break;
        case R.id.work_approve:
            Intent approvalIntent = new Intent(getActivity(), ApprovalActivity.class);
            startActivity(approvalIntent);
            break;
        case R.id.work_checking_in:
            MobclickAgent.onEvent(getActivity(), "ap_The_attendance_card");
            MobclickAgent.onEvent(getActivity(), "");
            Intent signinIntent = new Intent(getActivity(), AttendanceCheckingInActivity.class);
            startActivity(signinIntent);
            break;
        case R.id.work_commerce:
            Intent comIntent = new Intent(getActivity(), AuthzAppActivity.class);
            // Passes the app chosen by the handler under the "authzApp" key.
            comIntent.putExtra("authzApp", authzApp);
            startActivity(comIntent);
            break;
        }
    }

    @Override
    public String getTitle() {
        // Falls back to the work string when the superclass title has no length.
        String title = super.getTitle();
        if (!StringUtils.hasLength(title)) {
            title = MainApplication.getInstance().getString(R.string.work);
        }
        return title;
    }

    @Override
    public int getIconId() {
        // Falls back to the tab selector drawable when the superclass gives zero or a negative id.
        int iconId = super.getIconId();
        if (iconId <= 0) {
            iconId = R.drawable.tab_work_selector;
        }
        return iconId;
    }

    // Loads the stored authorized apps and asks the server when none are cached
    private final class CheckHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            dismissDialog();
            switch (msg.what) {
            case 0:
                requestAuthzApps();
                break;
            case 1:
                AuthzApp ecaApp = (AuthzApp)msg.obj;
                // obj is null when the first cached element was null, and the commerce entry then
                // stays hidden.
                if (ecaApp != null) {
                    authzApp = ecaApp;
                    workCommerce.setVisibility(View.VISIBLE);
                }
                break;
            default:
                break;
            }
            if (msg.what == 0) {
            }
        }

        public void checkAuthzApps() {
            // Shows the dialog, then posts the database read to this handler's own queue, so it
            // runs after the current callback returns. The result comes back to handleMessage as a
            // message.
            showDialog();
            post(new Runnable() {

                @Override
                public void run() {
                    Message message = obtainMessage();
                    try {
                        AuthzAppDaoImpl dao = (AuthzAppDaoImpl)DBHelper.getInstance().getDao(AuthzApp.class);
                        List<AuthzApp> authzApps = dao.getAuthzApps();
                        if (authzApps == null || authzApps.isEmpty()) {
                            message.what = 0;
                        } else {
                            message.what = 1;
                            // Only the first stored app is used; any others are ignored.
                            AuthzApp ecaApp = authzApps.get(0);
                            if (ecaApp != null) {
                                message.obj = ecaApp;
                            }
                        }
                    } catch (Exception e) {
                        // A read failure sends -1, which closes the dialog but does not start a
                        // server request.
                        message.what = -1;
                        logger.error(Utils.getStackTrace(e));
                    }
                    sendMessage(message);
                }
            });
        }

        public void requestAuthzApps() {
            // Cancels any earlier request, so this field tracks only the newest call.
            if (authzAppResult != null) {
                authzAppResult.cancle();
                authzAppResult = null;
            }

            Map<String, String> paramsMap = new HashMap<String, String>();
            // The request is scoped to the tenant through the database id from DataUtils.
            paramsMap.put("tenant_id", String.valueOf(DataUtils.getDbId()));
            // The anonymous TypeToken captures the full generic type Result<List<AuthzApp>> for
            // Gson, which erasure would otherwise lose.
            Type type = new TypeToken<Result<List<AuthzApp>>>() {
            }.getType();
            authzAppResult = HttpRequestProxy.getInstance().request(type, R.string.act_auth_apps, paramsMap, new SubRequestCallback<List<AuthzApp>>() {

                @Override
                public void success(final List<AuthzApp> authzApps) {
                    try {
                        if (authzApps == null || authzApps.isEmpty()) {
                        } else {
                            AuthzApp ecaApp = authzApps.get(0);
                            if (ecaApp != null) {
                                Message message = obtainMessage();
                                message.what = 1;
                                message.obj = ecaApp;
                                sendMessage(message);
                            }
                            final AuthzAppDaoImpl dao = (AuthzAppDaoImpl)DBHelper.getInstance().getDao(AuthzApp.class);
                            // The saves run together through callBatchTasks. If saving throws, the
                            // catch below logs it, but the type 1 message has already been sent,
                            // so the commerce entry still appears.
                            dao.callBatchTasks(new Callable<Integer>() {

                                @Override
                                public Integer call() throws Exception {
                                    for (AuthzApp authzApp : authzApps) {
                                        dao.saveOrUpdate(authzApp);
                                    }
                                    return null;
                                }
                            });
                        }
                    } catch (Exception e) {
                        logger.error(Utils.getStackTrace(e));
                    }
                }

                @Override
                public void responseError(int resultCode, String errorMessage) {
                }

                @Override
                public void serverFailure(RetrofitError error) {
                }
            }, false);
        }
    }
}
