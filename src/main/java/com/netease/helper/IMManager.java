/*
 * Drives the app's IM side as static helpers over the IM SDK. init runs once, on the first login:
 * it registers the file attachment parser, the login-sync and pushed-notification observers, and
 * the team cache observers. loginIM then signs in with the stored account and token and fills
 * TeamDataCache, and logoutIM undoes that. Pushed work notifications are parsed from JSON, sorted
 * into work tips, dynamics and feedback, saved, and broadcast on EventBus as
 * CustomNotificationChangeEvent; the read and unread-count calls to the CRM server report back
 * through the same events. The remaining helpers build the chat and contact-picker intents and the
 * names shown for conversations.
 */
package com.netease.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.netease.attachment.FileAttachmentParser;
import com.netease.cache.TeamDataCache;
import com.netease.event.CustomNotificationChangeEvent;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.Observer;
import com.netease.nimlib.sdk.RequestCallback;
import com.netease.nimlib.sdk.StatusBarNotificationConfig;
import com.netease.nimlib.sdk.auth.AuthService;
import com.netease.nimlib.sdk.auth.AuthServiceObserver;
import com.netease.nimlib.sdk.auth.LoginInfo;
import com.netease.nimlib.sdk.auth.constant.LoginSyncStatus;
import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.nimlib.sdk.msg.MsgServiceObserve;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.CustomMessageConfig;
import com.netease.nimlib.sdk.team.TeamService;
import com.netease.nimlib.sdk.team.constant.TeamFieldEnum;
import com.netease.nimlib.sdk.team.constant.TeamTypeEnum;
import com.netease.nimlib.sdk.team.constant.VerifyTypeEnum;
import com.netease.nimlib.sdk.team.model.CreateTeamResult;
import com.netease.nimlib.sdk.team.model.Team;
import com.netease.notification.CustomNotification;
import com.netease.notification.FileUploaded;
import com.netease.notification.NotificationCountInfo;
import com.netease.runnable.IMFileUpload;
import com.elvania.crm.activity.ContactsActivity;
import com.elvania.crm.activity.im.ChatMainActivity;
import com.elvania.crm.data.constant.Common;
import com.elvania.crm.data.model.Employee;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.retrofit.http.IMProxy;
import com.elvania.crm.storage.MainApplication;
import com.elvania.crm.storage.dao.EmployeeDaoImpl;
import com.elvania.crm.util.DataUtils;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.Utils;
import com.elvania.saas.crm.R;

import de.greenrobot.event.EventBus;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import retrofit.RetrofitError;
import retrofit.converter.GsonConverter;

/**
 * The app's entry to IM: login and logout of the user's IM account, opening chats and teams,
 * forwarding files, the names of conversations, and the kinds of work notification shown in the
 * conversation list, the dynamic tab and the feedback entry.
 */
public class IMManager {

    private static final Logger logger = LoggerFactory.getLogger(IMManager.class);

    /**
     * Preference key under which the status bar config is stored as JSON.
     */
    private static final String STATUS_BAR_CONFIG_KEY = "im_status_bar_notification_config";

    /** Notifications listed as sessions of the conversation list. */
    private static final List<CustomNotification.Type> WORK_TIPS = Arrays.asList(CustomNotification.Type.email,
            CustomNotification.Type.examine, CustomNotification.Type.scheduled, CustomNotification.Type.workreport,
            CustomNotification.Type.customer_pool, CustomNotification.Type.contacter, CustomNotification.Type.leads,
            CustomNotification.Type.opportunity, CustomNotification.Type.contract,
            CustomNotification.Type.contractBeforeEnddateNotify, CustomNotification.Type.contractEnddateMoneyNotify,
            CustomNotification.Type.contractRemitNotify, CustomNotification.Type.contractBeforePlanDateNotify,
            CustomNotification.Type.calendar, CustomNotification.Type.near_customer,
            CustomNotification.Type.version_announcement, CustomNotification.Type.mmkt);

    /** Notifications about dynamics (posts, replies, likes, comments). */
    private static final List<CustomNotification.Type> DYNAMIC = Arrays.asList(CustomNotification.Type.alter,
            CustomNotification.Type.alter_reply, CustomNotification.Type.alter_dynamic, CustomNotification.Type.alter_like,
            CustomNotification.Type.alter_comment);

    /**
     * The three kind lists share no kind, so each pushed notification falls into at most one
     * group, and the observer's branches rely on that.
     */
    private static final List<CustomNotification.Type> FEEDBACK = Arrays.asList(CustomNotification.Type.feedback);

    /**
     * Guards init, so the observers are registered only once for the life of the process, even
     * across logouts.
     */
    private static boolean initialized;

    /**
     * Mirrors the last allowNotification call and starts true.
     */
    private static boolean notificationAllowed = true;

    /**
     * Forwards every login sync state to EventBus unchanged, so subscribers must filter for the
     * state they need.
     */
    private static final Observer<LoginSyncStatus> syncObserver = new Observer<LoginSyncStatus>() {
        @Override
        public void onEvent(LoginSyncStatus status) {
            // IMMainFragment reloads the conversation list on SYNC_COMPLETED.
            EventBus.getDefault().post(status);
        }
    };

    /**
     * A notification the server pushes (its content is the notification's JSON): directory changes
     * update the local directory; the others ring, show and are kept by CustomNotificationManager,
     * the screens hear of it (RECIEVE), and a dynamic or feedback one has its kind's unread count asked again.
     */
    private static final Observer<com.netease.nimlib.sdk.msg.model.CustomNotification> customNotificationObserver =
            new Observer<com.netease.nimlib.sdk.msg.model.CustomNotification>() {
        @Override
        public void onEvent(com.netease.nimlib.sdk.msg.model.CustomNotification pushed) {
            // Content that parses to null makes the kind none, which is ignored below; content
            // that is not valid JSON makes fromJson throw here.
            CustomNotification alert = new Gson().fromJson(pushed.getContent(), CustomNotification.class);
            CustomNotification.Type type = alert == null ? CustomNotification.Type.none : alert.getType();
            if (isWorkTipsNotification(type) || isDynamicNotification(type) || isFeedbackNotification(type)) {
                CustomNotificationManager.getInstance().notificationAndSave(alert);
                EventBus.getDefault().post(new CustomNotificationChangeEvent(CustomNotificationChangeEvent.Event.RECIEVE, alert));
                // Work tips are only saved and announced. Dynamic and feedback kinds also refresh
                // their whole group's unread count from the server; for example, an alter_like
                // push requests the count for all five dynamic kinds.
                if (!isWorkTipsNotification(type)) {
                    getBusinessNotificationCount(isDynamicNotification(type) ? getDynamicNotificationType() : getFeedbackNotificationType());
                }
            } else if (type != CustomNotification.Type.none) {
                // Any other known kind goes to paserAndSave instead, with no event sent from here.
                CustomNotificationManager.getInstance().paserAndSave(alert);
            }
        }
    };

    /**
     * Synchronized so that two first logins racing each other cannot register the observers twice.
     */
    private static synchronized void init() {
        if (!initialized) {
            NIMClient.getService(MsgService.class).registerCustomAttachmentParser(new FileAttachmentParser());
            NIMClient.getService(AuthServiceObserver.class).observeLoginSyncDataStatus(syncObserver, true);
            NIMClient.getService(MsgServiceObserve.class).observeCustomNotification(customNotificationObserver, true);
            // The team observers are tied to this once-only init rather than to each login, so
            // they stay registered across logouts.
            TeamDataCache.getInstance().registerObservers(true);
            initialized = true;
        }
    }

    /**
     * Logs the user's IM account (from the user detail) in; the team cache is filled once it is in.
     */
    public static void loginIM() {
        // init runs on every call but registers observers only the first time.
        init();
        String account = DataUtils.getAccount();
        String token = DataUtils.getToken();
        // Both account and token must be non-empty; otherwise login is skipped with a warning and
        // the team cache stays as it was.
        if (!StringUtils.hasLength(account) || !StringUtils.hasLength(token)) {
            logger.warn("IM账户信息不完整，不登录IM");
            return;
        }
        // The result arrives later through the callback, so the team cache is still unfilled when
        // loginIM returns.
        NIMClient.getService(AuthService.class).login(new LoginInfo(account, token))
                .setCallback(new RequestCallback<LoginInfo>() {
                    @Override
                    public void onSuccess(LoginInfo param) {
                        logger.info("IM登录成功: " + param.getAccount());
                        // The team cache is built only after a successful login; member lists are
                        // left to buildTeamMemberCach.
                        TeamDataCache.getInstance().buildCache();
                    }

                    @Override
                    public void onFailed(int code) {
                        // Failures and exceptions are only logged; no retry is made here.
                        logger.error("IM登录失败: " + code);
                    }

                    @Override
                    public void onException(Throwable exception) {
                        logger.error("IM登录异常: " + Utils.getStackTrace(exception));
                    }
                });
    }

    public static void logoutIM() {
        // Pending file uploads and cached teams are dropped before the SDK logout, so none of this
        // account's data carries into the next login.
        IMFileUpload.clearFileUploadQue();
        TeamDataCache.getInstance().clear();
        NIMClient.getService(AuthService.class).logout();
    }

    /**
     * While the conversation list is on screen (allow false) every conversation counts as open for
     * notifications; otherwise none does.
     */
    public static void allowNotification(boolean allow) {
        // Kept so isNotificationAllowed can answer without asking the SDK.
        notificationAllowed = allow;
        NIMClient.getService(MsgService.class).setChattingAccount(
                allow ? MsgService.MSG_CHATTING_ACCOUNT_NONE : MsgService.MSG_CHATTING_ACCOUNT_ALL, SessionTypeEnum.None);
    }

    public static boolean isNotificationAllowed() {
        return notificationAllowed;
    }

    /**
     * Read from preferences on every call; nothing is cached here.
     */
    public static StatusBarNotificationConfig getStatusBarNotificationConfig() {
        StatusBarNotificationConfig config = null;
        try {
            String json = MainApplication.getInstance().getPreferces().get(STATUS_BAR_CONFIG_KEY);
            if (json != null) {
                config = new Gson().fromJson(json, StatusBarNotificationConfig.class);
            }
        } catch (Exception e) {
            logger.error(Utils.getStackTrace(e));
        }
        // A missing or unreadable stored JSON gives a fresh default config, so callers never get
        // null.
        return config == null ? new StatusBarNotificationConfig() : config;
    }

    public static void updateStatusBarNotificationConfig(StatusBarNotificationConfig config) {
        // Overwrites the stored config with its full JSON form, which
        // getStatusBarNotificationConfig reads back.
        MainApplication.getInstance().getPreferces().put(STATUS_BAR_CONFIG_KEY, new Gson().toJson(config));
    }

    /**
     * The config of a file message: saved locally first (false), then sent for real once uploaded
     * (true), when it also pushes and counts as unread.
     */
    public static CustomMessageConfig getCustomMessageConfig(boolean send) {
        CustomMessageConfig config = new CustomMessageConfig();
        // History, roaming and self-sync are on in both stages, so the saved message and the sent
        // one are kept alike.
        config.enableHistory = true;
        config.enableRoaming = true;
        config.enableSelfSync = true;
        // Push, push nick and unread count are on only for the real send, so the local save alerts
        // no one.
        config.enablePush = send;
        config.enablePushNick = send;
        config.enableUnreadCount = send;
        return config;
    }

    // ------------------------------------------------------------------ chats and teams

    public static void toChat(Context context, String contactId, String contactName, SessionTypeEnum sessionType) {
        // Opens the chat with an unread count of zero.
        toChat(context, contactId, contactName, sessionType, 0);
    }

    public static void toChat(Context context, String contactId, String contactName, SessionTypeEnum sessionType,
            int unreadCount) {
        Intent intent = chatIntent(context, contactId, contactName, sessionType);
        // Passed under the key unreadcount, alongside the extras that chatIntent sets.
        intent.putExtra("unreadcount", unreadCount);
        context.startActivity(intent);
    }

    /**
     * Opens the chat and hands it the extras (a "fileInfo" to forward there).
     */
    public static void transpond(Context context, String contactId, String contactName, SessionTypeEnum sessionType,
            Bundle extras) {
        Intent intent = chatIntent(context, contactId, contactName, sessionType);
        if (extras != null) {
            // Extras are added after the chat's own keys, so an extra named contactId, contactName
            // or sessionType replaces that value.
            intent.putExtras(extras);
        }
        context.startActivity(intent);
    }

    /**
     * The session type enum goes into the intent as a Serializable, next to the contact's id and
     * name.
     */
    private static Intent chatIntent(Context context, String contactId, String contactName, SessionTypeEnum sessionType) {
        Intent intent = new Intent(context, ChatMainActivity.class);
        intent.putExtra("contactId", contactId);
        intent.putExtra("contactName", contactName);
        intent.putExtra("sessionType", sessionType);
        // CLEAR_TOP with SINGLE_TOP reuses a running ChatMainActivity, closing the screens above
        // it, and hands it the new intent instead of stacking another copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (!(context instanceof Activity)) {
            // A context that is not an activity, such as the application, can start an activity
            // only with NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    /**
     * Opens the colleague picker to choose whom a file goes to; the caller's onActivityResult gets
     * the file back under "fileInfo".
     */
    public static void transpondSelect(Activity activity, FileUploaded fileInfo, int requestCode) {
        activity.startActivityForResult(selectIntent(activity, fileInfo), requestCode);
    }

    public static void transpondSelect(Fragment fragment, FileUploaded fileInfo, int requestCode) {
        // The fragment must be attached, since its activity builds the intent; the result comes
        // back to the fragment itself.
        fragment.startActivityForResult(selectIntent(fragment.getActivity(), fileInfo), requestCode);
    }

    private static Intent selectIntent(Activity activity, FileUploaded fileInfo) {
        Intent intent = new Intent(activity, ContactsActivity.class);
        intent.putExtra("module", Common.Module.IM.getValue());
        intent.putExtra("radio", true);
        intent.putExtra("exceptme", true);
        intent.putExtra("isHideGroup", false);
        // These identify the calling screen to the picker by its hash code and its class name.
        intent.putExtra("hash_code", activity.hashCode());
        intent.putExtra("callingActivity", activity.getClass().getName());
        intent.putExtra("fileInfo", fileInfo);
        return intent;
    }

    /**
     * One colleague: a one-to-one chat; more: a new team with them.
     */
    public static void createChat(Context context, List<Employee> employees) {
        // A null or empty list does nothing.
        if (employees == null || employees.isEmpty()) {
            return;
        }
        // Exactly one colleague opens a P2P chat keyed by their IM account; two or more create a
        // team.
        if (employees.size() == 1) {
            Employee employee = employees.get(0);
            toChat(context, employee.getImAccountId(), employee.getDisplayName(), SessionTypeEnum.P2P);
        } else {
            createTeam(context, employees);
        }
    }

    /**
     * Creates a team of the user and the given colleagues, named after them, and opens its chat.
     */
    public static void createTeam(final Context context, List<Employee> employees) {
        final List<String> accounts = getAccounts(employees);
        // The team name starts with the user's display name, or nothing, and adds every other
        // colleague's name, joined by the list separator.
        StringBuilder name = new StringBuilder(DataUtils.getDisplayName() == null ? "" : DataUtils.getDisplayName());
        for (Employee employee : employees) {
            // The user's own entry and entries without an IM account are left out of the name.
            if (employee.getImAccountId() != null && !employee.getImAccountId().equals(DataUtils.getAccount())) {
                if (name.length() > 0) {
                    name.append("、");
                }
                name.append(employee.getDisplayName());
            }
        }
        HashMap<TeamFieldEnum, Serializable> fields = new HashMap<TeamFieldEnum, Serializable>();
        // Names over 20 characters are cut: a 26-character name keeps its first 20 and gets ...
        // appended, 23 characters in all.
        fields.put(TeamFieldEnum.Name, name.length() > 20 ? name.substring(0, 20) + "..." : name.toString());
        fields.put(TeamFieldEnum.VerifyType, VerifyTypeEnum.Free);
        // The invited accounts come from getAccounts, so the user and duplicate accounts are never
        // invited.
        NIMClient.getService(TeamService.class).createTeam(fields, TeamTypeEnum.Normal, "", accounts)
                .setCallback(new RequestCallback<CreateTeamResult>() {
                    @Override
                    public void onSuccess(CreateTeamResult result) {
                        Team team = result.getTeam();
                        // On success, the new team's chat opens under the name the server stored.
                        toChat(context, team.getId(), team.getName(), SessionTypeEnum.Team);
                    }

                    @Override
                    public void onFailed(int code) {
                        logger.error("创建群组失败: " + code);
                        Utils.showToast("创建群组失败");
                    }

                    @Override
                    public void onException(Throwable exception) {
                        logger.error(Utils.getStackTrace(exception));
                        // Failures and exceptions both log the cause and show the same toast.
                        Utils.showToast("创建群组失败");
                    }
                });
    }

    /**
     * The IM accounts of the employees, each once, the user's own left out.
     */
    public static List<String> getAccounts(List<Employee> employees) {
        List<String> accounts = new ArrayList<String>();
        if (employees != null) {
            String me = DataUtils.getAccount();
            for (Employee employee : employees) {
                String account = employee.getImAccountId();
                // Example: the accounts [me, A, A, empty] give [A], and the order of first
                // appearance is kept.
                if (StringUtils.hasLength(account) && !account.equals(me) && !accounts.contains(account)) {
                    accounts.add(account);
                }
            }
        }
        return accounts;
    }

    public static Team queryTeam(String teamId) {
        // A cached team answers at once, without asking the SDK.
        Team team = TeamDataCache.getInstance().getTeamById(teamId);
        // Falls back to the SDK's team query when the cache lacks the team; the result is not put
        // into the cache.
        return team != null ? team : NIMClient.getService(TeamService.class).queryTeamBlock(teamId);
    }

    /**
     * The name shown for a conversation: the colleague, the team, or the kind of notification.
     */
    public static String getContactName(String contactId, SessionTypeEnum sessionType) {
        if (contactId == null || sessionType == null) {
            // A null id or session type returns the id unchanged.
            return contactId;
        }
        switch (sessionType) {
            case P2P:
                Employee employee = EmployeeDaoImpl.getInstance().getEmployee(contactId);
                // P2P ids are looked up in EmployeeDaoImpl; an unknown one shows the raw id.
                return employee == null ? contactId : employee.getDisplayName();
            case Team:
                Team team = queryTeam(contactId);
                return team == null ? contactId : team.getName();
            case System:
                // System conversations use a notification kind's name as their id.
                return getNotificationName(contactId);
            default:
                return contactId;
        }
    }

    private static String getNotificationName(String type) {
        // The prefix checks come first, so all contract kinds share one label and all alter kinds
        // share another, without listing them in the switch.
        if (type.startsWith("contract")) {
            return "合同提醒";
        }
        if (type.startsWith("alter")) {
            return "动态";
        }
        try {
            // valueOf throws for a string that names no kind; that case and any kind without a
            // label return the id as is.
            switch (CustomNotification.Type.valueOf(type)) {
                case email:
                    return "邮件";
                case examine:
                    return "审批";
                case scheduled:
                    return "任务";
                case workreport:
                    return "工作报告";
                case customer_pool:
                    return "公海客户";
                case contacter:
                    return "联系人";
                case leads:
                    return "线索";
                case opportunity:
                    return "商机";
                case calendar:
                    return "日程";
                case near_customer:
                    return "附近客户";
                case version_announcement:
                    return "公告";
                case mmkt:
                    return "微营销";
                case feedback:
                    return "意见反馈";
                default:
                    return type;
            }
        } catch (IllegalArgumentException e) {
            return type;
        }
    }

    /**
     * Looks up (or has the server make) the CRM group of a one-to-one chat between two users, whose
     * id keys the chat's older history on the CRM server.
     */
    public static void getGroupId(Long employeeId, Long userId, final SubRequestCallback<Long> callback) {
        Map<String, String> params = new HashMap<String, String>();
        // Both ids are sent comma-joined, employee first, with isTwoGroup set to 1.
        params.put("userIds", employeeId + "," + userId);
        params.put("isTwoGroup", "1");
        IMProxy.getInstance().request(new GsonConverter(new Gson()), R.string.act_im_group_add, params,
                new SubRequestCallback<Object>() {
                    @Override
                    public void success(Object data) {
                        Long id = null;
                        // The id may arrive as a JSON number, which Gson reads into a Double for
                        // an Object target, or as text. Text such as 123.0 is read through Double
                        // and truncated, giving 123.
                        if (data instanceof Number) {
                            id = ((Number) data).longValue();
                        } else if (data != null && StringUtils.hasLength(data.toString())) {
                            id = Double.valueOf(data.toString()).longValue();
                        }
                        // A null or empty answer still counts as success, with a null id.
                        callback.success(id);
                    }

                    @Override
                    public void serverFailure(RetrofitError error) {
                        callback.serverFailure(error);
                    }

                    @Override
                    public void responseError(int resultCode, String errorMsg) {
                        callback.responseError(resultCode, errorMsg);
                    }
                }, false);
    }

    // ------------------------------------------------------------------ work notifications

    private static ArrayList<String> names(List<CustomNotification.Type> types) {
        // Kinds become their enum constant names, the form used in the server calls and in the
        // change events.
        ArrayList<String> list = new ArrayList<String>();
        for (CustomNotification.Type type : types) {
            list.add(type.name());
        }
        return list;
    }

    /**
     * Each call builds a fresh list, so callers may change it.
     */
    public static ArrayList<String> getWorkTipsNotificationType() {
        return names(WORK_TIPS);
    }

    public static ArrayList<String> getDynamicNotificationType() {
        return names(DYNAMIC);
    }

    public static ArrayList<String> getFeedbackNotificationType() {
        return names(FEEDBACK);
    }

    public static boolean isWorkTipsNotification(CustomNotification.Type type) {
        return WORK_TIPS.contains(type);
    }

    public static boolean isWorkTipsNotification(List<CustomNotification.Type> types) {
        return containsAny(WORK_TIPS, types);
    }

    public static boolean isDynamicNotification(CustomNotification.Type type) {
        return DYNAMIC.contains(type);
    }

    public static boolean isDynamicNotification(List<CustomNotification.Type> types) {
        return containsAny(DYNAMIC, types);
    }

    public static boolean isFeedbackNotification(CustomNotification.Type type) {
        return FEEDBACK.contains(type);
    }

    private static boolean containsAny(List<CustomNotification.Type> kinds, List<CustomNotification.Type> types) {
        // A null list matches nothing; otherwise the result is true as soon as one kind is in the
        // group.
        if (types != null) {
            for (CustomNotification.Type type : types) {
                if (kinds.contains(type)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static Map<String, String> notificationParams() {
        Map<String, String> params = new HashMap<String, String>();
        // Every notification call identifies the user by database id, user id and IM account.
        params.put("dbId", String.valueOf(DataUtils.getDbId()));
        params.put("userId", String.valueOf(DataUtils.getUserId()));
        params.put("accountId", DataUtils.getAccount());
        return params;
    }

    /**
     * Marks every notification of these kinds read on the server; the DELETE event clears their
     * counts on screen.
     */
    public static void readNotification(final ArrayList<String> types) {
        // Null or empty kinds return at once, with no server call and no event.
        if (types == null || types.isEmpty()) {
            return;
        }
        Map<String, String> params = notificationParams();
        // The kinds are sent as a JSON array string, for example ["email","examine"].
        params.put("messageTypes", new Gson().toJson(types));
        // In experience mode the server is not called, but local notifications are still cancelled
        // and the DELETE event still fires.
        if (!DataUtils.isExperienceType()) {
            HttpRequestProxy.getInstance().request(Object.class, R.string.action_notification_read_all, params,
                    new SubRequestCallback<Object>() {
                        @Override
                        public void success(Object data) {
                        }

                        @Override
                        public void serverFailure(RetrofitError error) {
                            logger.error(Utils.getStackTrace(error));
                        }

                        @Override
                        public void responseError(int resultCode, String errorMsg) {
                            logger.error(resultCode + " " + errorMsg);
                        }
                    }, false);
        }
        // These steps run right after the request is issued, without waiting for the server, so
        // screens update even if the call later fails.
        CustomNotificationManager.getInstance().cancleNotification(types);
        EventBus.getDefault().post(new CustomNotificationChangeEvent(CustomNotificationChangeEvent.Event.DELETE, types));
    }

    public static void readNotification(List<CustomNotification.Type> types) {
        // Null does nothing; an empty list reaches the other overload and stops there.
        if (types != null) {
            readNotification(names(types));
        }
    }

    /**
     * Marks one notification read on the server; the DELETE event names its kind.
     */
    public static void readNotification(CustomNotification notification) {
        // Null does nothing.
        if (notification == null) {
            return;
        }
        Map<String, String> params = notificationParams();
        // Only this one item is marked, by its data id.
        params.put("dataId", notification.getDataId());
        if (!DataUtils.isExperienceType()) {
            HttpRequestProxy.getInstance().request(Object.class, R.string.action_notification_read, params,
                    new SubRequestCallback<Object>() {
                        @Override
                        public void success(Object data) {
                        }

                        @Override
                        public void serverFailure(RetrofitError error) {
                            logger.error(Utils.getStackTrace(error));
                        }

                        @Override
                        public void responseError(int resultCode, String errorMsg) {
                            logger.error(resultCode + " " + errorMsg);
                        }
                    }, false);
        }
        // Unlike the list overload, shown notifications are not cancelled here; only the DELETE
        // event with the one kind is sent.
        ArrayList<String> types = new ArrayList<String>();
        // The notification's type must be non-null, since its name is taken here.
        types.add(notification.getType().name());
        EventBus.getDefault().post(new CustomNotificationChangeEvent(CustomNotificationChangeEvent.Event.DELETE, types));
    }

    /**
     * Asks the server how many notifications of these kinds are unread; the COUNT event carries
     * the answer.
     */
    public static void getBusinessNotificationCount(final ArrayList<String> types) {
        // Experience mode asks nothing and sends no COUNT event, so the counts stay as they are.
        if (DataUtils.isExperienceType()) {
            return;
        }
        Map<String, String> params = notificationParams();
        params.put("messageTypes", new Gson().toJson(types));
        // The response is parsed as a Result wrapping the list of counts, and the callback
        // receives the list.
        Type type = new TypeToken<com.elvania.crm.data.model.Result<List<NotificationCountInfo>>>() {}.getType();
        HttpRequestProxy.getInstance().request(type, R.string.action_get_notification_unread_count, params,
                new SubRequestCallback<List<NotificationCountInfo>>() {
                    @Override
                    public void success(List<NotificationCountInfo> data) {
                        // The COUNT event repeats the kinds that were asked for, so subscribers
                        // can tell which group the counts belong to; a null list becomes an empty
                        // one.
                        EventBus.getDefault().post(new CustomNotificationChangeEvent(
                                CustomNotificationChangeEvent.Event.COUNT, types,
                                data == null ? new ArrayList<NotificationCountInfo>() : data));
                    }

                    @Override
                    public void serverFailure(RetrofitError error) {
                        // Errors are only logged, and no COUNT event is sent.
                        logger.error(Utils.getStackTrace(error));
                    }

                    @Override
                    public void responseError(int resultCode, String errorMsg) {
                        logger.error(resultCode + " " + errorMsg);
                    }
                }, false);
    }
}
