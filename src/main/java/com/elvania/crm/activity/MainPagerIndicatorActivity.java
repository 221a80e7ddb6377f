/*
 * Hosts the app's five-tab home screen and runs the checks and notification routing that happen
 * when it opens. onCreate builds the pager, the tab indicator and five tab fragments, then starts
 * the package-update check and routes any notification that launched the activity. A chain of
 * checks then runs through onChecked, where each step hands the next step type to that method:
 * type 0 is the pro-user alert, 1 the speech step, 2 the call-history sync decision and 3 the
 * clipboard phone-number prompt. Tab clicks and page changes arrive from the indicator and are
 * passed on to listeners registered in two lists. Search-data calls are delegated to the fragment
 * at the static searchIndex.
 */
package com.elvania.crm.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ResultReceiver;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.View;
import android.widget.ImageView;

import com.githang.viewpagerindicator.IconTabPageIndicator;
import com.githang.viewpagerindicator.IndicatorUpdateListener;
import com.githang.viewpagerindicator.OnPagerTabClickListener;
import com.netease.helper.IMManager;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.netease.notification.CustomNotification;
import com.umeng.analytics.MobclickAgent;
import com.elvania.crm.IOnFaceChange;
import com.elvania.crm.activity.call.DialingActivity;
import com.elvania.crm.activity.im.ChatMainActivity;
import com.elvania.crm.activity.im.CustomNotificationActivity;
import com.elvania.crm.activity.login.PreLoginActivity;
import com.elvania.crm.adapter.MainFragmentPagerAdapter;
import com.elvania.crm.data.constant.Common;
import com.elvania.crm.data.model.call.telephony.SyncDataSwitch;
import com.elvania.crm.data.model.task.ScheduleTask;
import com.elvania.crm.fragment.CommonFragment;
import com.elvania.crm.fragment.CrmFragment;
import com.elvania.crm.fragment.IMMainFragment;
import com.elvania.crm.fragment.UserFragment;
import com.elvania.crm.fragment.WorkFragment;
import com.elvania.crm.fragment.WorkingWorldFragment;
import com.elvania.crm.fragment.speech.SpeechCommandFragment;
import com.elvania.crm.listener.OnPreCheckListener;
import com.elvania.crm.listener.SearchDataSetAccessible;
import com.elvania.crm.logic.packageversion.PackageUpdateModule;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.service.SyncDataService;
import com.elvania.crm.storage.MainApplication;
import com.elvania.crm.storage.PrefercesService;
import com.elvania.crm.task.CheckVersionTask;
import com.elvania.crm.util.CleanLoginDataUtil;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.NotificationUtils;
import com.elvania.crm.util.PhoneUtils;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.UserInfoUtil;
import com.elvania.crm.util.Utils;
import com.elvania.crm.util.VCardUtil;
import com.elvania.crm.util.call.CallUtil;
import com.elvania.crm.util.contract.ContractUtil;
import com.elvania.crm.util.login.LoginUtil;
import com.elvania.crm.util.task.TaskUtils;
import com.elvania.crm.widget.NoScrollViewPager;
import com.elvania.crm.widget.customer.ConfirmDialog;
import com.elvania.saas.crm.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit.RetrofitError;

import rx.Observable;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * Other classes reach the live screen through the static instance, which is set in onCreate and
 * cleared in onDestroy. The indicator reports tab clicks and page changes to this activity, which
 * passes them on to its registered listeners. Pre-check steps, the sync service's ResultReceiver
 * and the confirm dialogs all continue the check chain by calling onChecked with the next step
 * type.
 */
public class MainPagerIndicatorActivity extends FragmentActivity implements IndicatorUpdateListener,
        OnPagerTabClickListener, OnPageChangeListener, IOnFaceChange, OnPreCheckListener,
        SearchDataSetAccessible<Fragment> {

    private final Logger logger = LoggerFactory.getLogger(MainPagerIndicatorActivity.class);

    private NoScrollViewPager mViewPager;
    private IconTabPageIndicator mIndicator;
    private ImageView ivShortCut;
    private SpeechCommandFragment speechCommandFragment;
    private CommonFragment mCrmFragment;

    private MainFragmentPagerAdapter adapter;
    private PrefercesService prefercesService;

    /**
     * Position of the tab whose fragment receives the SearchDataSetAccessible calls. It is static,
     * so it is shared by every instance and keeps its value across activity re-creation; it starts
     * at 0, the message tab.
     */
    private static int searchIndex = 0;

    /** IndicatorUpdateListener, OnPagerTabClickListener注册的绑定监听器处理 */
    private ArrayList<OnPagerTabClickListener> tabClickListenerList =
            new ArrayList<OnPagerTabClickListener>();

    /**
     * Registration ignores null and skips a listener that is already in the list, so each listener
     * is told of each tab click at most once.
     */
    public void registerTabClickListener(OnPagerTabClickListener tabClickListener) {
        if (tabClickListener != null && !tabClickListenerList.contains(tabClickListener)) {
            tabClickListenerList.add(tabClickListener);
        }
    }

    /**
     * Removing a listener that was never registered, or passing null, changes nothing.
     */
    public void unRegisterTabClickListener(OnPagerTabClickListener tabClickListener) {
        if (tabClickListener != null && tabClickListenerList.contains(tabClickListener)) {
            tabClickListenerList.remove(tabClickListener);
        }
    }

    /** OnPageChangeListener监听器的绑定处理器 */
    private ArrayList<OnPageChangeListener> pageChangeListenerList =
            new ArrayList<OnPageChangeListener>();

    /**
     * Same rules as tab-click registration: null and duplicates are ignored, and listeners are
     * called in the order they were added.
     */
    public void registerPageTabChangeListener(OnPageChangeListener pageChangeListener) {
        if (pageChangeListener != null && !pageChangeListenerList.contains(pageChangeListener)) {
            pageChangeListenerList.add(pageChangeListener);
        }
    }

    /**
     * Null, or a listener that is not in the list, leaves the list unchanged.
     */
    public void unRegisterPageChangeListener(OnPageChangeListener pageChangeListener) {
        if (pageChangeListener != null && pageChangeListenerList.contains(pageChangeListener)) {
            pageChangeListenerList.remove(pageChangeListener);
        }
    }

    /**
     * Points at the activity only between onCreate and onDestroy; at any other time it is null, so
     * callers of getInstance must check for null.
     */
    private static MainPagerIndicatorActivity instance;

    public static MainPagerIndicatorActivity getInstance() {
        return instance;
    }

    /**
     * Reads the shared static index used by the search delegation methods at the end of the class.
     */
    public static int getSearchIndex() {
        return searchIndex;
    }

    public static void setSearchIndex(int searchIndex) {
        MainPagerIndicatorActivity.searchIndex = searchIndex;
    }

    public IconTabPageIndicator getmIndicator() {
        return mIndicator;
    }

    /**
     * Falls back to 0, the first tab, when there is no live activity or its indicator has not been
     * created yet.
     */
    public static int getmSelectedTabIndex() {
        MainPagerIndicatorActivity main = MainPagerIndicatorActivity.getInstance();
        if (main != null) {
            IconTabPageIndicator tabIndicator = main.getmIndicator();
            if (tabIndicator != null) {
                return tabIndicator.getmSelectedTabIndex();
            }
        }
        return 0;
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(getString(R.string.page_main));
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        // Every resume, including the first one after onCreate, sends the login-log action to
        // SyncDataService. The service is started through the application context.
        super.onResume();
        MobclickAgent.onPageStart(getString(R.string.page_main));
        MobclickAgent.onResume(this);

        // 登录日志记录
        Intent intent = new Intent(MainApplication.getInstance(), SyncDataService.class);
        intent.setAction("com.elvania.crm.service.ACTION_NOTIFY_LOGIN_LOG");
        MainApplication.getInstance().startService(intent);
    }

    @Override
    protected void onRestart() {
        // Coming back from the background repeats the call-history sync decision. That step always
        // leads on to the clipboard check, so a number copied while the app was away can be
        // offered for dialing.
        super.onRestart();

        // 记录通话记录接口开关
        checkSyncDeviceData(this);
    }

    /** 注解Fragment设置的控制页变量index */
    public static final int VIEW_PAGER_INDEX_0 = 0;
    /**
     * These positions follow the order in which initFragments adds the tabs: 0 messages, 1 working
     * world, 2 CRM, 3 work, 4 user.
     */
    public static final int VIEW_PAGER_INDEX_1 = 1;
    public static final int VIEW_PAGER_INDEX_2 = 2;
    public static final int VIEW_PAGER_INDEX_3 = 3;
    public static final int VIEW_PAGER_INDEX_4 = 4;
    /**
     * With five pages and a limit of 4, the ViewPager keeps every tab's page alive, whichever tab
     * is shown.
     */
    public static final int OFF_SCREEN_PAGE_LIMITE = 4;

    // 返回键双击退出主界面标志位
    private boolean isBackground;

    /**
     * Set in onCreate before initViews runs, because initFragments reads it when restoring saved
     * fragments.
     */
    public FragmentManager fmManager;
    /**
     * Index order matches the VIEW_PAGER_INDEX constants. refreshUI casts positions 2 and 3 to
     * CrmFragment and WorkFragment.
     */
    public List<CommonFragment> fragments;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logger.debug("onCreate");
        MainApplication.getInstance().addActivity(this);
        // The static handle is set before the views are built, so fragments created during
        // initViews can already reach the activity through getInstance.
        instance = this;
        fmManager = getSupportFragmentManager();

        prefercesService = MainApplication.getInstance().getPreferces();

        setContentView(R.layout.activity_main_pager_indicator);

        // The views must exist before notification routing, because notificationToChat and
        // toCutomNotification call mIndicator.setCurrentItem.
        initViews(savedInstanceState);

        // 检测是不是从消息点击进入
        if (isFromNotify(getIntent())) {
            // onNewIntent itself calls notificationToChat and toCutomNotification. The negated
            // test below then keeps those two from running a second time for the same launch
            // intent.
            onNewIntent(getIntent());
        }

        // 升级检查
        packageUpdateCheck();
        // Reached when the launch intent has no notifyType or has the "other" type; chat and
        // custom-notification extras are still routed here.
        if (!isFromNotify(getIntent())) {
            // 打开即跳到聊天界面
            notificationToChat(getIntent());
            // 打开即跳到工作小贴纸界面或自定义消息
            toCutomNotification(getIntent());
        }

        //开场异步请求使用摄像头，降低打开摄像头的时间
        Observable.empty().map(new Func1<Object, Object>() {
            @Override
            public Object call(Object placeholder) {
                Camera camera = null;
                try {
                    camera = Camera.open();
                    camera.release();
                } catch (Exception e) {
                    logger.error(Utils.getStackTrace(e));
                } finally {
                    if (camera == null) {
                        camera.release();
                    }
                }
                return null;
            }
        }).subscribeOn(Schedulers.newThread()).subscribe();

        // 异步获取单位信息
        UserInfoUtil.getUnit();
        ContractUtil.getContractCheckStatus(null);

    }

    /**
     * 升级检查
     */
    private void packageUpdateCheck() {
        // The dialog listener decides what happens after the update prompt. Continuing runs
        // CheckVersionTask; declining, or choosing to update, clears login data and returns to the
        // pre-login screen. In every branch the call-history sync check runs afterwards.
        PackageUpdateModule moduel =
                new PackageUpdateModule(this, new PackageUpdateModule.OnUpdateDialogListener() {
                    @Override
                    public void onExitUpdate(boolean isContinue) {
                        Utils.dismissDialog();
                        if (isContinue) {
                            new CheckVersionTask(MainPagerIndicatorActivity.this, true, false,
                                    MainPagerIndicatorActivity.this).execute();
                        } else {
                            exitCleanLoginData();
                        }

                        // 检查是否进行通话记录同步
                         checkSyncDeviceData(MainPagerIndicatorActivity.this);
                    }

                    @Override
                    public void onUpdate() {
                        Utils.dismissDialog();
                        exitCleanLoginData();
                        // 检查是否进行通话记录同步
                         checkSyncDeviceData(MainPagerIndicatorActivity.this);
                    }
                });
        // When checkPackageUpdate returns false, the module's own update flow runs and its dialog
        // listener takes over. Otherwise CheckVersionTask runs straight away, with this activity
        // passed as its listener as well.
        if (!moduel.checkPackageUpdate()) {
            moduel.packageUpdate();
        } else {
            new CheckVersionTask(this, true, false, this).execute();
        }
    }

    /**
     * Login data is cleared asynchronously. Only once cleanBack fires is PreLoginActivity started,
     * with operation 1 and kickout false in its extras.
     */
    private void exitCleanLoginData() {
        CleanLoginDataUtil.cleanLoginData(getApplicationContext(), new CleanLoginDataUtil.CleanCallBack() {
            @Override
            public void cleanBack() {
                Bundle bundle = new Bundle();
                bundle.putInt("operation", 1);
                bundle.putBoolean("kickout", false);
                Intent intent = new Intent(MainPagerIndicatorActivity.this, PreLoginActivity.class);
                if (bundle != null) {
                    intent.putExtras(bundle);
                }
                // The activity is started with FLAG_ACTIVITY_NEW_TASK set on the intent.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });
    }

    /**
     * Dispatcher for the pre-check chain. A typical run goes 0 → 1 (when the stored alert flag is
     * "no_need_alert") → 2 → 3, and the clipboard dialog reports 4 when it is dismissed. Type 4
     * and any unknown type fall to default, which ends the chain.
     */
    @Override
    public void onChecked(int checkType, boolean checkOver) {
        switch (checkType) {
            case 0:
                checkProUserAlert(this);
                break;

            case 1:
                checkSpeechUpdate(this);
                break;

            case 2:
                checkSyncDeviceData(this);
                break;

            case 3:
                checkClipboard(this);
                break;

            default:
                break;
        }
    }

    /**
     * 获取剪贴板内容，执行电话弹屏任务
     * 
     * @param onPreCheckListener
     */
    private void checkClipboard(final OnPreCheckListener onPreCheckListener) {
        // Experience logins and a disabled "isSettingCall" preference skip the clipboard check. In
        // those cases, and whenever no dialog is shown, onChecked is not called again and the
        // chain stops here.
        if (!isExperienceType()) {
            String callIsOn = prefercesService.get("isSettingCall");
            if (!StringUtils.booleanValue(callIsOn)) {
                if (MainApplication.logger_switch_on) {
                    logger.info("星河云电话设置关闭了");
                }
            } else {
                // Each clipboard string is tried in turn. The return after show() means at most
                // one dialog appears per call, for the first string that qualifies.
                String[] tmpArray = StringUtils.getClipboardStr(this);
                if (tmpArray != null) {
                    for (String clip : tmpArray) {
                        // The prefix and blank characters are stripped first, so a number with a
                        // leading prefix and spaces is compared and checked in the same cleaned
                        // form that is later dialed.
                        if (StringUtils.hasLength(clip.toString())) {
                            final String stringNumber =
                                    StringUtils.removeBlankSpaceChars(StringUtils
                                            .removePrefixOfNumber(clip));
                            if (StringUtils.hasLength(stringNumber)) {
                                // "clipboard_cache" holds the last number offered. If the
                                // clipboard still holds that same number on the next restart, the
                                // check finds it equal and shows no prompt again.
                                String isCache = prefercesService.get("clipboard_cache");
                                if (!StringUtils.hasLength(isCache)
                                        || !stringNumber.contentEquals(isCache)) {
                                    // Only strings that pass the mobile or the landline check are
                                    // offered. The cache is updated just before the dialog, so a
                                    // number is offered once even if the user cancels.
                                    if (StringUtils.checkMobile(stringNumber)
                                            || StringUtils.checkPhone(stringNumber)) {
                                        prefercesService.put("clipboard_cache",
                                                stringNumber);
                                        final ConfirmDialog confirmDialog =
                                                new ConfirmDialog(MainPagerIndicatorActivity.this);
                                        confirmDialog
                                                .setmTitleText(getString(R.string.call_dialog_clipboard));
                                        // The message shows the raw clipboard text (clip), while
                                        // the dialer receives the cleaned stringNumber.
                                        confirmDialog.setMessageText(String.format(
                                                getString(R.string.call_dialog_clipboard_number),
                                                clip));
                                        confirmDialog.setCenter(true);
                                        confirmDialog.setmCancelText(getString(R.string.cancel));
                                        confirmDialog
                                                .setShowConfirm(new android.view.View.OnClickListener() {

                                                    @Override
                                                    public void onClick(View view) {
                                                        confirmDialog.dismiss();
                                                        // Dialing goes through PhoneUtils.callHbyPhone, with
                                                        // the DialingActivity intent carrying the cleaned
                                                        // number and CallUtil.CALL_COMEFROM_TYPE_1 as its
                                                        // origin.
                                                        Intent intent =
                                                                new Intent(
                                                                        MainPagerIndicatorActivity.this,
                                                                        DialingActivity.class);
                                                        intent.putExtra("calleeNbr", stringNumber);
                                                        intent.putExtra("comeFrom",
                                                                CallUtil.CALL_COMEFROM_TYPE_1);
                                                        PhoneUtils
                                                                .callHbyPhone(
                                                                        MainPagerIndicatorActivity.this,
                                                                        intent);
                                                    }
                                                });
                                        // Both dismissal and the confirm button end in onDismiss,
                                        // because the confirm handler dismisses the dialog first.
                                        // The chain then reports step 4 to the listener that was
                                        // passed in.
                                        confirmDialog
                                                .setDismissListener(new DialogInterface.OnDismissListener() {

                                                    @Override
                                                    public void onDismiss(DialogInterface arg0) {
                                                        onPreCheckListener
                                                                .onChecked(
                                                                        4,
                                                                        true);
                                                    }
                                                });
                                        confirmDialog.show();
                                        return;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 根据数据权限判断是否需要开启通话记录同步
     * 
     * @param onPreCheckListener
     */
    private void checkSyncDeviceData(final OnPreCheckListener onPreCheckListener) {

        // Sync is considered only if the user has query permission on Leads, Customer or Contact.
        // They are checked in that order, and the first granted module stops the search.
        boolean dataPermission = false;

        String permission = "query";
        dataPermission = DataUtils.isPrivileged("Leads", permission,
                prefercesService.getModelUserId(Common.ModuleName.LEADS));
        if (!dataPermission) {
            dataPermission = DataUtils.isPrivileged("Customer", permission,
                    prefercesService.getModelUserId(Common.ModuleName.CUSTOMER));
            if (!dataPermission) {
                dataPermission = DataUtils.isPrivileged("Contact", permission,
                        prefercesService.getModelUserId(Common.ModuleName.CONTACT));
            }
        }

        // For a permitted, non-experience user the service receives the ON action with
        // syncDataResultReceiver, and the receiver continues the chain. Every other path goes
        // straight on to the clipboard check (step 3).
        if (dataPermission) {
            if (!isExperienceType()) {
                Intent intent = new Intent(this, SyncDataService.class);
                intent.setAction("com.elvania.crm.service.ACTION_SYNC_DEVICE_CALL_HISTORY_ON");
                intent.putExtra("param_result_receiver", syncDataResultReceiver);
                startService(intent);
            } else {
                // 到检查粘贴板内容
                onChecked(3, true);
            }
        } else {
            onChecked(3, true);
        }
    }

    /**
     * True only when the stored "loginType" preference equals "experience"; a missing value counts
     * as not experience.
     */
    public boolean isExperienceType() {
        String loginType = MainApplication.getInstance().getPreferces().get("loginType");
        if ("experience".equals(loginType)) {
            return true;
        }
        return false;
    }

    /**
     * The Handler is built while the activity is being constructed, on the main thread, so
     * onReceiveResult runs there and can show dialogs. Any result other than RESULT_OK goes
     * straight on to the clipboard check.
     */
    private ResultReceiver syncDataResultReceiver = new ResultReceiver(new Handler()) {
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);
            switch (resultCode) {
                // RESULT_OK asks whether to enable device call-history sync. Confirm sends
                // enabled=1 and cancel sends enabled=0, both through goToSyncDeviceData. Both
                // buttons dismiss the dialog, so the dismiss listener then moves on to step 3.
                case RESULT_OK: { // 需要提示用户是否开启设备通话记录同步
                    mConfirmDialog = new ConfirmDialog(MainPagerIndicatorActivity.this);
                    mConfirmDialog.setMessageText(getString(R.string.call_dialog_sync_device_history_enable));
                    mConfirmDialog.setCenter(true);
                    mConfirmDialog.setmCancelText(getString(R.string.cancel));
                    mConfirmDialog
                            .setShowConfirm(new android.view.View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    mConfirmDialog.dismiss();
                                    goToSyncDeviceData(true);
                                }
                            });
                    mConfirmDialog
                            .setmCancelClickListener(new android.view.View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    mConfirmDialog.dismiss();
                                    goToSyncDeviceData(false);
                                }
                            });
                    mConfirmDialog
                            .setDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface arg0) {
                                    onChecked(
                                            3,
                                            true);
                                }
                            });
                    mConfirmDialog.show();
                }
                    break;

                default:
                    onChecked(3, true);
                    break;
            }
        }
    };

    /**
     * Held as a field so the button handlers inside the receiver can dismiss the dialog that the
     * receiver just created.
     */
    private ConfirmDialog mConfirmDialog;

    private boolean mDialogDismiss;

    /**
     * 判断专业版本弹框是否展示
     * 
     * @param onPreCheckListener
     */
    private void checkProUserAlert(OnPreCheckListener onPreCheckListener) {
        // The stored value is keyed per user, as "pref_pro_user_alert_time_" plus the employee id.
        // Only the exact value "no_need_alert" skips the server check; an empty or any other value
        // runs it.
        Long empId = DataUtils.getUserId();
        String prevDateStr = prefercesService.get("pref_pro_user_alert_time_" + empId);
        if (StringUtils.hasLength(prevDateStr)) {
            if ("no_need_alert".equals(prevDateStr)) {
                onChecked(1, true);
            } else {
                // LoginUtil receives this same listener and is responsible for continuing the
                // chain from there.
                LoginUtil.checkProUserStatus(this, DataUtils.getLogin(), onPreCheckListener);
            }
        } else {
            LoginUtil.checkProUserStatus(this, DataUtils.getLogin(), onPreCheckListener);
        }
    }

    /**
     * 语音功能检查，直接进入下一项检查
     * 
     * @param onPreCheckListener
     */
    private void checkSpeechUpdate(OnPreCheckListener onPreCheckListener) {

        MainApplication.getInstance().getCurrentVersion();
        getSharedPreferences("speechTip", MODE_PRIVATE);
        // Always moves on to step 2 (call-history sync) when a listener is given; with a null
        // listener the chain stops.
        if (onPreCheckListener != null) {
            onPreCheckListener.onChecked(2, true);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Rebuilds the fragments list and re-points the tab fields at the restored instances. The
        // adapter created in initViews is not replaced here.
        fragments = initFragments(savedInstanceState);
    }

    /**
     * Reads the IM notification extra as a list of IMMessage. A null or empty list does nothing;
     * otherwise the first tab is selected and ChatMainActivity is started with all of the incoming
     * extras copied over.
     */
    public void notificationToChat(Intent intent) {
        ArrayList<IMMessage> messages = (ArrayList<IMMessage>) intent.getSerializableExtra("com.netease.nim.EXTRA.NOTIFY_CONTENT");
        if (!(messages == null || messages.isEmpty())) {// 消息通知转响应
            mIndicator.setCurrentItem(0);
            Intent i = new Intent(MainPagerIndicatorActivity.this, ChatMainActivity.class);
            i.putExtras(intent);
            startActivity(i);
        }

    }

    /**
     * The two module checks are independent, so one intent can both refresh the working-world tab
     * and open the work-tips screen. When both match, tab 0 is selected last and stays selected.
     */
    public void toCutomNotification(Intent intent) {
        List<CustomNotification.Type> modules = (List<CustomNotification.Type>) intent.getSerializableExtra("module");
        // For dynamic notifications, tab 1 is selected and its fragment is told, through onNotify,
        // whether it is now the current page.
        if(IMManager.isDynamicNotification(modules)){
            mIndicator.setCurrentItem(1);
            if(null != adapter && null != adapter.getItem(1)){
                ((WorkingWorldFragment) adapter.getItem(1)).onNotify(this.mIndicator.getCurrentItem() == 1);
            }
        }
        if(IMManager.isWorkTipsNotification(modules)){
            mIndicator.setCurrentItem(0);
            Intent i = new Intent(MainPagerIndicatorActivity.this, CustomNotificationActivity.class);
            i.putExtras(intent);
            startActivity(i);
        }
    }

    /**
     * Runs both for new intents delivered to the running activity and, from onCreate, for a launch
     * that came from a notification. An open speech dialog is dismissed first so the screen the
     * notification leads to is not covered.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        if(null != speechCommandFragment && speechCommandFragment.isVisible()){
            speechCommandFragment.dismissAllowingStateLoss();
        }
        notificationToChat(intent);
        toCutomNotification(intent);

        // A missing notifyType defaults to 0 here, whereas isFromNotify uses NotifyType.other as
        // its default. Only the task type acts: it cancels the status-bar notification, using the
        // task id or 0 when the id is null, and opens the task detail.
        int notifyType =
                intent.getIntExtra("notifyType", 0);
        Common.NotifyType type = Common.NotifyType.valueAt(notifyType);
        switch (type) {
            case task:
                ScheduleTask task = (ScheduleTask) intent.getSerializableExtra("task");
                Long id = task.getId();
                // 取消状态栏
                NotificationUtils.getInstance().cancleNotification((id != null) ? id.intValue() : 0);
                TaskUtils.toTaskDetail(this, id);
                break;
            default:
                break;
        }

    }

    /**
     * Results for request codes 1001 and 40007 are handled here first. After that, every result is
     * also forwarded to the user fragment whenever page 4 is showing, whatever its code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
        
        // A successful result shows the buy-success toast, then clears preferences and sends the
        // user back to login.
        case 1001:
            if(resultCode == RESULT_OK){
                Utils.showToast(R.string.buy_success_reLogin);
                MainApplication.getInstance().clearPrefercesAndforwardLogin(this);
            }
            break;
        // On success the "result_vcf" string is saved through VCardUtil as a lead or contact for
        // the current user, with isAddByScan set. On failure the returned "error-message" is
        // shown, if data came back.
        case 40007:
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    Utils.showToast(R.string.contacts_add_contacts_scan_success);
                    String result = data.getStringExtra("result_vcf");
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("isAddByScan", true);
                    bundle.putLong("employeeId", DataUtils.getUserId());
                    bundle.putString("vcard", result);
                    VCardUtil.addLeadOrContact(this, getResources()
                            .getString(R.string.scan_info_save_tips), bundle);
                }
            } else {
                if (data != null) {
                    String errorMessage = data.getStringExtra("error-message");
                    Utils.showToast(errorMessage);
                }
            }
            break;
        }
        if(userFragment != null && mViewPager != null && mViewPager.getCurrentItem() == 4){
            userFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * True only when notifyType is present and differs from NotifyType.other. A null intent or an
     * absent extra counts as not from a notification.
     */
    private boolean isFromNotify(Intent intent) {
        boolean isNotify = false;
        if (intent != null) {
            int notifyType =
                    intent.getIntExtra("notifyType", Common.NotifyType.other.getValue());

            if (notifyType != Common.NotifyType.other.getValue()) {
                isNotify = true;
            }
        }
        return isNotify;
    }

    /**
     * The indicator is bound to the pager only after the adapter is set, so it reads the five
     * tabs' titles and icons from the fragments.
     */
    public void initViews(Bundle savedInstanceState) {
        mViewPager = (NoScrollViewPager) findViewById(R.id.view_pager);
        // No-scroll is switched on for the pager, so moving between pages is driven by the
        // indicator's setCurrentItem calls in this class.
        mViewPager.setNoScroll(true);
        mViewPager.setFaceCurrentItem(VIEW_PAGER_INDEX_1);
        mViewPager.setOffscreenPageLimit(OFF_SCREEN_PAGE_LIMITE);
        mIndicator = (IconTabPageIndicator) findViewById(R.id.indicator);
        // The indicator reports to this activity, which then fans each event out to the registered
        // listener lists.
        mIndicator.setPagerTabClickListener(this);
        mIndicator.setOnPageChangeListener(this);
        ivShortCut = (ImageView) findViewById(R.id.view_shortcut);

        fragments = initFragments(savedInstanceState);
        adapter = new MainFragmentPagerAdapter(fragments, getSupportFragmentManager());
        mViewPager.setAdapter(adapter);
        mIndicator.setViewPager(mViewPager);

        // 初始化打开控制语音控制界面
        ivShortCut.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // 统计语音入口
                if (mIndicator != null) {
                    // The analytics event id depends on the selected tab: "j_" for tab 1, "k_" for
                    // tab 2, "f_" for all other tabs.
                    if (mIndicator.getmSelectedTabIndex() == 1) {
                        MobclickAgent.onEvent(MainPagerIndicatorActivity.this, "j_Voice_assistant");
                    } else if (mIndicator.getmSelectedTabIndex() == 2) {
                        MobclickAgent.onEvent(MainPagerIndicatorActivity.this, "k_Voice_assistant");
                    } else {
                        MobclickAgent.onEvent(MainPagerIndicatorActivity.this, "f_Voice_assistant");
                    }
                }
                // A new speech fragment is added under the tag "speech_control_dialog" on each
                // tap. The field keeps the latest one so onNewIntent can dismiss it.
                speechCommandFragment = SpeechCommandFragment.newInstance();
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.add(speechCommandFragment, "speech_control_dialog");
                ft.commitAllowingStateLoss();
                ft.show(speechCommandFragment);
            }
        });
    }

    /**
     * These two fields and mCrmFragment are reassigned by initFragments, so they always point at
     * the instances in the current fragments list.
     */
    CommonFragment workingWorldFragment;
    CommonFragment userFragment;

    /**
     * Builds the five tabs in VIEW_PAGER_INDEX order; only the message fragment is registered for
     * tab clicks. On a restore, any fragments the FragmentManager already re-created replace the
     * fresh ones at the matching index, so the pager and the fields use the restored instances.
     */
    private List<CommonFragment> initFragments(Bundle savedInstanceState) {

        List<CommonFragment> fragments = new ArrayList<CommonFragment>();

        IMMainFragment messageFragment = new IMMainFragment();
        messageFragment.setTitle(getString(R.string.message));
        messageFragment.setIconId(R.drawable.tab_message_selector);
        messageFragment.setShortCut(ivShortCut);
        fragments.add(messageFragment);

        registerTabClickListener(messageFragment);

        workingWorldFragment = WorkingWorldFragment.newInstance(null, 9, false, null);
        workingWorldFragment.setTitle(getString(R.string.working_world));
        workingWorldFragment.setIconId(R.drawable.tab_working_world_selector);
        fragments.add(workingWorldFragment);

        mCrmFragment = new CrmFragment();
        mCrmFragment.setTitle(getString(R.string.crm));
        mCrmFragment.setIconId(R.drawable.tab_crm_selector);
        fragments.add(mCrmFragment);

        com.elvania.crm.fragment.CommonFragment workFragment = new WorkFragment();
        workFragment.setTitle(getString(R.string.work));
        workFragment.setIconId(R.drawable.tab_work_selector);
        fragments.add(workFragment);

        userFragment = new UserFragment();
        userFragment.setTitle(getString(R.string.user));
        userFragment.setIconId(R.drawable.tab_user_selector);
        fragments.add(userFragment);

        if (savedInstanceState != null) {
            if (fmManager != null) {
                // Matching is by type, so at most one fragment per type is expected. A fragment of
                // any other type is ignored.
                List<Fragment> common = fmManager.getFragments();
                for (Fragment fragment : common) {
                    if (fragment instanceof IMMainFragment) {
                        // The restored message fragment takes the fresh one's place in the
                        // tab-click list, so tab clicks reach the fragment that is actually shown.
                        fragments.set(VIEW_PAGER_INDEX_0, (CommonFragment) fragment);
                        unRegisterTabClickListener(messageFragment);
                        registerTabClickListener((IMMainFragment) fragment);
                    } else if (fragment instanceof WorkingWorldFragment) {
                        fragments.set(VIEW_PAGER_INDEX_1, (CommonFragment) fragment);
                        workingWorldFragment = (CommonFragment) fragment;
                    } else if (fragment instanceof CrmFragment) {
                        fragments.set(VIEW_PAGER_INDEX_2, (CommonFragment) fragment);
                        mCrmFragment = (CommonFragment) fragment;
                    } else if (fragment instanceof WorkFragment) {
                        fragments.set(VIEW_PAGER_INDEX_3, (CommonFragment) fragment);
                    } else if (fragment instanceof UserFragment) {
                        fragments.set(VIEW_PAGER_INDEX_4, (CommonFragment) fragment);
                        userFragment = (CommonFragment) fragment;
                    }
                }
            }
        }

        return fragments;
    }

    @Override
    public void onBackPressed() {
        // Double-back to leave the screen. A first press sets the flag, shows a toast and
        // schedules a reset after 2 * 1000 = 2000 ms. A second press before then moves the task to
        // the back without finishing the activity.
        if (!isBackground) {
            isBackground = true;
            Utils.showToast(R.string.message_exit_app);
            new Handler(getMainLooper()) {
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    isBackground = false;
                };
            }.sendEmptyMessageDelayed(0, 2 * 1000);
        } else {
            // 返回后台
            moveTaskToBack(true);
        }
    }

    @Override
    public void notifyUpdate() {
        if (mIndicator != null) {
            mIndicator.notifyDataSetChanged();
        }
    }

    /**
     * Passes the indicator's tab click to every registered listener, in registration order, while
     * holding the list's lock.
     */
    @Override
    public void onClick(View view, int prePosition, int currentPosition) {
        if (tabClickListenerList != null) {
            synchronized (tabClickListenerList) {
                Iterator<OnPagerTabClickListener> iterator = tabClickListenerList.iterator();
                while (iterator.hasNext()) {
                    iterator.next().onClick(view, prePosition, currentPosition);
                }
            }
        }
    }

    /**
     * Passes the scroll state on unchanged to each registered page-change listener.
     */
    @Override
    public void onPageScrollStateChanged(int state) {
        if (pageChangeListenerList != null) {
            synchronized (pageChangeListenerList) {
                Iterator<OnPageChangeListener> iterator = pageChangeListenerList.iterator();
                while (iterator.hasNext()) {
                    iterator.next().onPageScrollStateChanged(state);
                }
            }
        }
    }

    /**
     * Passes every scroll step on to each registered listener, in registration order.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (pageChangeListenerList != null) {
            synchronized (pageChangeListenerList) {
                Iterator<OnPageChangeListener> iterator = pageChangeListenerList.iterator();
                while (iterator.hasNext()) {
                    iterator.next().onPageScrolled(position, positionOffset, positionOffsetPixels);
                }
            }
        }
    }

    /**
     * The shortcut is hidden only on the user tab (index 4). Registered listeners are told about
     * the new page before the per-tab guides run.
     */
    @Override
    public void onPageSelected(int position) {
        if (ivShortCut != null) {
            ivShortCut.requestLayout();
            ivShortCut.setVisibility((position == VIEW_PAGER_INDEX_4) ? View.INVISIBLE
                    : View.VISIBLE);
        }
        if (pageChangeListenerList != null) {
            synchronized (pageChangeListenerList) {
                Iterator<OnPageChangeListener> iterator = pageChangeListenerList.iterator();
                while (iterator.hasNext()) {
                    iterator.next().onPageSelected(position);
                }
            }
        }

        // The working-world guide is requested each time tab 1 is selected.
        if (position == VIEW_PAGER_INDEX_1 && null != workingWorldFragment) {
            WorkingWorldFragment workWorld = (WorkingWorldFragment) workingWorldFragment;
            workWorld.showGuide();
        }
        if (position == VIEW_PAGER_INDEX_2 && null != mCrmFragment) {

            SharedPreferences sp =
                    MainApplication.getInstance().getContext()
                            .getSharedPreferences("GuideShare", MODE_PRIVATE);

            // The CRM guide shows only once per install. The "GuideShare" flag is written before
            // the guide is shown, and on every later visit the return below also skips the
            // analytics count for this tab.
            boolean isGuide = sp.getBoolean("guide_market_create_list", false);

            if (isGuide) {
                return;
            } else {
                sp.edit().putBoolean("guide_market_create_list", true).commit();
            }
            CrmFragment crm = (CrmFragment) mCrmFragment;
            // The tabs and shortcut are hidden while the CRM guide is shown;
            // showIndicatorAndShortCut makes both visible again.
            mIndicator.setVisibility(View.GONE);
            ivShortCut.setVisibility(View.GONE);
            crm.showGuide();
        }
        onMobileCount(position);
    }

    /**
     * Sets both views to VISIBLE without a null check, so it must be called only after initViews.
     */
    public void showIndicatorAndShortCut() {
        mIndicator.setVisibility(View.VISIBLE);
        ivShortCut.setVisibility(View.VISIBLE);
    }

    /**
     * 移动端计数
     * @param positon
     */
    private void onMobileCount(int positon) {
        // Each tab position maps to an analytics event id. Any position outside 0 to 4 leaves the
        // id empty, and no event is sent.
        String mobileId = "";
        // 主页导航切换计数
        switch (positon) {
            case VIEW_PAGER_INDEX_0:
                mobileId = "f_news";
                break;
            case VIEW_PAGER_INDEX_1:
                mobileId = "f_Working_cycle";
                break;
            case VIEW_PAGER_INDEX_2:
                mobileId = "f_Sale";
                break;
            case VIEW_PAGER_INDEX_3:
                mobileId = "f_To_work_in_an_office";
                break;
            case VIEW_PAGER_INDEX_4:
                mobileId = "f_My";
                break;
            default:
                break;
        }

        if (StringUtils.hasLength(mobileId)) {
            MobclickAgent.onEvent(this, mobileId);
        }
    }

    /**
     * Passing height 0 to the pager's setChildVPHeight hides the face panel.
     */
    @Override
    public void hideFace() {
        if (mViewPager != null) {
            mViewPager.setChildVPHeight(0);
        }
    }

    @Override
    public void showFace() {
        if (mViewPager != null) {
            // 263dp 转换为像素
            int height = (int) (getResources().getDisplayMetrics().density * 263.0F + 0.5F);
            // Rounds the dp-to-pixel conversion to the nearest pixel. For example, density 3.0
            // gives 263 × 3 + 0.5 = 789.5, which becomes 789 px; density 1.5 gives 394.5 + 0.5 =
            // 395 px.
            mViewPager.setChildVPHeight(height);
        }
    }

    /**
     * The listener lists are emptied and the indicator is released before super.onDestroy, so no
     * event is passed on during teardown.
     */
    @Override
    public void onDestroy() {
        logger.debug("onDestroy()");
        if (tabClickListenerList != null) {
            tabClickListenerList.clear();
        }
        if (pageChangeListenerList != null) {
            pageChangeListenerList.clear();
        }

        if (mIndicator != null) {
            mIndicator.release();
        }

        // Clearing the static handle stops getInstance and getmSelectedTabIndex from returning a
        // destroyed activity; the latter then returns 0.
        instance = null;

        super.onDestroy();

        // The application's activity list is keyed by local class name and hash code, the same
        // activity that onCreate added.
        MainApplication.getInstance().removeActivity(this.getLocalClassName(), this.hashCode());
    }

    /**
     * Returns null when there is no adapter, when searchIndex is outside 0 to count − 1, or when
     * that tab's fragment does not implement SearchDataSetAccessible. Otherwise it returns that
     * fragment's filter set.
     */
    @Override
    public List<Fragment> getFilterDataSet() {
        List<Fragment> filterDataSet = null;
        if (adapter != null && searchIndex >= 0 && searchIndex < adapter.getCount()) {
            Fragment tmpFragment = adapter.getItem(searchIndex);
            if (tmpFragment instanceof SearchDataSetAccessible && tmpFragment != null) {
                filterDataSet = ((SearchDataSetAccessible<Fragment>) tmpFragment).getFilterDataSet();
            }
        }
        return filterDataSet;
    }

    /**
     * Under the same index and type guards as the getter, the call is silently ignored when no
     * matching fragment is found.
     */
    @Override
    public void setFilterDataSet(List<Fragment> filterDataSet) {
        if (adapter != null && searchIndex >= 0 && searchIndex < adapter.getCount()) {
            Fragment tmpFragment = adapter.getItem(searchIndex);
            if (tmpFragment instanceof SearchDataSetAccessible) {
                ((SearchDataSetAccessible<Fragment>) tmpFragment).setFilterDataSet(filterDataSet);
            }
        }
    }

    /**
     * Mirrors getFilterDataSet: it returns the selected set of the fragment at searchIndex, or
     * null.
     */
    @Override
    public List<Fragment> getSelectedDataSet() {
        List<Fragment> selectedDataSet = null;
        if (adapter != null && searchIndex >= 0 && searchIndex < adapter.getCount()) {
            Fragment tmpFragment = adapter.getItem(searchIndex);
            if (tmpFragment instanceof SearchDataSetAccessible && tmpFragment != null) {
                selectedDataSet =
                        ((SearchDataSetAccessible<Fragment>) tmpFragment).getSelectedDataSet();
            }
        }
        return selectedDataSet;
    }

    /**
     * Does nothing unless the fragment at searchIndex implements SearchDataSetAccessible.
     */
    @Override
    public void setSelectedDataSet(List<Fragment> selectedDataSet) {
        if (adapter != null && searchIndex >= 0 && searchIndex < adapter.getCount()) {
            Fragment tmpFragment = adapter.getItem(searchIndex);
            if (tmpFragment instanceof SearchDataSetAccessible) {
                ((SearchDataSetAccessible<Fragment>) tmpFragment).setSelectedDataSet(selectedDataSet);
            }
        }
    }

    /**
     * Clears only the search state of the fragment at searchIndex, never that of the other tabs.
     */
    @Override
    public void clear() {
        if (adapter != null && searchIndex >= 0 && searchIndex < adapter.getCount()) {
            Fragment tmpFragment = adapter.getItem(searchIndex);
            if (tmpFragment instanceof SearchDataSetAccessible) {
                ((SearchDataSetAccessible<Fragment>) tmpFragment).clear();
            }
        }
    }

    /**
     * 显示tab
     */
    public void showIconTabPageIndicator() {
        if (mIndicator != null) {
            mIndicator.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 隐藏tab
     */
    public void hideIconTabPageIndicator() {
        if (mIndicator != null) {
            mIndicator.setVisibility(View.GONE);
        }
    }
    
    /**
     * Sends this device's id and the sync choice ("1" or "0") to the server. Only on success does
     * it fetch the remote switch and then start the sync service. Error callbacks are empty, so a
     * failure at either step does nothing further.
     */
    private void goToSyncDeviceData(boolean syncEnabled) {
        String deviceId = PhoneUtils.getDeviceId();
        Map<String, String> param = new HashMap<String, String>();
        param.put("deviceID", deviceId);
        param.put("enabled", (syncEnabled ? "1" : "0"));
        SubRequestCallback<Object> callBack = new SubRequestCallback<Object>() {

            @Override
            public void success(Object responseData) {
                // 同步通话记录开关设置成功后，向服务端请求开关配置
                SyncDataService.requestRemoteSwitch(MainPagerIndicatorActivity.this,
                        new SubRequestCallback<SyncDataSwitch>() {

                            @Override
                            public void success(SyncDataSwitch responseData) {
                                // A null switch leaves the stored one unchanged, but the START
                                // action is still sent with the same ResultReceiver.
                                if (null != responseData) {
                                    prefercesService.setSyncDataSwitch(responseData);
                                }

                                // 再根据开关设置状态启动同步服务
                                Intent intent =
                                        new Intent(MainPagerIndicatorActivity.this,
                                                SyncDataService.class);
                                intent.setAction("com.elvania.crm.service.ACTION_SYNC_DEVICE_CALL_HISTORY_START");
                                intent.putExtra("param_result_receiver",
                                        syncDataResultReceiver);
                                startService(intent);
                            }

                            @Override
                            public void responseError(int http_error_code, String errorMsg) {
                            }

                            @Override
                            public void serverFailure(RetrofitError error) {
                            }
                        });
            }

            @Override
            public void responseError(int http_error_code, String errorMsg) {
            }

            @Override
            public void serverFailure(RetrofitError error) {
            }
        };

        HttpRequestProxy.getInstance().request(Object.class,
                R.string.action_call_set_sync_enable, param, callBack, false);
    }

    /**
     * Reloads the CRM and work tabs directly by casting list positions 2 and 3. It depends on
     * initFragments' order, and any exception thrown by either call is ignored.
     */
    public void refreshUI(){
        CrmFragment crmFragment = (CrmFragment) fragments.get(2);
        WorkFragment workFragment = (WorkFragment) fragments.get(3);
        try {
            crmFragment.setDatas();
            workFragment.onActivityCreated(null);
        } catch (Exception e) {
        }
    }
}
