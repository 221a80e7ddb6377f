/*
 * Migrates each tenant's stored recent conversations into NIM sessions from a maintenance screen,
 * either for one typed tenant id or for every tenant the server lists. For each tenant it fetches
 * users, groups and a session count over HTTP, then replays the sessions one at a time: it logs
 * into NIM as the right account, creates a team first for group sessions, and sends a converted
 * copy of the message. The work is a chain of continuations, not loops: handleAllTenantRecent
 * walks tenants by index, handleRecent walks one tenant's sessions by a 1-based page number, and
 * every success, skip or failure path ends by calling the next step with index or page plus one.
 * teamsMap is the shared state that links CRM group ids to created NIM teams between team creation
 * and message sending. When a tenant's chain finishes, the server is told it is complete, and a
 * tenant whose completion check returns 0 is skipped.
 */
package com.elvania.crm.activity.im;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.netease.helper.IMManager;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.RequestCallback;
import com.netease.nimlib.sdk.auth.AuthService;
import com.netease.nimlib.sdk.auth.LoginInfo;
import com.netease.nimlib.sdk.msg.MessageBuilder;
import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.CustomMessageConfig;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.netease.nimlib.sdk.team.TeamService;
import com.netease.nimlib.sdk.team.constant.TeamFieldEnum;
import com.netease.nimlib.sdk.team.constant.TeamTypeEnum;
import com.netease.nimlib.sdk.team.constant.VerifyTypeEnum;
import com.netease.nimlib.sdk.team.model.CreateTeamResult;
import com.netease.nimlib.sdk.team.model.Team;
import com.netease.notification.FileUploaded;
import com.netease.notification.Messages;
import com.netease.result.TenantAccount;
import com.netease.result.TenantGroup;
import com.elvania.crm.activity.CommonActivity;
import com.elvania.crm.data.constant.Common;
import com.elvania.crm.data.model.Result;
import com.elvania.crm.retrofit.RequestResult;
import com.elvania.crm.retrofit.callback.SubRequestCallback;
import com.elvania.crm.retrofit.http.HttpRequestProxy;
import com.elvania.crm.util.StringUtils;
import com.elvania.crm.util.Utils;
import com.elvania.crm.widget.customer.ConfirmDialog;
import com.elvania.saas.crm.R;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.RetrofitError;

/**
 * Screen with a tenant input, a single-tenant start button, an all-tenants start button and two
 * progress labels; apart from teamsMap, everything a run needs is carried as final parameters
 * captured by the nested callbacks.
 */
public class TeamSyncActivity extends CommonActivity implements OnClickListener {

    private EditText tenant;

    private TextView start;

    private TextView start_all;

    private TextView progress;

    private TextView progress_all;

    /**
     * Maps a CRM group id to the NIM team created or found for it. createTeamAndSendMessage and
     * getTeamId fill it, loginAndSendMessage and messagesTransform read it, and
     * handleRecentByTenantId clears it per tenant, so group ids are never matched against a
     * previous tenant's teams.
     */
    private Map<Long, Team> teamsMap = new HashMap<Long, Team>();

    /**
     * True exactly between onStart and onStop, i.e. while this screen is started; nothing in this
     * class reads it.
     */
    public static boolean teamUpdate = false;

    /**
     * Starts this screen; no extras are passed because the tenant is chosen on screen.
     */
    public static void create(Context context) {
        Intent intent = new Intent(context, TeamSyncActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Top bar gets only a back icon on the left; the right-hand button is hidden.
        setTvLeft(0, R.mipmap.common_back);
        getTvRightNext().setVisibility(View.GONE);
        getTopbarTitle().setText("同步组关系");
    }

    @Override 
    protected void onStart(){
        super.onStart();
        // Raised on every start, not only the first, so returning to the screen sets it again
        // after onStop cleared it.
        teamUpdate = true;
    }

    @Override 
    protected void onStop(){
        super.onStop();
        teamUpdate = false;
    }

    @Override
    protected void onTvLeftClick() {
        // The top-left button never finishes directly; it goes through the confirmation dialog.
        confirmExit();
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so the back key also only opens the exit
        // confirmation.
        onTvLeftClick();
    }

    @Override
    protected int getLayoutResID() {
        return R.layout.activity_team_sync;
    }

    @Override
    protected void findView() {
        super.findView();
        tenant = (EditText) findViewById(R.id.tenant);
        start = (TextView) findViewById(R.id.start);
        start_all = (TextView) findViewById(R.id.start_all);
        progress = (TextView) findViewById(R.id.progress);
        progress_all = (TextView) findViewById(R.id.progress_all);
    }

    @Override
    protected void setListener() {
        super.setListener();
        start.setOnClickListener(this);
        start_all.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.start:
            // Input is trimmed, so a field of only spaces counts as empty and shows the toast; a
            // non-numeric value passes here and is rejected when confirmHandleRecents parses it.
            String tenantId = tenant.getText().toString().trim();
            if (tenantId.length() > 0) {
                confirmHandleRecents(tenantId);
            } else {
                showToast("请输入租户");
            }
            break;
        case R.id.start_all:
            confirmHandleAllTenantsRecents();
            break;
        }
    }

    /**
     * 获取所有租户id
     * 
     * @return
     */
    public static List<Long> getTenants() {
        // Sends the request with a null callback and uses the returned result directly. Any
        // non-200 code or exception yields an empty list, which makes handleAllTenantRecent log a
        // size of 0 and end at once.
        try {
            RequestResult<List<Long>> result = null;
            Map<String, Object> paramsMap = new HashMap<String, Object>();
            Type type = new TypeToken<Result<List<Long>>>() {}.getType();
            result = HttpRequestProxy.getInstance()
                    .request(type, R.string.act_team_tenant_ids, paramsMap, null);
            if (result.getResultCode() == 200) {
                return result.getResultData();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new ArrayList<Long>();
    }

    /**
     * Same request pattern as getTenants, for one tenant's accounts. An empty fallback list leaves
     * userMap empty, so every sender, receiver and admin lookup misses and every session of the
     * tenant is skipped.
     */
    public static List<TenantAccount> getUsers(String tenantId) {
        try {
            RequestResult<List<TenantAccount>> result = null;
            Map<String, Object> paramsMap = new HashMap<String, Object>();
            paramsMap.put("tenantId", tenantId);
            Type type = new TypeToken<Result<List<TenantAccount>>>() {}.getType();
            result = HttpRequestProxy.getInstance()
                    .request(type, R.string.act_team_tenant_users, paramsMap, null);
            if (result.getResultCode() == 200) {
                return result.getResultData();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new ArrayList<TenantAccount>();
    }

    /**
     * Same request pattern for one tenant's groups; an empty result makes every group session skip
     * at the "group not found" check in loginAndCreateTeam.
     */
    public static List<TenantGroup> getGroups(String tenantId) {
        try {
            RequestResult<List<TenantGroup>> result = null;
            Map<String, Object> paramsMap = new HashMap<String, Object>();
            paramsMap.put("tenantId", tenantId);
            Type type = new TypeToken<Result<List<TenantGroup>>>() {}.getType();
            result = HttpRequestProxy.getInstance()
                    .request(type, R.string.act_team_tenant_groups, paramsMap, null);
            if (result.getResultCode() == 200) {
                return result.getResultData();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new ArrayList<TenantGroup>();
    }

    /**
     * Indexes accounts by userId for the sender, receiver and admin lookups; if two accounts share
     * a userId, the later one in the list wins.
     */
    private HashMap<Long, TenantAccount> getUserMap(List<TenantAccount> users) {
        HashMap<Long, TenantAccount> userMap = new HashMap<Long, TenantAccount>();
        for (TenantAccount user : users) {
            userMap.put(user.getUserId(), user);
        }
        return userMap;
    }

    /**
     * Indexes groups by group id, the value a group session carries as receiverId; duplicate ids
     * keep the last group.
     */
    private HashMap<Long, TenantGroup> getGroupMap(List<TenantGroup> groups) {
        HashMap<Long, TenantGroup> userMap = new HashMap<Long, TenantGroup>();
        for (TenantGroup group : groups) {
            userMap.put(group.getId(), group);
        }
        return userMap;
    }

    /**
     * Keeps member order and drops ids with no account instead of failing: members [1, 2, 3] with
     * user 2 missing give the account ids of 1 and 3 only. An empty result makes
     * loginAndCreateTeam skip the session.
     */
    private List<String> getAccounts(List<Long> userIds, HashMap<Long, TenantAccount> userMap) {
        List<String> accounts = new ArrayList<String>();
        for (Long userId : userIds) {
            TenantAccount account = userMap.get(userId);
            if (account == null) {
                logger.error("用户 " + userId + " 已经不存在,不加入更新后的讨论组");
            } else {
                accounts.add(account.getAccountId());
            }
        }
        return accounts;
    }

    /**
     * Fire-and-forget: the callback only logs, and handleAllTenantRecent moves to the next tenant
     * right after calling this, without waiting for the reply.
     */
    private void syncTeamComplete(final String tenantId) {
        Map<String, Object> paramsMap = new HashMap<String, Object>();
        paramsMap.put("tenantId", tenantId);
        HttpRequestProxy.getInstance().request(String.class, R.string.act_team_tenant_complete,
                paramsMap, new SubRequestCallback<String>() {
                    @Override
                    public void success(String s) {
                        logger.debug("租户同步创建群组完成 tenantId：" + tenantId);
                    }

                    @Override
                    public void responseError(int resultCode, String errorMessage) {
                        logger.debug("租户同步创建群组失败 resultCode：" + resultCode + " errorMessage:"
                                + errorMessage);
                    }

                    @Override
                    public void serverFailure(RetrofitError error) {
                        logger.debug("租户同步创建群组失败" + Utils.getStackTrace(error));
                    }
                });

    }

    /**
     * 检测指定租户是否已经转换群组完成
     * 
     * @param tenantId
     * @return
     */
    private int checkTeamComplete(String tenantId) {
        // Returns the raw result code rather than data. handleAllTenantRecent treats 200 as
        // "migrate now", 0 as "already handled" and anything else as a failed check that skips the
        // tenant, including the -1 returned on an exception.
        try {
            RequestResult<String> result = null;
            Map<String, Object> paramsMap = new HashMap<String, Object>();
            paramsMap.put("tenantId", tenantId);
            result = HttpRequestProxy.getInstance().request(String.class,
                    R.string.act_team_tenant_check, paramsMap, null);
            return result.getResultCode();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    private void confirmHandleAllTenantsRecents() {
        // Confirmation for the all-tenants run; the heavy work starts only from the confirm
        // button.
        final ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.setCenter(true);
        dialog.setmCancelText(getResources().getString(R.string.cancel));
        dialog.setMessageText("确定升级该环境下所有租户的讨论组？？？");
        dialog.setShowConfirm(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                handleAllTenantRecent();
                // Disables the all-tenants button once a run starts; nothing in this class
                // re-enables it, so another run needs the screen to be reopened.
                start_all.setClickable(false);
            }
        });
        dialog.show();
    }

    private void confirmHandleRecents(final String tenantId) {
        final ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.setCenter(true);
        dialog.setmCancelText(getResources().getString(R.string.cancel));
        dialog.setMessageText("确定升级租户 " + tenantId + " 下的所有讨论组？");
        dialog.setShowConfirm(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                try {
                    // A non-numeric id such as "12a" throws here, before the thread starts or the
                    // button is disabled, so the user only sees the toast and can retry.
                    Long tenant = Long.valueOf(tenantId);
                    // Wraps the one tenant in a list so the single-tenant run reuses the
                    // all-tenants chain, including its completion check and progress label.
                    final List<Long> tenants = new ArrayList<Long>();
                    tenants.add(tenant);
                    // A worker thread is needed because the chain starts with checkTeamComplete,
                    // which waits for its HTTP result.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            handleAllTenantRecent(tenants, 0);
                        }
                    }).start();
                    // Blocks a second single-tenant run; it is not re-enabled in this class.
                    start.setClickable(false);
                } catch (Exception e) {
                    showToast("请输入正确的租户id");
                    logger.error(Utils.getStackTrace(e));
                }
            }
        });
        dialog.show();
    }

    private void confirmExit() {
        // Shared by the back button and the back key; only the confirm button finishes the
        // activity.
        final ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.setCenter(true);
        dialog.setmCancelText(getResources().getString(R.string.cancel));
        dialog.setMessageText("你确定退出升级讨论组吗？");
        dialog.setShowConfirm(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                finish();
            }
        });
        dialog.show();
    }

    private void handleAllTenantRecent() {
        // Fetches the tenant list on a worker thread, since getTenants waits for its HTTP result,
        // then starts the tenant chain at index 0.
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<Long> tenants = getTenants();
                logger.debug("该环境下所有租户数据：" + new Gson().toJson(tenants));
                logger.debug("该环境下所有租户数量：" + tenants.size());
                handleAllTenantRecent(tenants, 0);
            }
        }).start();
    }

    /**
     * Processes tenants[index] and hands control to index + 1 when that tenant is finished or
     * skipped. The call for index == size is the only normal end of a run.
     */
    private void handleAllTenantRecent(final List<Long> tenants, final int index) {
        if (index >= tenants.size()) {
            logger.debug("该环境下所有租户升级完毕 size:" + tenants.size());
        } else {
            logger.debug("==================================================");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Integer addition happens before string concatenation, so index 0 of 3
                    // tenants shows "1/3". It is posted to the UI thread because this method runs
                    // on worker threads and in SDK callbacks.
                    progress_all.setText(index + 1 + "/" + tenants.size());
                }
            });
            final Long tenant = tenants.get(index);
            // Null or 0 entries in the list are skipped without a server check.
            if (tenant == null || tenant == 0) {
                logger.error("第" + index + "个租户，id不存在，进行下一个");
                handleAllTenantRecent(tenants, index + 1);
            } else {
                // Runs synchronously, so the decision below waits for the server's answer for this
                // tenant.
                int result = checkTeamComplete(String.valueOf(tenant));
                if (result == 200) {
                    logger.error("处理第" + (index + 1) + "个租户");
                    // The next tenant starts only from this listener, after the session chain of
                    // this tenant has ended. If a login gives up after five retries, the listener
                    // is never called and no later tenant is processed.
                    handleRecentByTenantId(String.valueOf(tenant), new HandleRecentListener() {

                        @Override
                        public void complete(String tenant, int pageNum, int pageCount) {
                            // pageCount 0 also arrives here when getRecentCount failed, because it
                            // returns 0 on errors; the tenant is still reported complete below.
                            if (pageCount == 0) {
                                logger.error("第" + (index + 1) + "个租户 [" + tenant
                                        + "] 会话总数为0，进行下一个");
                            } else {
                                logger.error("第" + (index + 1) + "个租户 [" + tenant
                                        + "] 所有会话处理完成，记录该租户已完成状态到服务端");
                            }
                            // 该租户转换完毕,记录该租户完成状态到服务端
                            syncTeamComplete(tenant);
                            // 处理下一个租户
                            handleAllTenantRecent(tenants, index + 1);
                        }
                    });
                } else if (result == 0) {
                    // Code 0 means the server already holds a completed state for this tenant; no
                    // users or groups are fetched.
                    logger.error("第" + (index + 1) + "个租户," + tenant + " 已经处理过，进行下一个");
                    // 处理下一个租户
                    handleAllTenantRecent(tenants, index + 1);
                } else {
                    // Any other code, including -1 from an exception, skips the tenant without
                    // marking it complete.
                    logger.error("第" + (index + 1) + "个租户," + tenant + " 处理情况检测异常，进行下一个");
                    handleAllTenantRecent(tenants, index + 1);
                }
            }
        }
    }

    /**
     * 处理租户id对应的租户最近会话
     * 
     * @param tenantId 租户id
     */
    private void handleRecentByTenantId(final String tenantId, final HandleRecentListener listener) {
        // Runs on its own thread because getUsers, getGroups and getRecentCount all wait for HTTP
        // replies.
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<TenantAccount> users = getUsers(tenantId);
                List<TenantGroup> groups = getGroups(tenantId);
                HashMap<Long, TenantAccount> userMap = getUserMap(users);
                HashMap<Long, TenantGroup> groupMap = getGroupMap(groups);
                // Cleared before any session of this tenant is handled, so team lookups start
                // empty and are filled only by this tenant's team creation or by getTeamId's
                // query.
                teamsMap.clear();

                // Pages are 1-based; each page holds exactly one session, fetched by
                // getLastMessage.
                int pageNum = 1;
                int pageCount = getRecentCount(tenantId);
                logger.debug("租户 tenantId：" + tenantId + ",最近会话总数 pageCount:" + pageCount);
                // With no sessions the listener is called at once with pageNum 1 and pageCount 0
                // or less. If the listener were null, handleRecent would reach the same end
                // because 1 > pageCount.
                if (pageCount <= 0 && listener != null) {
                    listener.complete(tenantId, pageNum, pageCount);
                } else {
                    handleRecent(tenantId, userMap, groupMap, pageNum, pageCount, listener);
                }
            }
        }).start();
    }

    /**
     * Handles session pageNum of pageCount and continues only through a later call with pageNum +
     * 1. With pageCount 3, pages 1 to 3 are processed and the call with pageNum 4 reports
     * completion.
     */
    private void handleRecent(final String tenantId, final HashMap<Long, TenantAccount> userMap,
            final HashMap<Long, TenantGroup> groupMap, final int pageNum, final int pageCount,
            final HandleRecentListener listener) {
        if (pageNum > pageCount) {
            logger.debug("租户 tenantId：" + tenantId + ",全部升级完毕 pageCount:" + pageCount);
            if (listener != null) {
                listener.complete(tenantId, pageNum, pageCount);
            }
        } else {
            logger.debug("--------------------------------------------------");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Shows the page of the current tenant, e.g. "2/10"; posted to the UI thread
                    // because callers are worker threads or SDK callbacks.
                    progress.setText(pageNum + "/" + pageCount);
                }
            });
            // A null result means the HTTP request failed or returned a non-200 code; that session
            // is skipped.
            RecentSessionVO recent = getLastMessage(tenantId, pageNum);
            if (recent == null) {
                logger.error("租户 tenantId：" + tenantId + " 最近会话第 " + pageNum + " 条,获取失败,处理下一条会话");
                handleRecent(tenantId, userMap, groupMap, pageNum + 1, pageCount, listener);
            } else {
                // A value of 1 is a one-to-one session, sent directly as the sender. Any other
                // value is a group session, which needs a team created by the group admin first.
                if (recent.getIsTwoGroup() == 1) {
                    logger.debug("租户 tenantId：" + tenantId + " 最近会话第 " + pageNum + " 条,是单人会话，处理会话 msgId:"
                            + recent.getMsgId());
                    loginAndSendMessage(recent, tenantId, userMap, groupMap, pageNum, pageCount,
                            listener);
                } else {
                    logger.debug("租户 tenantId：" + tenantId + " 最近会话第 " + pageNum + " 条,是群组会话，处理会话 msgId:"
                            + recent.getMsgId());
                    loginAndCreateTeam(recent, tenantId, userMap, groupMap, pageNum, pageCount,
                            listener);
                }
            }
        }
    }

    /**
     * Logs in as the session's sender and then calls sendMessage. It is used for one-to-one
     * sessions and, after createTeamAndSendMessage, for group sessions whose sender is not the
     * admin. Every failed check skips to the next page.
     */
    private void loginAndSendMessage(final RecentSessionVO recent, final String tenantId,
            final HashMap<Long, TenantAccount> userMap, final HashMap<Long, TenantGroup> groupMap,
            final int pageNum, final int pageCount, final HandleRecentListener listener) {

        Long senderId = recent.getSenderId();
        if (senderId == null) {
            logger.error("租户 tenantId：" + tenantId + " 最近会话第 " + pageNum
                    + " 条,senderId为空,处理下一条会话");
            handleRecent(tenantId, userMap, groupMap, pageNum + 1, pageCount, listener);
        } else {
            // The sender needs both an IM account id and a token, because login uses them as its
            // LoginInfo.
            final TenantAccount sender = userMap.get(senderId);
            if (sender == null || sender.getAccountId() == null || sender.getToken() == null) {
                logger.error("租户 tenantId：" + tenantId + " 最近会话第 " + pageNum + " 条,登陆,发送者 "
                        + recent.getSenderId() + " 的IM账户不存在,处理下一条会话");
                handleRecent(tenantId, userMap, groupMap, pageNum + 1, pageCount, listener);
            } else {
                Long receiverId = recent.getReceiverId();
                if (receiverId == null) {
                    logger.error("租户 tenantId：" + tenantId + " 最近会话第 " + pageNum
                            + " 条,receiverId为空,处理下一条会话");
                    handleRecent(tenantId, userMap, groupMap, pageNum + 1, pageCount, listener);
                } else {
                    int isTwoGroup = recent.getIsTwoGroup();
                    // For one-to-one sessions the receiver must also have an IM account, since
                    // messagesTransform uses that account id as the P2P session id.
                    if (isTwoGroup == 1) {
                        TenantAccount receiver = userMap.get(receiverId);
                        if (receiver == null || receiver.getAccountId() == null
                                || receiver.getToken() == null) {
                            logger.error("租户 tenantId：" + tenantId + " 最近会话第 " + pageNum
                                    + " 条,单人的,接收者 " + recent.getReceiverId()
                                    + " 的IM账户不存在,处理下一条会话");
                            handleRecent(tenantId, userMap, groupMap, pageNum + 1, pageCount,
                                    listener);
                            return;
                        }
                    } else {
                        // For group sessions receiverId is a group id, and this code path runs
                        // after createTeamAndSendMessage has stored the new team under that id; a
                        // missing entry skips the session.
                        Team team = teamsMap.get(receiverId);
                        if (team == null || team.getId() == null) {
                            logger.error("租户 tenantId：" + tenantId + " 最近会话第 " + pageNum
                                    + " 条,讨论组,接收者 " + recent.getReceiverId()
                                    + " 的IM账户不存在,处理下一条会话");
                            handleRecent(tenantId, userMap, groupMap, pageNum + 1, pageCount,
                                    listener);
                            return;
                        }
                    }

                    // The retry counter lives in this callback object, and reLogin is passed this
                    // same object, so the count carries across attempts. Five failures each
                    // trigger a retry; the sixth finds requestCount at 5 and gives up.
                    RequestCallback<LoginInfo> callback = new RequestCallback<LoginInfo>() {
                        int requestCount = 0;

                        @Override
                        public void onSuccess(LoginInfo loginInfo) {
                            // Reset on success so the count only measures consecutive failures.
                            requestCount = 0;
                            logger.debug("租户 tenantId：" + tenantId + " 最近会话第 " + pageNum
                                    + " 条,登陆成功 Account:" + loginInfo.getAccount());
                            // 登陆成功,发送消息
                            sendMessage(recent, tenantId, userMap, groupMap, pageNum, pageCount,
                                    listener);
                        }

                        @Override
                        public void onFailed(int i) {
                            // Giving up calls neither handleRecent nor the listener, so the
                            // session chain stops here and no remaining session or tenant is
                            // processed in this run.
                            if (requestCount >= 5) {
                                logger.error("租户 tenantId：" + tenantId + " 最近会话第 " + pageNum
                                        + " 条,连续重登陆5次失败,终止升级");
                            } else if (i == 302) { // 用户名或者密码错误
                                logger.debug("租户 tenantId：" + tenantId + " 最近会话第 " + pageNum
                                        + " 条,登陆失败, 用户名或者密码错误:" + i + ",处理下一条会话");
                                // 登陆失败,处理下一个会话
                                handleRecent(tenantId, userMap, groupMap, pageNum + 1, pageCount,
                                        listener);
                            } else {
                                // Any other failure code is retried with the same account and
                                // token; sendMessage runs only after a later success.
                                requestCount++;
                                logger.debug("租户 tenantId：" + tenantId + " 最近会话第 " + pageNum
                                        + " 条,登陆失败:" + i + ",重登陆第" + requestCount + "次，并发送消息");
                                // 登陆失败,重新登陆,登陆成功后继续发消息
                                reLogin(sender.getAccountId(), sender.getToken(), this);
                            }
                        }

                        @Override
                        public void onException(Throwable throwable) {
                            logger.error(Utils.getStackTrace(throwable));
                            if (requestCount >= 5) {
                                logger.error("租户 tenantId：" + tenantId + " 最近会话第 " + pageNum
                                        + " 条,连续重登陆5次失败,终止升级");
                            } else {
                                requestCount++;
                                logger.debug("租户 tenantId：" + tenantId + " 最近会话第 " + pageNum
                                        + " 条,登陆失败,重登陆第" + requestCount + "次，并发送消息");
                                // 登陆失败,重新登陆,登陆成功后继续发消息
                                reLogin(sender.getAccountId(), sender.getToken(), this);
                            }
                        }
                    };
                    // 发送者
                    login(sender.getAccountId(), sender.getToken(), callback);
                }
            }
        }
    }

    /**
     * Logs in as the group's admin and then creates the team. It checks in order: the group
     * exists, it has an id, its members map to IM accounts, an admin id is set, and the admin has
     * an IM account. Each failed check skips to the next page.
     */
    private void loginAndCreateTeam(final RecentSessionVO recent, final String tenantId,
            final HashMap<Long, TenantAccount> userMap, final HashMap<Long, TenantGroup> groupMap,
            final int pageNum, final int pageCount, final HandleRecentListener listener) {
        Long receiverId = recent.getReceiverId();
        // For group sessions receiverId is the CRM group id, so it is looked up in groupMap and
        // not in userMap.
        final TenantGroup group = groupMap.get(receiverId);
        if (group == null) {
            logger.error("租户 tenantId：" + tenantId + " 最近会话第 " + pageNum + " 条，对应群组找不到，groupId："
                    + receiverId + ",处理下一条会话");
            handleRecent(tenantId, userMap, groupMap, pageNum + 1, pageCount, listener);
        } else if (group.getId() == null) {
            logger.error("租户 tenantId：" + tenantId + " 最近会话第 " + pageNum + " 条，对应群组id为空,处理下一条会话");
            handleRecent(tenantId, userMap, groupMap, pageNum + 1, pageCount, listener);
        } else {
            // Members without an account are dropped by getAccounts; the team is created with only
            // those who have one.
            List<Long> ids = group.getMemberIds();
            final List<String> accounts = getAccounts(ids, userMap);
            if (accounts.isEmpty()) {
                logger.error("租户 tenantId：" + tenantId + " 最近会话第 " + pageNum + " 条，对应群组accounts全为空,处理下一条会话");
                handleRecent(tenantId, userMap, groupMap, pageNum + 1, pageCount, listener);
            } else {
                // A non-null admin id here is also what lets createTeamAndSendMessage call equals
                // on it later.
                if (group.getAdminUserId() == null) {
                    logger.error("租户 tenantId：" + tenantId + " 最近会话第 " + pageNum + " 条，群组管理员为空,处理下一条会话");
                    handleRecent(tenantId, userMap, groupMap, pageNum + 1, pageCount, listener);
                } else {
                    final TenantAccount admin = userMap.get(group.getAdminUserId());
                    if (admin == null || admin.getAccountId() == null || admin.getToken() == null) {
                        logger.error("租户 tenantId：" + tenantId + " 最近会话第 " + pageNum
                                + " 条，群组管理员找不到对应IM账户,处理下一条会话");
                        handleRecent(tenantId, userMap, groupMap, pageNum + 1, pageCount, listener);
                    } else {
                        // 回调接口
                        RequestCallback<LoginInfo> callback = new RequestCallback<LoginInfo>() {
                            // Same retry policy as loginAndSendMessage: up to five re-logins, 302
                            // skips the session, and exhausting the retries ends the whole run
                            // without calling the listener.
                            int requestCount = 0;

                            @Override
                            public void onSuccess(LoginInfo loginInfo) {
                                // On success the admin is the logged-in account, so the team below
                                // is created by the admin.
                                requestCount = 0;
                                logger.debug("租户 tenantId：" + tenantId + " 最近会话第 " + pageNum
                                        + " 条,登陆成功 Account:" + loginInfo.getAccount());
                                // 登陆成功,创建群组并发送消息
                                createTeamAndSendMessage(group, accounts, recent, tenantId, userMap,
                                        groupMap, pageNum, pageCount, listener);
                            }

                            @Override
                            public void onFailed(int i) {
                                // Giving up here also leaves the tenant chain stopped, with no
                                // next session and no listener call.
                                if (requestCount >= 5) {
                                    logger.error("租户 tenantId：" + tenantId + " 最近会话第 " + pageNum
                                            + " 条,连续重登陆5次失败,终止升级");
                                } else if (i == 302) { // 用户名或者密码错误
                                    logger.debug("租户 tenantId：" + tenantId + " 最近会话第 " + pageNum
                                            + " 条,登陆失败, 用户名或者密码错误:" + i + ",处理下一条会话");
                                    // 登陆失败,处理下一个会话
                                    handleRecent(tenantId, userMap, groupMap, pageNum + 1,
                                            pageCount, listener);
                                } else {
                                    // Retries the same admin credentials; team creation starts
                                    // only after a later success.
                                    requestCount++;
                                    logger.debug("租户 tenantId：" + tenantId + " 最近会话第 " + pageNum
                                            + " 条,登陆失败:" + i + ",重登陆第" + requestCount + "次，继续重试");
                                    // 登陆失败,重新登陆
                                    reLogin(admin.getAccountId(), admin.getToken(), this);
                                }
                            }

                            @Override
                            public void onException(Throwable throwable) {
                                logger.error(Utils.getStackTrace(throwable));
                                if (requestCount >= 5) {
                                    logger.error("租户 tenantId：" + tenantId + " 最近会话第 " + pageNum
                                            + " 条,连续重登陆5次失败,终止升级");
                                } else {
                                    // Exceptions are always retried, with no special case for code
                                    // 302.
                                    requestCount++;
                                    logger.debug("租户 tenantId：" + tenantId + " 最近会话第 " + pageNum
                                            + " 条,登陆失败,重登陆第" + requestCount + "次，继续重试");
                                    // 登陆失败,重新登陆
                                    reLogin(admin.getAccountId(), admin.getToken(), this);
                                }
                            }
                        };
                        // 群组管理员
                        login(admin.getAccountId(), admin.getToken(), callback);
                    }
                }
            }
        }
    }

    /**
     * Creates a NIM team for the group as the logged-in admin and sends a welcome message into it.
     * Only then is the original session message sent, either directly or after logging in as its
     * sender. Every failure skips to the next page without retrying.
     */
    private void createTeamAndSendMessage(final TenantGroup group, final List<String> accounts,
            final RecentSessionVO recent, final String tenantId,
            final HashMap<Long, TenantAccount> userMap, final HashMap<Long, TenantGroup> groupMap,
            final int pageNum, final int pageCount, final HandleRecentListener listener) {
        // 创建群组
        HashMap<TeamFieldEnum, Serializable> fields = new HashMap<TeamFieldEnum, Serializable>();
        // With free verification, members are added without needing approval.
        fields.put(TeamFieldEnum.VerifyType, VerifyTypeEnum.Free);
        // An empty or null group name falls back to "讨论组", so the team always has a name.
        fields.put(TeamFieldEnum.Name, StringUtils.hasLength(group.getName()) ? group.getName()
                : "讨论组");
        // The group id is stored as text in the team extension; getTeamId parses it back with
        // Long.valueOf, so group 42 becomes "42" and later maps to the key 42L.
        fields.put(TeamFieldEnum.Extension, String.valueOf(group.getId()));
        // Normal team type, an empty post-script, and the mapped member accounts as the initial
        // members.
        NIMClient.getService(TeamService.class).createTeam(fields, TeamTypeEnum.Normal, "", accounts)
                .setCallback(new RequestCallback<CreateTeamResult>() {
                    @Override
                    public void onSuccess(CreateTeamResult team) {
                        logger.debug("租户 tenantId：" + tenantId + " 最近会话第 " + pageNum
                                + " 条，群组创建成功,groupId：" + team.getTeam().getExtension() + " teamId:"
                                + team.getTeam().getId() + " teamName:" + team.getTeam().getName());
                        // Stored under the CRM group id before any message is sent, because
                        // loginAndSendMessage and messagesTransform look the team up by that id.
                        teamsMap.put(group.getId(), team.getTeam());
                        try {
                            // Blocks whatever thread delivers this callback for one second before
                            // the first message is sent into the new team.
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // 发送欢迎消息
                        final IMMessage msg = MessageBuilder.createTextMessage(team.getTeam().getId(),
                                SessionTypeEnum.Team, "欢迎使用智销云新版本消息功能");
                        // 欢迎消息的时间比原会话提前一秒
                        if (recent.getCreatedDate() != null && recent.getCreatedDate() > 0) {
                            // With a stored createdDate of 5000 the welcome message carries
                            // oldCreatedTime 4000, i.e. 1000 below the original message's value
                            // set in sendMessage. A null or non-positive date leaves the message
                            // without an extension.
                            Map<String, Object> extension = new HashMap<String, Object>();
                            extension.put("oldCreatedTime", (recent.getCreatedDate() - 1000));
                            msg.setRemoteExtension(extension);
                        }
                        CustomMessageConfig config = new CustomMessageConfig();
                        // Same flags as migrated messages: no unread count and no push, but the
                        // message is kept in history, roams, and syncs to the sender's other
                        // devices.
                        config.enableUnreadCount = false;
                        config.enablePush = false;
                        config.enablePushNick = false;
                        config.enableHistory = true;
                        config.enableRoaming = true;
                        config.enableSelfSync = true;
                        msg.setConfig(config);
                        NIMClient.getService(MsgService.class).sendMessage(msg, false)
                                .setCallback(new RequestCallback<Void>() {
                                    @Override
                                    public void onSuccess(Void aVoid) {
                                        logger.debug("租户 tenantId：" + tenantId + " 最近会话第 "
                                                + pageNum + " 条, 欢迎消息发送成功");
                                        // 发送者不是管理员,登陆发送者后再发送;是管理员,直接发送
                                        if (!(group.getAdminUserId().equals(recent.getSenderId()))) {
                                            logger.debug("租户 tenantId：" + tenantId + " 最近会话第 "
                                                    + pageNum + " 条,登陆,发送者 " + recent.getSenderId()
                                                    + " 不是管理员,登陆成员再发送");
                                            // Logs in as the sender; the team is now in teamsMap,
                                            // so loginAndSendMessage passes its team check.
                                            loginAndSendMessage(recent, tenantId, userMap, groupMap,
                                                    pageNum, pageCount, listener);
                                        } else {
                                            logger.debug("租户 tenantId：" + tenantId + " 最近会话第 "
                                                    + pageNum + " 条,登陆,发送者 " + recent.getSenderId()
                                                    + " 是管理员,管理者发送消息");
                                            // The admin is still the logged-in account, so the
                                            // message is sent without another login.
                                            sendMessage(recent, tenantId, userMap, groupMap,
                                                    pageNum, pageCount, listener);
                                        }
                                    }

                                    @Override
                                    public void onFailed(int i) {
                                        // If the welcome message fails, the original message of
                                        // this session is not sent either; the new team stays in
                                        // teamsMap.
                                        logger.error("租户 tenantId：" + tenantId + " 最近会话第 "
                                                + pageNum + " 条,欢迎消息发送失败：" + i + " "
                                                + recent.showLog() + ",IM recieveId:"
                                                + msg.getSessionId());
                                        // 欢迎消息发送失败,处理下一个会话
                                        handleRecent(tenantId, userMap, groupMap, pageNum + 1,
                                                pageCount, listener);
                                    }

                                    @Override
                                    public void onException(Throwable throwable) {
                                        logger.error(Utils.getStackTrace(throwable));
                                        logger.error("租户 tenantId：" + tenantId + " 最近会话第 "
                                                + pageNum + " 条,欢迎消息发送失败：" + recent.showLog()
                                                + ",IM recieveId:" + msg.getSessionId());
                                        // 欢迎消息发送失败,处理下一个会话
                                        handleRecent(tenantId, userMap, groupMap, pageNum + 1,
                                                pageCount, listener);
                                    }
                                });
                    }

                    @Override
                    public void onFailed(int code) {
                        // No retry on team creation; the group session is skipped and the next
                        // page starts.
                        logger.error("租户 tenantId：" + tenantId + " 最近会话第 " + pageNum
                                + " 条，群组创建失败,错误码:" + code + ",groupId:" + group.getId()
                                + " groupName:" + group.getName() + ",处理下一条会话");
                        handleRecent(tenantId, userMap, groupMap, pageNum + 1, pageCount, listener);
                    }

                    @Override
                    public void onException(final Throwable exception) {
                        logger.error(Utils.getStackTrace(exception));
                        logger.error("租户 tenantId：" + tenantId + " 最近会话第 " + pageNum
                                + " 条，群组创建失败,groupId:" + group.getId() + " groupName:"
                                + group.getName() + ",处理下一条会话");
                        handleRecent(tenantId, userMap, groupMap, pageNum + 1, pageCount, listener);
                    }
                });
    }

    /**
     * Expects the session's sender to be the logged-in NIM account, which both callers arrange.
     * Send success and send failure both continue with pageNum + 1, so no session is sent twice.
     */
    private void sendMessage(final RecentSessionVO recent, final String tenantId,
            final HashMap<Long, TenantAccount> userMap, final HashMap<Long, TenantGroup> groupMap,
            final int pageNum, final int pageCount, final HandleRecentListener listener) {
        // Null covers unknown types, unreadable attachments, a mixed message without an image, and
        // a missing receiver account or team.
        final IMMessage msg = messagesTransform(recent, userMap);
        if (msg == null) {
            logger.error("租户 tenantId：" + tenantId + " 最近会话第 " + pageNum + " 条,转换消息失败");
            // 消息转换失败,处理下一个会话
            handleRecent(tenantId, userMap, groupMap, pageNum + 1, pageCount, listener);
        } else {
            logger.debug("租户 tenantId：" + tenantId + " 最近会话第 " + pageNum + " 条,转换消息成功,群消息："
                    + (recent.getIsTwoGroup() == 1 ? "否" : "是") + ",发送者:"
                    + recent.getSenderId() + " ,接收者" + recent.getReceiverId() + ",消息发送");
            try {
                // Short pause on the calling thread before each send.
                Thread.sleep(100);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
            // The original creation time travels in the remote extension under "oldCreatedTime";
            // without a positive createdDate no extension is set.
            if (recent.getCreatedDate() != null && recent.getCreatedDate() > 0) {
                Map<String, Object> extension = new HashMap<String, Object>();
                extension.put("oldCreatedTime", recent.getCreatedDate());
                msg.setRemoteExtension(extension);
            }
            NIMClient.getService(MsgService.class).sendMessage(msg, false)
                    .setCallback(new RequestCallback<Void>() {
                        @Override
                        public void onSuccess(Void aVoid) {
                            logger.debug("租户 tenantId：" + tenantId + " 最近会话第 " + pageNum
                                    + " 条,消息发送成功");
                            // 消息发送成功,处理下一个会话
                            handleRecent(tenantId, userMap, groupMap, pageNum + 1, pageCount,
                                    listener);
                        }

                        @Override
                        public void onFailed(int i) {
                            logger.error("租户 tenantId：" + tenantId + " 最近会话第 " + pageNum
                                    + " 条,消息发送失败：" + i + " " + recent.showLog()
                                    + ",IM recieveId:" + msg.getSessionId());
                            // 消息发送失败,处理下一个会话
                            handleRecent(tenantId, userMap, groupMap, pageNum + 1, pageCount,
                                    listener);
                        }

                        @Override
                        public void onException(Throwable throwable) {
                            logger.error(Utils.getStackTrace(throwable));
                            logger.error("租户 tenantId：" + tenantId + " 最近会话第 " + pageNum
                                    + " 条,消息发送失败：" + recent.showLog() + ",IM recieveId:"
                                    + msg.getSessionId());
                            // 消息发送失败,处理下一个会话
                            handleRecent(tenantId, userMap, groupMap, pageNum + 1, pageCount,
                                    listener);
                        }
                    });
        }

    }

    /**
     * 将最近会话转换为IM消息,转换失败或类型未知时返回null
     * 
     * @param recent
     * @param userMap
     * @return
     */
    public IMMessage messagesTransform(RecentSessionVO recent, HashMap<Long, TenantAccount> userMap) {

        // undef works as a "nothing to send" marker: only a mixed message without a usable image
        // leaves it unchanged, and the final switch has no case for it, so null is returned.
        MsgTypeEnum newMsgType = MsgTypeEnum.undef;
        String content = ""; // 自定义消息
        FileUploaded fileInfo = null;
        Messages.Type msgType;
        try {
            // An unknown name or a null msgType both throw from valueOf and are caught, so the
            // session is dropped and not sent.
            msgType = Messages.Type.valueOf(recent.getMsgType());
        } catch (RuntimeException e) {
            logger.error("未知消息类型：" + recent.getMsgType());
            return null; // 未知消息类型不进行转换
        }
        switch (msgType) {
        case text:
            newMsgType = MsgTypeEnum.text;
            fileInfo = null;
            // Text keeps its original content; the final switch sends it as a plain text message.
            content = recent.getContent();
            break;
        case image:
            newMsgType = MsgTypeEnum.custom;
            // Image content is parsed as a FileUploaded JSON object; the file type is then
            // overwritten with the original type string, and "图片" becomes the custom message's
            // text.
            fileInfo = getFileUploaded(recent.getContent());
            if (fileInfo == null) {
                logger.error("消息附件转换异常，放弃处理，实际消息内容是：" + recent.getContent());
                return null;
            }
            // 设置该数据的真实类型
            fileInfo.setFileType(recent.getMsgType());
            content = "图片";
            break;
        case file:
            newMsgType = MsgTypeEnum.custom;
            // Files follow the image path; only the label text differs.
            fileInfo = getFileUploaded(recent.getContent());
            if (fileInfo == null) {
                logger.error("消息附件转换异常，放弃处理，实际消息内容是：" + recent.getContent());
                return null;
            }
            // 设置该数据的真实类型
            fileInfo.setFileType(recent.getMsgType());
            content = "文件";
            break;
        case voice:
            newMsgType = MsgTypeEnum.custom;
            fileInfo = getFileUploaded(recent.getContent());
            if (fileInfo == null) {
                logger.error("消息附件转换异常，放弃处理，实际消息内容是：" + recent.getContent());
                return null;
            }
            // Voice messages get the file type "audio" instead of the original type name "voice".
            fileInfo.setFileType("audio");
            content = "语音";
            break;
        case mixed:
            // Content is a JSON array of parts; only the first image part is converted and all
            // text parts are dropped.
            try {
                Gson gson = new Gson();
                ArrayList<Messages.MixedMessage> mixedMessages = gson.fromJson(
                        recent.getContent(), new TypeToken<ArrayList<Messages.MixedMessage>>() {}.getType());
                int size = mixedMessages.size();
                for (int i = 0; i < size; i++) {
                    Messages.MixedMessage mixedMessage = mixedMessages.get(i);
                    // 图文混合里只转换第一张图片
                    if (Messages.Type.text.name().equals(mixedMessage.getType())) {
                        // 文本不转换
                    } else {
                        if (Messages.Type.image.name().equals(mixedMessage.getType())) {
                            // A null src would throw here; the exception is caught below and
                            // leaves newMsgType at undef.
                            String url = mixedMessage.getSrc().trim();
                            String bigUrl = url;
                            int index = url.indexOf("?");
                            if (index != -1) {
                                bigUrl = url.substring(0, index);
                            }
                            newMsgType = MsgTypeEnum.custom;
                            content = "图片";
                            fileInfo = new FileUploaded();
                            fileInfo.setUrl(bigUrl);
                            fileInfo.setDisplayName("图片");
                            fileInfo.setFileType(mixedMessage.getType());
                            fileInfo.setCompressibility(Common.ImageCompressibility.ORIGINAL);
                            // Leaves the loop at the first image, so later images are ignored.
                            break;
                        }
                    }
                }
            } catch (Exception e) {
            }
            // A parse error or an array with no image part leaves newMsgType at undef, and the
            // method ends with null.
            break;
        default:
            // Any other enum constant of Messages.Type is not converted.
            return null; // 未知消息类型不进行转换
        }

        SessionTypeEnum sessionType;
        Long receiverId;
        String sessionId;
        // One-to-one: the P2P session id is the receiver's IM account id, taken from userMap.
        if (recent.getIsTwoGroup() == 1) {
            sessionType = SessionTypeEnum.P2P;
            receiverId = recent.getReceiverId();
            TenantAccount account = userMap.get(receiverId);
            if (account == null) {
                logger.error("找不到接收者的IM账号：" + receiverId);
                return null;
            } else {
                sessionId = account.getAccountId();
            }
        } else {
            // Group: receiverId is the CRM group id, translated into a NIM team id through
            // teamsMap.
            sessionType = SessionTypeEnum.Team;
            Long groupId = recent.getReceiverId();
            String teamId = getTeamId(groupId);
            if (teamId == null) {
                logger.error("找不到群组的IM账号：" + recent.getReceiverId());
                return null;
            } else {
                sessionId = teamId;
            }
        }

        // 额外信息
        CustomMessageConfig config = new CustomMessageConfig();
        // Migrated messages raise no unread count and send no push, but stay in history, roam, and
        // sync to the sender's own devices.
        config.enableUnreadCount = false;
        config.enablePush = false;
        config.enablePushNick = false;
        config.enableHistory = true;
        config.enableRoaming = true;
        config.enableSelfSync = true;

        // Stays null for undef, so the caller skips the session.
        IMMessage msg = null;
        switch (newMsgType) {
        case text:
            // For text messages, content and recent.getContent() are the same value.
            msg = MessageBuilder.createTextMessage(sessionId, sessionType, recent.getContent());
            msg.setConfig(config);
            break;
        case custom:
            // The label ("图片", "文件", "语音") is the custom message's text, and fileInfo is its
            // attachment.
            msg = MessageBuilder.createCustomMessage(sessionId, sessionType, content, fileInfo,
                    config);
            break;
        }
        return msg;
    }

    /**
     * Cache first: on a miss it runs a blocking query of the logged-in account's teams. It refills
     * teamsMap from each team's extension, then tries the lookup again; null means no team carries
     * this group id.
     */
    private String getTeamId(Long groupId) {
        Team team = teamsMap.get(groupId);
        if (team == null) {
            List<Team> teams = NIMClient.getService(TeamService.class).queryTeamListBlock();
            for (Team t : teams) {
                // Teams without an extension are ignored, because nothing links them to a group.
                if (t.getExtension() != null) {
                    teamsMap.put(Long.valueOf(t.getExtension()), t);
                }
            }
            team = teamsMap.get(groupId);
        }
        return team == null ? null : team.getId();
    }

    /**
     * Malformed JSON is logged and returns null, which makes messagesTransform drop the message.
     */
    private FileUploaded getFileUploaded(String content) {
        FileUploaded fileInfo = null;
        try {
            fileInfo = new Gson().fromJson(content, FileUploaded.class);
        } catch (Exception e) {
            logger.error(Utils.getStackTrace(e));
        }
        return fileInfo;
    }

    /**
     * 登陆
     * 
     * @param callback
     */
    private void login(final String accountId, final String token,
            final RequestCallback<LoginInfo> callback) {
        // Both steps are posted to the main looper. The current IM user is logged out 1.5 s after
        // the call, and the new login starts another 3 s later, so login begins about 4.5 s after
        // this method is called.
        Handler mHandler = new Handler(Looper.getMainLooper());
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                IMManager.logoutIM(); // 先退出上一个登陆的用户
                logger.debug("延时1.5秒，退出上一个用户");
                // 延迟3秒后执行
                Handler mHandler = new Handler(Looper.getMainLooper());
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        logger.debug("延时3秒，准备登陆 accountId：" + accountId);
                        LoginInfo info = new LoginInfo(accountId, token);
                        // 登陆
                        NIMClient.getService(AuthService.class).login(info).setCallback(callback);
                    }
                }, 3000);
            }
        }, 1500);

    }

    /**
     * Unlike login, it skips the logout and the main-thread posting: it sleeps one second on the
     * calling thread, then logs in again with the same callback object so the retry counter keeps
     * counting.
     */
    private void reLogin(final String accountId, String token,
            final RequestCallback<LoginInfo> callback) {
        // 延迟1秒
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            logger.error(Utils.getStackTrace(e));
        }
        logger.debug("准备登陆 accountId：" + accountId);
        LoginInfo info = new LoginInfo(accountId, token);
        // 登陆
        NIMClient.getService(AuthService.class).login(info).setCallback(callback);
    }

    /**
     * Returns the number of sessions, i.e. the highest page number for getLastMessage. A non-200
     * code or an exception returns 0, so the tenant is treated as having no sessions.
     */
    public static Integer getRecentCount(final String tenantId) {
        try {
            RequestResult<Count> result = null;
            Map<String, Object> paramsMap = new HashMap<String, Object>();
            paramsMap.put("tenantId", tenantId);
            result = HttpRequestProxy.getInstance().request(Count.class,
                    R.string.act_team_tenant_count, paramsMap, null);
            if (result.getResultCode() == 200) {
                return result.getResultData().count;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Fetches the single session stored at 1-based position pageNum; the page number is sent as
     * text. Null means the request failed or returned a non-200 code.
     */
    public RecentSessionVO getLastMessage(String tenantId, int pageNum) {
        try {
            RequestResult<RecentSessionVO> result = null;
            Map<String, Object> paramsMap = new HashMap<String, Object>();
            paramsMap.put("tenantId", tenantId);
            paramsMap.put("pageNum", String.valueOf(pageNum));
            result = HttpRequestProxy.getInstance().request(RecentSessionVO.class,
                    R.string.act_team_tenant_recent_message, paramsMap, null);
            if (result.getResultCode() == 200) {
                return result.getResultData();
            }
        } catch (Exception e) {
            logger.error(Utils.getStackTrace(e));
        }
        return null;
    }

    /**
     * 总数
     * 
     */
    class Count {
        /**
         * Total session count of the tenant, read only by getRecentCount.
         */
        int count;

        public int getCount() {
            return count;
        }
    }

    /**
     * complete is called when a tenant's session chain ends: either pageNum has passed pageCount,
     * or pageNum is 1 and pageCount is 0 or less.
     */
    interface HandleRecentListener {
        public void complete(String tenant, int pageNum, int pageCount);
    }

    /**
     * One stored session as returned by getLastMessage, with the data of its last message.
     */
    public class RecentSessionVO implements Serializable {
        private static final long serialVersionUID = 1L;

        private Long dbId;

        /**
         * 1 means a one-to-one session whose receiverId is a user id; any other value means a
         * group session whose receiverId is a CRM group id.
         */
        private int isTwoGroup;

        private Long senderId;

        private Long receiverId;

        /**
         * Copied into the "oldCreatedTime" extension, and reduced by 1000 for the welcome message
         * of a new team; null or non-positive values are not copied.
         */
        private Long createdDate;

        /**
         * Matched by name against Messages.Type in messagesTransform; any other value drops the
         * message.
         */
        private String msgType;

        /**
         * Plain text, a FileUploaded JSON object, or a JSON array of mixed parts, depending on
         * msgType.
         */
        private String content;

        private String msgId;

        public Long getDbId() {
            return dbId;
        }

        public String getContent() {
            return content;
        }

        public int getIsTwoGroup() {
            return isTwoGroup;
        }

        public Long getSenderId() {
            return senderId;
        }

        public Long getReceiverId() {
            return receiverId;
        }

        public String getMsgType() {
            return msgType;
        }

        public Long getCreatedDate() {
            return createdDate;
        }

        public String getMsgId() {
            return msgId;
        }

        /**
         * Single-line dump for failure logs; content and createdDate are left out.
         */
        public String showLog() {
            return "dbId：" + dbId + " isTwoGroup：" + isTwoGroup + " senderId：" + senderId
                    + " receiverId：" + receiverId + " msgType:" + msgType + "msgId:" + msgId;
        }
    }

}
