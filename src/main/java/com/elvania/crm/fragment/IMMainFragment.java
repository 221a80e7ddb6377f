package com.elvania.crm.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.githang.viewpagerindicator.IconTabPageIndicator;
import com.githang.viewpagerindicator.IndicatorUpdateListener;
import com.githang.viewpagerindicator.OnPagerTabClickListener;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.netease.event.CustomNotificationChangeEvent;
import com.netease.helper.CustomNotificationDaoImpl;
import com.netease.helper.CustomNotificationManager;
import com.netease.helper.IMManager;
import com.netease.helper.MessageHelper;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.RequestCallbackWrapper;
import com.netease.nimlib.sdk.StatusCode;
import com.netease.nimlib.sdk.auth.AuthServiceObserver;
import com.netease.nimlib.sdk.auth.constant.LoginSyncStatus;
import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.nimlib.sdk.msg.MsgServiceObserve;
import com.netease.nimlib.sdk.msg.attachment.NotificationAttachment;
import com.netease.nimlib.sdk.msg.constant.MsgStatusEnum;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.netease.nimlib.sdk.msg.model.RecentContact;
import com.netease.nimlib.sdk.team.model.MemberChangeAttachment;
import com.netease.notification.Announcement;
import com.netease.notification.CustomNotification;
import com.netease.notification.CustomNotificationRecentSession;
import com.netease.notification.FileUploaded;
import com.netease.notification.XRecentContact;
import com.netease.runnable.IMFileUpload;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.umeng.analytics.MobclickAgent;
import com.elvania.crm.activity.ContactsActivity;
import com.elvania.crm.activity.MainPagerIndicatorActivity;
import com.elvania.crm.activity.SettingActivity;
import com.elvania.crm.activity.call.CallHistoryMainActivity;
import com.elvania.crm.activity.im.DynamicNotificationActivity;
import com.elvania.crm.activity.im.IMSearchActivity;
import com.elvania.crm.activity.im.TeamSyncActivity;
import com.elvania.crm.activity.login.ChooseRoleActivity;
import com.elvania.crm.activity.login.PreLoginActivity;
import com.elvania.crm.adapter.im.HistoryAdapter;
import com.elvania.crm.data.constant.Common;
import com.elvania.crm.data.holder.SearchDataSetHolder;
import com.elvania.crm.data.model.Employee;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.listener.SearchDataSetAccessible;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.storage.DBHelper;
import com.elvania.crm.storage.MainApplication;
import com.elvania.crm.util.AmountUtil;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.DisplayUtil;
import com.elvania.crm.util.PhoneUtils;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.Utils;
import com.elvania.crm.widget.guide.XCommonGuideView;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshBase;
import com.elvania.crm.widget.pulltorefresh.library.PullToRefreshListView;
import com.elvania.saas.crm.R;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import retrofit.RetrofitError;

public class IMMainFragment extends CommonFragment implements
        PullToRefreshBase.OnRefreshListener, View.OnClickListener, OnPagerTabClickListener, SearchDataSetAccessible<Employee>,
        AbsListView.OnScrollListener {

    private LinearLayout connectionWarnLayer;

    private TextView connectionWarnText;

    private ProgressBar connectionProgress;

    private TextView tvSNCount, tvWACount;

    private HistoryAdapter historyAdapter;

    private RelativeLayout rlWorkAlert, rlSystemNotification, rlCallHistory;

    private LinearLayout alertHeader;

    private PullToRefreshListView historyList;

    private CustomNotificationDaoImpl alertDao;

    private BroadcastReceiver messageLocalDeletedReceiver, alertReceiver;

    private IndicatorUpdateListener indicatorUpdateListener;

    private boolean isRegister;

    private TextView chooseEntryBtn;

    private View chooseRoleLayout;

    private View chooseRoleBtn;

    private int count;

    private long firstClick;

    private long lastClick;

    private ImageView mShortCutImg;

    private XCommonGuideView xCommonGuideView;

    private List<XRecentContact> notificationSession = new ArrayList<>();

    Observer<StatusCode> onlineStatusObserver = new Observer<StatusCode>() {
        @Override
        public void onEvent(StatusCode status) {
            
	            if (DataUtils.getLogin() == null || !DataUtils.getLogin().isExperience()) {
	                logger.info("用户状态 : " + status);
	                switch (status) {
	                    case NET_BROKEN:
	                        new Handler().postDelayed(new Runnable() {
	                            @Override
	                            public void run() {
	                                if (!PhoneUtils.isNetAvailable())
	                                {
	                                    connectionWarnText.setText("世界上最遥远的距离就是没网");
	                                    connectionWarnLayer.setVisibility(View.VISIBLE);
	                                    connectionProgress.setVisibility(View.GONE);
	                                }
	                            }
	                        }, 2000);
	                        break;
	                    case KICKOUT:
	                    case KICK_BY_OTHER_CLIENT:
	                        SettingActivity.onLogout(getActivity(), logger, true);
	                        break;
	                    case FORBIDDEN:
	                        connectionWarnText.setText("被服务器禁止登录");
	                        connectionWarnLayer.setVisibility(View.VISIBLE);
	                        connectionProgress.setVisibility(View.GONE);
	                        break;
	                    case VER_ERROR:
	                        connectionWarnText.setText("客户端版本错误");
	                        connectionWarnLayer.setVisibility(View.VISIBLE);
	                        connectionProgress.setVisibility(View.GONE);
	                        break;
	                    case PWD_ERROR:
	                        connectionWarnText.setText("IM账户错误，请联系管理员");
	                        connectionWarnLayer.setVisibility(View.VISIBLE);
	                        connectionProgress.setVisibility(View.GONE);
	                        break;
	                    case LOGINED:
	                        connectionProgress.setVisibility(View.GONE);
	                        connectionWarnLayer.setVisibility(View.GONE);
	                        if(!TeamSyncActivity.teamUpdate){
	                            logger.debug("LOGINED----------");
	                            loadData(true);
	                        }
	                        break;
	                    case CONNECTING:
	                    case LOGINING:
	                        connectionWarnText.setText("连接中...");
	                        connectionWarnLayer.setVisibility(View.VISIBLE);
	                        connectionProgress.setVisibility(View.VISIBLE);
	                        break;
	                    default:
	                        break;
	                }
	            }
        }
    };

    Observer<IMMessage> msgStatusObsever = new Observer<IMMessage>() {

        @Override
        public void onEvent(IMMessage message) {

            switch (message.getStatus()) {
                case success:
                case fail:
                    if(!TeamSyncActivity.teamUpdate){
	                    loadData(false);
                    }
                    
                    break;
                default:// ignore
                    break;
            }
        }

    };

    Observer<List<RecentContact>> recentsObserver = new Observer<List<RecentContact>>() {
        @Override
        public void onEvent(List<RecentContact> messages) {

            if(!TeamSyncActivity.teamUpdate){
                logger.debug("最近会话列表：" + new Gson().toJson(messages));
                handleRecentContacts(messages);
            }
        }
    };

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getTopbarTitle().setText(getString(R.string.im_main));
        setTvRightNextDraw(R.mipmap.common_add);
        setTvRightLastDraw(R.mipmap.common_search);
        logger.debug("onActivityCreated----------");
        guideView();
        initData();
        if (isExperienceType()) {
            getNotificationRecentSession();
        }
    }

    public void onDestroy() {
        logger.debug("onDestroy----------");
        EventBus.getDefault().unregister(this);
        NIMClient.getService(AuthServiceObserver.class).observeOnlineStatus(onlineStatusObserver, false);
        NIMClient.getService(MsgServiceObserve.class).observeRecentContact(recentsObserver, false);
        NIMClient.getService(MsgServiceObserve.class).observeMsgStatus(msgStatusObsever, false);
        LocalBroadcastManager localBroadcast = LocalBroadcastManager.getInstance(MainApplication
                .getInstance());

        if (messageLocalDeletedReceiver != null) {
            localBroadcast.unregisterReceiver(messageLocalDeletedReceiver);
            messageLocalDeletedReceiver = null;
        }

        if (alertReceiver != null) {
            localBroadcast.unregisterReceiver(alertReceiver);
            alertReceiver = null;
        }

        super.onDestroy();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        IMManager.allowNotification(!isVisibleToUser);
    }

    public void onResume() {
        logger.debug("onResume----------");
        super.onResume();
        IMManager.allowNotification(!getUserVisibleHint());
    }

    public void onPause() {
        logger.debug("onPause----------");
        super.onPause();
        IMManager.allowNotification(true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            switch (RequestCode.valueOf(requestCode)) {
                case CREATE_CHAT:
                    if (getActivity() instanceof MainPagerIndicatorActivity) {
                        IMManager.createChat(getActivity(), ((SearchDataSetAccessible) getActivity())
                                .getSelectedDataSet());
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onRefresh(PullToRefreshBase refreshView) {
    }

    public void onEventMainThread(LoginSyncStatus status) {
        switch (status) {
            case SYNC_COMPLETED:
                if(!TeamSyncActivity.teamUpdate){
	                logger.info("IM数据同步完成, 刷新最近会话列表");
	                loadData(false);
                }
                break;
            default:
                break;
        }
    }

    public void onEventMainThread(IconTabPageIndicator.DragEvent dragEvent) {
        switch (dragEvent.getIndex()) {
            case 0:
                IMManager.readNotification(IMManager.getWorkTipsNotificationType());
                clearAllUnreadCount();
                break;
            default:
                break;
        }
    }

    public void onEventMainThread(CustomNotificationChangeEvent event) {
        switch (event.getEvent()) {
            case RECIEVE:
                if (IMManager.isWorkTipsNotification(event.getnotificaton().getType())) {
                    HistoryAdapter.setValue(event.getnotificaton().getType().name(),
                            HistoryAdapter.Type.DELETE, false);
                    updateRecentContact(event.getnotificaton());
                }
                break;
            case DELETE:
                clearNotificationUnreadCount(event.getTypes());
                break;
            default:
                break;
        }
        showTotalUnReadCount(notificationUnreadCount);
    }

    private void clearNotificationUnreadCount(List<String> types) {
        for (String type : types) {
            for (XRecentContact recent : notificationSession) {
                if (type.equals(recent.getContactId())) {
                    notificationUnreadCount -= recent.getUnreadCount();
                    recent.setUnreadCount(0);
                    break;
                }
            }
        }

        historyAdapter.notifyDataSetChanged();
        showTotalUnReadCount(notificationUnreadCount);
    }
    
    private void updateRecentContact(CustomNotification alert) {
        List<RecentContact> recents = historyAdapter.getItems();
        if(recents == null){
            recents = new ArrayList<>();
        }
        XRecentContact notification = new XRecentContact();
        notification.setContactId(alert.getType().name());
        notification.setContent(CustomNotification.getTitle(getActivity(), alert.getType().name(), alert.getContent()));
        notification.setMsgType(MsgTypeEnum.tip);
        notification.setTime(alert.getCreatedTime());
        int unreadCount = 1;
        for(RecentContact recent : recents){
            if(alert.getType().name().equals(recent.getContactId())
                    || (alert.getType().name().startsWith("contract") && recent.getContactId().startsWith("contract"))){
                unreadCount += recent.getUnreadCount();
                recents.remove(recent);
                notificationSession.remove(recent);
                break;
            }
        }
        if(alert.getType() == CustomNotification.Type.version_announcement){
            Announcement announcement = new Gson().fromJson(alert.getContent(), Announcement.class);
            Map<String, Object> map = new HashMap<>();
            map.put("alert", alert);
            notification.setExtension(map);
            if(CustomNotificationManager.getInstance().isAnnouncementRead(announcement.getDataId())){
                unreadCount = 0;
            }else{
                unreadCount = 1;
                notificationUnreadCount ++;
            }
        }else{
            notificationUnreadCount ++;
        }
        notification.setUnreadCount(unreadCount);
        notificationSession.add(0, notification);
        recents.add(0, notification);
        showData(recents);
    }

    private void handleRecentContacts(List<RecentContact> messages) {
        List<RecentContact> recents = historyAdapter.getItems();
        if(recents == null){
            recents = new ArrayList<>();
        }
        for (RecentContact message : messages) {
            for(RecentContact recent : recents){
                if(message.getContactId().equals(recent.getContactId()) && message.getSessionType().equals(recent.getSessionType())){
                    recents.remove(recent);
                    break;
                }
            }
            if(needShow(message)){
                recents.add(0, message);
            }
        }
        showData(recents);
    }

    private boolean needShow(RecentContact recent) {
        if(recent == null){
            return false;
        }
        switch(recent.getMsgType()){
            case notification:
                NotificationAttachment attachment = (NotificationAttachment) recent.getAttachment();
                switch(attachment.getType()){
                    case DismissTeam:
                        NIMClient.getService(MsgService.class).deleteRecentContact(recent);
                        return false;
                    case KickMember:
                        MemberChangeAttachment memberChangeAttachment = (MemberChangeAttachment) recent.getAttachment();
                        ArrayList<String> accounts = memberChangeAttachment.getTargets();
                        for(String account:accounts){
                            if(account.equals(DataUtils.getAccount())){
                                NIMClient.getService(MsgService.class).deleteRecentContact(recent);
                                return false;
                            }
                        }
                        break;
                    case LeaveTeam:
                        String leaveAccount = recent.getFromAccount();
                        if(leaveAccount.equals(DataUtils.getAccount())){
                            NIMClient.getService(MsgService.class).deleteRecentContact(recent);
                            return false;
                        }
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        return true;
    }

    private static ReentrantLock locker = new ReentrantLock();

    @Override
    protected void findView(View contentView) {
        super.findView(contentView);
        Activity activity = getActivity();
        connectionWarnLayer = (LinearLayout) contentView.findViewById(R.id.im_main_tips_warning);
        connectionWarnText = (TextView) contentView.findViewById(R.id.im_main_tips_warning_text);
        connectionProgress = (ProgressBar) contentView.findViewById(R.id.connection_progress);
        alertHeader = (LinearLayout) LayoutInflater.from(activity).inflate(
                R.layout.im_main_alert_header, null);
        tvSNCount = (TextView) alertHeader.findViewById(R.id.tv_sn_count);
        tvWACount = (TextView) alertHeader.findViewById(R.id.tv_wa_count);
        rlWorkAlert = (RelativeLayout) alertHeader.findViewById(R.id.rl_wa);
        rlSystemNotification = (RelativeLayout) alertHeader.findViewById(R.id.rl_sn);
        rlCallHistory = (RelativeLayout) alertHeader.findViewById(R.id.rl_call_history);
        rlCallHistory.setVisibility(DataUtils.isPreUser() ? View.VISIBLE : View.GONE);
        historyList = (PullToRefreshListView) contentView.findViewById(R.id.recent_list);
        historyList.getRefreshableView().addHeaderView(alertHeader);
        historyAdapter = new HistoryAdapter(new ArrayList<RecentContact>(), getActivity());
        historyList.setAdapter(historyAdapter);
        chooseRoleLayout = contentView.findViewById(R.id.im_main_choss_role_layout);
        chooseRoleLayout.setVisibility(isExperienceType() ? View.VISIBLE : View.GONE);
        chooseEntryBtn = (TextView) contentView.findViewById(R.id.im_main_choss_role_entry_tv);
        isRegister = DataUtils.getLogin() != null && DataUtils.getLogin().isRegister() ? true : false;
        chooseEntryBtn.setText(isRegister ? R.string.login : R.string.register);
        chooseRoleBtn = contentView.findViewById(R.id.im_main_choss_role_change_tv);
    }

    private boolean isExperienceType() {
        return getActivity() != null && getActivity() instanceof MainPagerIndicatorActivity
                && ((MainPagerIndicatorActivity) getActivity()).isExperienceType();
    }

    @Override
    protected void setListener() {
        super.setListener();
        rlWorkAlert.setOnClickListener(this);
        rlSystemNotification.setOnClickListener(this);
        rlCallHistory.setOnClickListener(this);
        historyList.setOnRefreshListener(this);
        historyList.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(),
                false, true));
        getTopbarTitle().setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                return false;
            }
        });

        historyList.getRefreshableView().setOnScrollListener(this);
        chooseEntryBtn.setOnClickListener(this);
        chooseRoleBtn.setOnClickListener(this);

    }

    @Override
    protected void onTvRightNextClick() {
        MobclickAgent.onEvent(getActivity(), "e_Build_group_chat");
        ArrayList<Employee> filterEmps = new ArrayList<>();
        filterEmps.add(new Employee(DataUtils.getUserId()));
        Intent intent = new Intent(getActivity(), ContactsActivity.class);
        intent.putExtra("module", Common.Module.IM.getValue());
        intent.putExtra("exceptme", true);
        if (getActivity() instanceof MainPagerIndicatorActivity) {
            MainPagerIndicatorActivity activity = (MainPagerIndicatorActivity) getActivity();
            MainPagerIndicatorActivity.setSearchIndex(0);
            searchDataSetHolder.clear();
            searchDataSetHolder.setFilterDataSet(filterEmps);
        }
        intent.putExtra("isHideGroup", false);
        startActivityForResult(intent, RequestCode.CREATE_CHAT.value);
    }

    @Override
    protected void onTvRightLastClick() {
        MobclickAgent.onEvent(getActivity(), "e_search");
        FragmentActivity activity = getActivity();
        Bundle extras = new Bundle();
        extras.putSerializable("mode", IMSearchActivity.SearchMode.ALL);
        IMSearchActivity.create(activity, extras);
        activity.overridePendingTransition(R.anim.fading_in, R.anim.fading_out);
    }

    protected int getLayoutResID() {
        return R.layout.im_main;
    }

    private void initData() {
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        NIMClient.getService(AuthServiceObserver.class).observeOnlineStatus(onlineStatusObserver,
                true);
        NIMClient.getService(MsgServiceObserve.class).observeMsgStatus(msgStatusObsever, true);
        NIMClient.getService(MsgServiceObserve.class).observeRecentContact(recentsObserver, true);
        registerMessageLocalDeletedReceiver();
        try {
            FragmentActivity activity = getActivity();
            indicatorUpdateListener = (IndicatorUpdateListener) activity;
            DBHelper helper = DBHelper.getInstance();
            alertDao = (CustomNotificationDaoImpl) helper.getDao(CustomNotification.class);
        } catch (Exception e) {
            logger.error(Utils.getStackTrace(e));
        }
        IMManager.loginIM();
    }

    private List<RecentContact> filterRecents(List<RecentContact> recents) {
        List<RecentContact> resultRecents = new ArrayList<>();
        if (recents != null) {
            for (RecentContact recent : recents) {
                if (recent.getMsgStatus() == MsgStatusEnum.sending
                        && !IMFileUpload.inFileUploadQue(recent.getRecentMessageId())
                        && recent.getAttachment() instanceof FileUploaded) {
                    recent.setMsgStatus(MsgStatusEnum.fail);
                    NIMClient.getService(MsgService.class).updateRecent(recent);
                }
                if(needShow(recent)){
                    resultRecents.add(recent);
                }
            }
        }
        return resultRecents;
    }

    private void loadData(final boolean getNotification) {
        locker.lock();
        logger.debug("loadData----------");
        NIMClient.getService(MsgService.class).queryRecentContacts()
                .setCallback(new RequestCallbackWrapper<List<RecentContact>>() {

                    @Override
                    public void onResult(int code, List<RecentContact> recents, Throwable e) {
                        try {
                            if (code == 200) {
                                logger.debug("本地最近会话数量：" + recents.size());
                                List<RecentContact> result = filterRecents(recents);
                                showData(result);
                                if (getNotification) {
                                    getNotificationRecentSession();
                                } else {
                                    handleNotificationRecentSession();
                                }
                            } else {
                                logger.error("本地最近会话code:" + code);
                                logger.error(Utils.getStackTrace(e));
                            }
                        } finally {
                            locker.unlock();
                        }
                    }
                });
    }

    private void handleNotificationRecentSession() {
        List<RecentContact> recents = historyAdapter.getItems();
        recents.addAll(notificationSession);
        showData(recents);
    }

    public void getNotificationRecentSession() {
        String types = new Gson().toJson(IMManager.getWorkTipsNotificationType());
        System.out.println("业务通知类型:" + types);
        Map<String, String> paramsMap = new HashMap<>();
        paramsMap.put("dbId", String.valueOf(DataUtils.getDbId()));
        paramsMap.put("userId", String.valueOf(DataUtils.getUserId()));
        paramsMap.put("accountId", DataUtils.getAccount());
        paramsMap.put("messageTypes", types);

        Type type = new TypeToken<Result<List<CustomNotificationRecentSession>>>(){}.getType();
        if (!DataUtils.isExperienceType()) {
            HttpRequestProxy.getInstance().request(type,
                    R.string.action_get_notification_recent, paramsMap,
                    new SubRequestCallback<List<CustomNotificationRecentSession>>() {

                        @Override
                        public void success(List<CustomNotificationRecentSession> sessions) {
                            notificationSession.clear();
                            if (sessions != null) {
                                List<RecentContact> recents = historyAdapter.getItems();
                                notificationUnreadCount = 0;

                                //去除同类会话重复项
                                for (int i = 0; i < sessions.size() - 1; i ++) {
                                    CustomNotificationRecentSession session = sessions.get(i);
                                    String messageType = session.getMessageType();
                                    if (messageType != null && messageType.startsWith("contract")) {
                                        for (int j = i + 1; j < sessions.size(); j ++) {
                                            CustomNotificationRecentSession nextSession = sessions.get(j);
                                            String nextMessageType = nextSession.getMessageType();
                                            if (nextMessageType != null && nextMessageType.startsWith("contract")) {
                                                if (session.getLastUpdatedTime() <= nextSession.getLastUpdatedTime()) {
                                                    j = i;
                                                }
                                                sessions.remove(j);
                                                i--;
                                                break;
                                            }
                                        }
                                    }
                                }

                                for (CustomNotificationRecentSession session : sessions) {
                                    notificationUnreadCount += session.getUnreadCount();
                                    XRecentContact recent = session.toXRecentContact();

                                    if (recents.contains(recent)) {
                                        recents.remove(recent);
                                    }

                                    notificationSession.add(0, recent);
                                    recents.add(0, recent);
                                }

                                showData(recents);
                            }
                            getLastestAnnouncement();
                        }

                        @Override
                        public void responseError(int resultCode,
                                                  String errorMessage) {
                            System.err.println("获取业务通知会话失败， resultCode："
                                    + resultCode + ",errorMessage：" + errorMessage);
                        }

                        @Override
                        public void serverFailure(RetrofitError error) {
                            System.err.println("获取业务通知会话失败， error："
                                    + Utils.getStackTrace(error));
                        }
                    });
        }

    }

    public void getLastestAnnouncement() {
        Map<String, String> paramsMap = new HashMap<>();
        paramsMap.put("dbId", String.valueOf(DataUtils.getDbId()));

        if (!DataUtils.isExperienceType()) {
            HttpRequestProxy.getInstance().request(Announcement.class,
                    R.string.action_announcement_getLastest,
                    paramsMap,
                    new SubRequestCallback<Announcement>() {

                        @Override
                        public void success(Announcement announcement) {
                            if(announcement != null && !CustomNotificationManager.getInstance().isExpired(announcement)){
                                CustomNotification alert = new CustomNotification();
                                alert.setType(CustomNotification.Type.version_announcement);
                                alert.setContent(new Gson().toJson(announcement));
                                alert.setCreatedTime(announcement.getCreateDate());
                                updateRecentContact(alert);
                            }
                        }

                        @Override
                        public void responseError(int resultCode,
                                                  String errorMessage) {
                            System.err.println("获取系统公告话失败， resultCode："
                                    + resultCode + ",errorMessage：" + errorMessage);
                        }

                        @Override
                        public void serverFailure(RetrofitError error) {
                            System.err.println("获取系统公告话失败， error："
                                    + Utils.getStackTrace(error));
                        }
                    });
        }
    }

    private void showData(List<RecentContact> recents) {
        if (historyAdapter == null) {
            historyAdapter = new HistoryAdapter(recents, getActivity());
            historyList.setAdapter(historyAdapter);
        } else {
            historyAdapter.setItems(recents);
            historyAdapter.notifyDataSetChanged();
        }
        showTotalUnReadCount(notificationUnreadCount);
    }

    private void showTotalUnReadCount(int notificationUnReadCount) {
        int totalUnReadCount = notificationUnReadCount + MessageHelper.getMessageTotalUnreadCount();
        if (indicatorUpdateListener != null) {
            setUnReadCount(totalUnReadCount);
            indicatorUpdateListener.notifyUpdate();
        }
        MessageHelper.setRecord(totalUnReadCount);
    }

    private void registerMessageLocalDeletedReceiver() {
        messageLocalDeletedReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    showData(new ArrayList<RecentContact>(0));
                } catch (Exception e) {
                    logger.error(Utils.getStackTrace(e));
                }
            }
        };
        LocalBroadcastManager.getInstance(MainApplication.getInstance()).registerReceiver(
                messageLocalDeletedReceiver,
                new IntentFilter("com.elvania.crm.IM_ACTION_MESSAGE_LOCAL_DELETED"));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.im_main_choss_role_change_tv:
                Intent intent = new Intent(getActivity(), ChooseRoleActivity.class);
                intent.putExtra("account", getExperienceUserName());
                intent.putExtra("roleId", getExperienceRoleId());
                intent.putExtra("isBackKeyVisible", true);
                startActivity(intent);
                break;
            case R.id.im_main_choss_role_entry_tv:
                Intent intentPwdReget = new Intent(getActivity(), PreLoginActivity.class);
                intentPwdReget.putExtra("operation", 1);
                intentPwdReget.putExtra("type", isRegister ? 100 : 101);
                Bundle bundlePwdReget = new Bundle();
                bundlePwdReget.putString("userName", getExperienceUserName());
                bundlePwdReget.putInt("type", isRegister ? 100 : 101);
                intentPwdReget.putExtras(bundlePwdReget);
                startActivity(intentPwdReget);
                break;
            case R.id.rl_wa:
                // 工作提醒
                Intent intentWA = new Intent(getActivity(), DynamicNotificationActivity.class);
                startActivity(intentWA);
                break;

            case R.id.rl_call_history:
                MobclickAgent.onEvent(getActivity(), "e_Cloud_phone");
                Intent intent_call = new Intent(getActivity(), CallHistoryMainActivity.class);
                startActivity(intent_call);
                break;
        }
    }

    private String getExperienceUserName() {
        String experience_account = "";
        if (getActivity() != null) {
            experience_account = getActivity().getIntent()
                    .getStringExtra("experience_account");
        }

        if (!StringUtils.hasLength(experience_account)) {
            experience_account = MainApplication.getInstance().getPreferces()
                    .get("experience_account");
        }
        return experience_account;
    }

    private int getExperienceRoleId() {
        int roleid = -1;

        if (getActivity() != null) {
            roleid = getActivity().getIntent().getIntExtra("experience_roleId", -1);
        }

        if (roleid < 0) {
            roleid = MainApplication.getInstance().getPreferces().getInt("experience_roleId");
        }

        return roleid;
    }

    @Override
    public void onClick(View view, int oldIndex, int newIndex) {
        if (firstClick != 0 && System.currentTimeMillis() - firstClick > 300) {
            count = 0;

        }
        count++;
        if (count == 1) {
            firstClick = System.currentTimeMillis();
        } else if (count == 2) {
            lastClick = System.currentTimeMillis();
            if (lastClick - firstClick < 300) {
                // 在此处理：双击事件
                System.out.println(">>>>>>>>执行了双击事件");
                if (historyAdapter != null) {
                    lastUnreadPosition = historyAdapter.getNextUnreadPosition(lastUnreadPosition);
                    historyList.getRefreshableView().setSelection(lastUnreadPosition + 2);
                }
            }
        }
    }

    private int lastUnreadPosition = -1;

    @Override
    public String getTitle() {
        String title = super.getTitle();
        if (!(StringUtils.hasLength(title))) {
            title = MainApplication.getInstance().getString(R.string.message);
        }
        return title;
    }

    @Override
    public int getIconId() {
        int iconId = super.getIconId();
        if (iconId <= 0) {
            iconId = R.drawable.tab_message_selector;
        }
        return iconId;
    }
    
    private int notificationUnreadCount;
    
    private SearchDataSetHolder<Employee> searchDataSetHolder = new SearchDataSetHolder<Employee>();

	@Override
	public List<Employee> getFilterDataSet() {
		return searchDataSetHolder.getFilterDataSet();
	}

	@Override
	public void setFilterDataSet(List<Employee> filterDataSet) {
		searchDataSetHolder.setFilterDataSet(filterDataSet);
	}

	@Override
	public List<Employee> getSelectedDataSet() {
		return searchDataSetHolder.getSelectedDataSet();
	}

	@Override
	public void setSelectedDataSet(List<Employee> selectedDataSet) {
		searchDataSetHolder.setSelectedDataSet(selectedDataSet);
	}
	
	@Override
	public void clear() {
		searchDataSetHolder.clear();
	}
	
	private void clearAllUnreadCount(){
		if(historyAdapter != null){
			List<RecentContact> items = historyAdapter.getItems();
			if(items != null){
				for(RecentContact item : historyAdapter.getItems()){
					switch(item.getSessionType()){
						case P2P:
						case Team:
							NIMClient.getService(MsgService.class).clearUnreadCount(item.getContactId(), item.getSessionType());
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public void setShortCut(ImageView mShortCutImg) {
		this.mShortCutImg = mShortCutImg;
	}

	/**
	 * 消息界面引导
	 */
	private void guideView() {
		boolean isGuideShow = AmountUtil.isGuideShow("guide_im_page");
		if (!isGuideShow) {
			// 全局引导
			xCommonGuideView = new XCommonGuideView(getActivity());
			xCommonGuideView.setTargetView(getCommonBar());
			xCommonGuideView.setCenterTipImage(R.mipmap.guide_im_historylist_img,
					R.drawable.guide_dash_border_bg, 14);
			xCommonGuideView.setDirection(XCommonGuideView.Direction.CENTER);
			xCommonGuideView.setCenterBackgrouthight(DisplayUtil.dip2px(300));
			xCommonGuideView.setGuideListener(new XCommonGuideView.GuideListener() {

				@Override
				public void onGuideNextListener() {
					voideGuideView();

				}
			});
			xCommonGuideView.show();
		}
	}


	/**
	 * 第二步： 语音快捷入口引导
	 */
	private void voideGuideView() {
		xCommonGuideView.setTargetView(mShortCutImg);
		xCommonGuideView.setLeftTipImage(R.mipmap.icon_shortcut_speech, R.mipmap.guide_im_arrowdown_img,
				R.mipmap.guide_im_voide_tip_img);
		xCommonGuideView.setDirection(XCommonGuideView.Direction.LEFT_TOP);
		xCommonGuideView.setCurrentPage(3, 1);
		xCommonGuideView.setGuideListener(new XCommonGuideView.GuideListener() {

			@Override
			public void onGuideNextListener() {
				functionGuideView();

			}
		});
		xCommonGuideView.showNextView();
	}

	/**
	 * 第三步：　功能入口快捷引导
	 */
	private void functionGuideView() {
		xCommonGuideView.setTargetView(getCommonBar());
		xCommonGuideView.setCenterTipImage(R.mipmap.guide_im_fuction_tip_img, 0, 13);
		xCommonGuideView.setCurrentPage(3, 2);
		xCommonGuideView.setDirection(XCommonGuideView.Direction.CENTER);
		xCommonGuideView.showNextView();
	}


	@Override
	public void onScrollStateChanged(AbsListView absListView, int scrollState) {
		boolean ischossLayout = isExperienceType() && isChooseRoleVisibile(scrollState);
		if (ischossLayout) {
			if (chooseRoleLayout.getVisibility() != View.VISIBLE) {
				chooseRoleLayout.setVisibility(View.VISIBLE);
			}
		} else {
			if (chooseRoleLayout.getVisibility() == View.VISIBLE && !isScrollTop) {
				chooseRoleLayout.setVisibility(View.GONE);
			}
		}
	}

	private boolean isScrollTop = true;


	@Override
	public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (firstVisibleItem == 0) {
			isScrollTop = true;
		} else {
			isScrollTop = false;
		}

	}

	private boolean isChooseRoleVisibile(int scrollState) {
		boolean isVisible = false;
		switch (scrollState) {
			case SCROLL_STATE_IDLE:
				isVisible = true;
				break;
			case SCROLL_STATE_TOUCH_SCROLL:
				isVisible = false;
				break;
			case SCROLL_STATE_FLING:
				isVisible = false;
				break;
		}

		return isVisible;

	}
	
    enum RequestCode {
    	
        NONE(-1), CREATE_CHAT(0);

        private int value;

        private RequestCode(int value) {
            this.value = value;
        }

        public static RequestCode valueOf(int value) {
            for (RequestCode code : RequestCode.values()) {
                if (value == code.value) {
                    return code;
                }
            }
            return NONE;
        }
    }
    
}
