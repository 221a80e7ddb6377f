// Stand-in for the NetEase IM SDK: the in-process IM "server" behind every service NIMClient
// hands out. It keeps, in memory, each account's local messages and recent conversations, the
// history the server would roam, and the teams with their members; it delivers a sent message to
// the receivers' stores and tells the observers of the logged-in account. Nothing is canned: every
// answer is read from what was sent, saved or created in this process.
package com.netease.nimlib.sdk;

import com.netease.nimlib.sdk.auth.AuthService;
import com.netease.nimlib.sdk.auth.AuthServiceObserver;
import com.netease.nimlib.sdk.auth.LoginInfo;
import com.netease.nimlib.sdk.auth.constant.LoginSyncStatus;
import com.netease.nimlib.sdk.msg.MsgService;
import com.netease.nimlib.sdk.msg.MsgServiceObserve;
import com.netease.nimlib.sdk.msg.attachment.MsgAttachment;
import com.netease.nimlib.sdk.msg.attachment.MsgAttachmentParser;
import com.netease.nimlib.sdk.msg.attachment.NotificationAttachment;
import com.netease.nimlib.sdk.msg.constant.MsgDirectionEnum;
import com.netease.nimlib.sdk.msg.constant.MsgStatusEnum;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.constant.NotificationType;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.CustomMessageConfig;
import com.netease.nimlib.sdk.msg.model.CustomNotification;
import com.netease.nimlib.sdk.msg.model.IMMessage;
import com.netease.nimlib.sdk.msg.model.IMMessageImpl;
import com.netease.nimlib.sdk.msg.model.QueryDirectionEnum;
import com.netease.nimlib.sdk.msg.model.RecentContact;
import com.netease.nimlib.sdk.team.TeamService;
import com.netease.nimlib.sdk.team.TeamServiceObserver;
import com.netease.nimlib.sdk.team.constant.TeamFieldEnum;
import com.netease.nimlib.sdk.team.constant.TeamMemberType;
import com.netease.nimlib.sdk.team.constant.TeamTypeEnum;
import com.netease.nimlib.sdk.team.constant.VerifyTypeEnum;
import com.netease.nimlib.sdk.team.model.CreateTeamResult;
import com.netease.nimlib.sdk.team.model.MemberChangeAttachment;
import com.netease.nimlib.sdk.team.model.Team;
import com.netease.nimlib.sdk.team.model.TeamMember;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The NetEase SDK gives out separate service objects through NIMClient and waits on its server.
 * Here one in-process instance implements all six service and observer interfaces instead. Every
 * outcome is settled before the call returns, and the future only passes it on.
 */
public class LocalIMServer implements AuthService, AuthServiceObserver, MsgService, MsgServiceObserve,
        TeamService, TeamServiceObserver {

    private static final LocalIMServer INSTANCE = new LocalIMServer();

    public static LocalIMServer get() {
        return INSTANCE;
    }

    /** What one account holds: its local messages, the roaming history and its recent list. */
    private static class Box {
        final List<IMMessage> local = new ArrayList<IMMessage>();
        final List<IMMessage> roaming = new ArrayList<IMMessage>();
        final LinkedHashMap<String, Recent> recents = new LinkedHashMap<String, Recent>();
    }

    private static class Recent implements RecentContact {
        String contactId;
        SessionTypeEnum sessionType;
        String fromAccount;
        String recentMessageId;
        MsgTypeEnum msgType;
        MsgStatusEnum msgStatus;
        int unreadCount;
        String content;
        long time;
        MsgAttachment attachment;
        Map<String, Object> extension;

        public String getContactId() { return contactId; }
        public String getFromAccount() { return fromAccount; }
        public SessionTypeEnum getSessionType() { return sessionType; }
        public String getRecentMessageId() { return recentMessageId; }
        public MsgTypeEnum getMsgType() { return msgType; }
        public MsgStatusEnum getMsgStatus() { return msgStatus; }
        public void setMsgStatus(MsgStatusEnum msgStatus) { this.msgStatus = msgStatus; }
        public int getUnreadCount() { return unreadCount; }
        public String getContent() { return content; }
        public long getTime() { return time; }
        public MsgAttachment getAttachment() { return attachment; }
        public Map<String, Object> getExtension() { return extension; }
        public void setExtension(Map<String, Object> extension) { this.extension = extension; }
    }

    private static class TeamRecord {
        String id;
        String name;
        TeamTypeEnum type;
        String creator;
        String extension;
        VerifyTypeEnum verifyType = VerifyTypeEnum.Free;
        long createTime;
        final LinkedHashMap<String, Long> members = new LinkedHashMap<String, Long>();
    }

    private static class TeamSnapshot implements Team {
        private final String id, name, creator, extension;
        private final TeamTypeEnum type;
        private final VerifyTypeEnum verifyType;
        private final int memberCount;
        private final long createTime;
        private final boolean myTeam;

        TeamSnapshot(TeamRecord t, String account) {
            id = t.id;
            name = t.name;
            creator = t.creator;
            extension = t.extension;
            type = t.type;
            verifyType = t.verifyType;
            memberCount = t.members.size();
            createTime = t.createTime;
            myTeam = account != null && t.members.containsKey(account);
        }

        public String getId() { return id; }
        public String getName() { return name; }
        public TeamTypeEnum getType() { return type; }
        public String getCreator() { return creator; }
        public int getMemberCount() { return memberCount; }
        public String getExtension() { return extension; }
        public VerifyTypeEnum getVerifyType() { return verifyType; }
        public long getCreateTime() { return createTime; }
        public boolean isMyTeam() { return myTeam; }
    }

    private static class Member implements TeamMember {
        private final String tid, account;
        private final TeamMemberType type;
        private final boolean inTeam;
        private final long joinTime;

        Member(String tid, String account, TeamMemberType type, boolean inTeam, long joinTime) {
            this.tid = tid;
            this.account = account;
            this.type = type;
            this.inTeam = inTeam;
            this.joinTime = joinTime;
        }

        public String getTid() { return tid; }
        public String getAccount() { return account; }
        public TeamMemberType getType() { return type; }
        /**
         * Always null here, while the NetEase SDK gives the nickname the member set in the team.
         */
        public String getTeamNick() { return null; }
        public boolean isInTeam() { return inTeam; }
        /**
         * Always null here; the SDK gives the member's extension fields as set.
         */
        public Map<String, Object> getExtension() { return null; }
        public boolean isMute() { return false; }
        public long getJoinTime() { return joinTime; }
    }

    private String currentAccount;
    private StatusCode status = StatusCode.UNLOGIN;
    private String chattingAccount = MSG_CHATTING_ACCOUNT_NONE;
    private SessionTypeEnum chattingType = SessionTypeEnum.None;
    private MsgAttachmentParser attachmentParser;
    private long lastTeamId = 1000;
    private final Map<String, Box> boxes = new HashMap<String, Box>();
    private final LinkedHashMap<String, TeamRecord> teams = new LinkedHashMap<String, TeamRecord>();

    private final List<Observer<StatusCode>> onlineObservers = new CopyOnWriteArrayList<Observer<StatusCode>>();
    private final List<Observer<LoginSyncStatus>> syncObservers = new CopyOnWriteArrayList<Observer<LoginSyncStatus>>();
    private final List<Observer<List<IMMessage>>> receiveObservers = new CopyOnWriteArrayList<Observer<List<IMMessage>>>();
    private final List<Observer<IMMessage>> statusObservers = new CopyOnWriteArrayList<Observer<IMMessage>>();
    private final List<Observer<List<RecentContact>>> recentObservers = new CopyOnWriteArrayList<Observer<List<RecentContact>>>();
    private final List<Observer<CustomNotification>> customObservers = new CopyOnWriteArrayList<Observer<CustomNotification>>();
    private final List<Observer<List<Team>>> teamUpdateObservers = new CopyOnWriteArrayList<Observer<List<Team>>>();
    private final List<Observer<Team>> teamRemoveObservers = new CopyOnWriteArrayList<Observer<Team>>();
    private final List<Observer<List<TeamMember>>> memberUpdateObservers = new CopyOnWriteArrayList<Observer<List<TeamMember>>>();
    private final List<Observer<List<TeamMember>>> memberRemoveObservers = new CopyOnWriteArrayList<Observer<List<TeamMember>>>();

    private LocalIMServer() {
    }

    /** Stand-in's own call: the server starts again empty, with no account's messages and no teams. */
    public synchronized void clear() {
        boxes.clear();
        teams.clear();
    }

    public synchronized String getCurrentAccount() {
        return currentAccount;
    }

    public synchronized StatusCode getStatus() {
        return status;
    }

    // ---------------------------------------------------------------- observers

    private static <T> void register(List<Observer<T>> list, Observer<T> observer, boolean register) {
        if (observer == null) {
            return;
        }
        if (register) {
            if (!list.contains(observer)) {
                list.add(observer);
            }
        } else {
            list.remove(observer);
        }
    }

    private static <T> void fire(final List<Observer<T>> list, final T event) {
        if (list.isEmpty()) {
            return;
        }
        MainThread.run(new Runnable() {
            @Override
            public void run() {
                for (Observer<T> observer : list) {
                    observer.onEvent(event);
                }
            }
        });
    }

    public void observeOnlineStatus(Observer<StatusCode> observer, boolean register) {
        register(onlineObservers, observer, register);
    }

    public void observeLoginSyncDataStatus(Observer<LoginSyncStatus> observer, boolean register) {
        register(syncObservers, observer, register);
    }

    public void observeReceiveMessage(Observer<List<IMMessage>> observer, boolean register) {
        register(receiveObservers, observer, register);
    }

    public void observeMsgStatus(Observer<IMMessage> observer, boolean register) {
        register(statusObservers, observer, register);
    }

    public void observeRecentContact(Observer<List<RecentContact>> observer, boolean register) {
        register(recentObservers, observer, register);
    }

    public void observeCustomNotification(Observer<CustomNotification> observer, boolean register) {
        register(customObservers, observer, register);
    }

    public void observeTeamUpdate(Observer<List<Team>> observer, boolean register) {
        register(teamUpdateObservers, observer, register);
    }

    public void observeTeamRemove(Observer<Team> observer, boolean register) {
        register(teamRemoveObservers, observer, register);
    }

    public void observeMemberUpdate(Observer<List<TeamMember>> observer, boolean register) {
        register(memberUpdateObservers, observer, register);
    }

    public void observeMemberRemove(Observer<List<TeamMember>> observer, boolean register) {
        register(memberRemoveObservers, observer, register);
    }

    // ---------------------------------------------------------------- auth

    public InvocationFuture<LoginInfo> login(LoginInfo info) {
        // Any non-empty account and token log in here; the NetEase SDK checks the token with its
        // server and fails a wrong one.
        if (info == null || isEmpty(info.getAccount()) || isEmpty(info.getToken())) {
            setStatus(StatusCode.PWD_ERROR);
            return InvocationFuture.failed(ResponseCode.RES_WRONG_TOKEN);
        }
        synchronized (this) {
            currentAccount = info.getAccount();
            chattingAccount = MSG_CHATTING_ACCOUNT_NONE;
            chattingType = SessionTypeEnum.None;
            box(currentAccount);
        }
        setStatus(StatusCode.LOGINING);
        setStatus(StatusCode.LOGINED);
        fire(syncObservers, LoginSyncStatus.BEGIN_SYNC);
        fire(syncObservers, LoginSyncStatus.SYNC_COMPLETED);
        return InvocationFuture.success(info);
    }

    public void logout() {
        synchronized (this) {
            currentAccount = null;
        }
        setStatus(StatusCode.UNLOGIN);
    }

    private void setStatus(StatusCode code) {
        synchronized (this) {
            status = code;
        }
        fire(onlineObservers, code);
    }

    // ---------------------------------------------------------------- messages

    private static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    private static String key(String sessionId, SessionTypeEnum type) {
        return type + "/" + sessionId;
    }

    private Box box(String account) {
        Box box = boxes.get(account);
        if (box == null) {
            box = new Box();
            boxes.put(account, box);
        }
        return box;
    }

    private static void putReplacing(List<IMMessage> list, IMMessage msg) {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getUuid().equals(msg.getUuid())) {
                list.set(i, msg);
                return;
            }
        }
        list.add(msg);
    }

    private static boolean removeByUuid(List<IMMessage> list, String uuid) {
        for (Iterator<IMMessage> it = list.iterator(); it.hasNext(); ) {
            if (it.next().getUuid().equals(uuid)) {
                it.remove();
                return true;
            }
        }
        return false;
    }

    private static Recent toRecent(Box box, IMMessage msg) {
        String k = key(msg.getSessionId(), msg.getSessionType());
        Recent recent = box.recents.remove(k);
        if (recent == null) {
            recent = new Recent();
            recent.contactId = msg.getSessionId();
            recent.sessionType = msg.getSessionType();
        }
        recent.fromAccount = msg.getFromAccount();
        recent.recentMessageId = msg.getUuid();
        recent.msgType = msg.getMsgType();
        recent.msgStatus = msg.getStatus();
        recent.content = msg.getContent();
        recent.time = msg.getTime();
        recent.attachment = msg.getAttachment();
        box.recents.put(k, recent);
        return recent;
    }

    private boolean isChatting(String account, IMMessage msg) {
        if (!account.equals(currentAccount)) {
            return false;
        }
        return msg.getSessionId().equals(chattingAccount) && msg.getSessionType() == chattingType;
    }

    /** The receivers of a message sent by from to its session (the sender excluded). */
    private List<String> receivers(String from, IMMessage msg) {
        List<String> result = new ArrayList<String>();
        if (msg.getSessionType() == SessionTypeEnum.Team) {
            TeamRecord team = teams.get(msg.getSessionId());
            if (team != null) {
                for (String account : team.members.keySet()) {
                    if (!account.equals(from)) {
                        result.add(account);
                    }
                }
            }
        } else if (!msg.getSessionId().equals(from)) {
            result.add(msg.getSessionId());
        }
        return result;
    }

    /** The copy a receiver gets: the session seen from its side, a custom attachment through the parser. */
    private IMMessage copyFor(String receiver, IMMessage msg) {
        String sessionId = msg.getSessionType() == SessionTypeEnum.Team ? msg.getSessionId() : msg.getFromAccount();
        IMMessageImpl copy = new IMMessageImpl(sessionId, msg.getSessionType(), msg.getMsgType(), msg.getFromAccount());
        copy.setUuid(msg.getUuid());
        copy.setDirect(receiver.equals(msg.getFromAccount()) ? MsgDirectionEnum.Out : MsgDirectionEnum.In);
        copy.setContent(msg.getContent());
        copy.setTime(msg.getTime());
        copy.setStatus(MsgStatusEnum.success);
        copy.setPushContent(msg.getPushContent());
        copy.setConfig(msg.getConfig());
        if (msg.getRemoteExtension() != null) {
            copy.setRemoteExtension(new HashMap<String, Object>(msg.getRemoteExtension()));
        }
        MsgAttachment attachment = msg.getAttachment();
        if (attachment instanceof NotificationAttachment) {
            copy.setAttachment(attachment);
        } else if (attachment != null) {
            copy.setAttachment(attachmentParser == null ? null : attachmentParser.parse(attachment.toJson(true)));
        }
        return copy;
    }

    /** Puts a message into a receiver's store; the logged-in receiver's observers hear of it. */
    private void arrive(String receiver, IMMessage copy, List<Runnable> events) {
        Box box = box(receiver);
        box.local.add(copy);
        box.roaming.add(copy);
        final Recent recent = toRecent(box, copy);
        CustomMessageConfig config = copy.getConfig();
        boolean counts = copy.getMsgType() != MsgTypeEnum.notification && (config == null || config.enableUnreadCount);
        if (counts && !isChatting(receiver, copy)) {
            recent.unreadCount++;
        }
        if (receiver.equals(currentAccount)) {
            final List<IMMessage> list = new ArrayList<IMMessage>();
            list.add(copy);
            events.add(new Runnable() {
                public void run() {
                    fire(receiveObservers, list);
                    fire(recentObservers, Collections.<RecentContact>singletonList(recent));
                }
            });
        }
    }

    private static void runAll(List<Runnable> events) {
        for (Runnable r : events) {
            r.run();
        }
    }

    public InvocationFuture<Void> sendMessage(final IMMessage msg, boolean resend) {
        List<Runnable> events = new ArrayList<Runnable>();
        InvocationFuture<Void> answer;
        synchronized (this) {
            String from = currentAccount;
            int code = ResponseCode.RES_SUCCESS;
            if (from == null) {
                code = ResponseCode.RES_NOT_LOGGED_IN;
            } else if (msg.getSessionType() == SessionTypeEnum.Team) {
                TeamRecord team = teams.get(msg.getSessionId());
                if (team == null) {
                    code = ResponseCode.RES_NOT_FOUND;
                } else if (!team.members.containsKey(from)) {
                    code = ResponseCode.RES_NO_PERMISSION;
                }
            }
            if (code != ResponseCode.RES_SUCCESS) {
                msg.setStatus(MsgStatusEnum.fail);
                answer = InvocationFuture.failed(code);
            } else {
                if (msg instanceof IMMessageImpl && msg.getFromAccount() == null) {
                    ((IMMessageImpl) msg).setFromAccount(from);
                }
                // The message goes straight to success, with no sending state while a server
                // answers as in the SDK.
                msg.setStatus(MsgStatusEnum.success);
                Box box = box(from);
                putReplacing(box.local, msg);
                CustomMessageConfig config = msg.getConfig();
                if (config == null || config.enableHistory) {
                    putReplacing(box.roaming, msg);
                }
                final Recent recent = toRecent(box, msg);
                events.add(new Runnable() {
                    public void run() {
                        fire(recentObservers, Collections.<RecentContact>singletonList(recent));
                    }
                });
                for (String receiver : receivers(from, msg)) {
                    arrive(receiver, copyFor(receiver, msg), events);
                }
                answer = InvocationFuture.success(null);
            }
        }
        fire(statusObservers, msg);
        runAll(events);
        return answer;
    }

    /**
     * The stand-in's own delivery of a text message from another account (see NIMClient): kept in
     * the sender's and the receivers' stores like a sent one.
     */
    public IMMessage receiveText(String fromAccount, String sessionId, SessionTypeEnum sessionType, String text) {
        List<Runnable> events = new ArrayList<Runnable>();
        IMMessageImpl msg = new IMMessageImpl(sessionId, sessionType, MsgTypeEnum.text, fromAccount);
        msg.setContent(text);
        msg.setStatus(MsgStatusEnum.success);
        IMMessage received = null;
        synchronized (this) {
            if (sessionType == SessionTypeEnum.Team && !teams.containsKey(sessionId)) {
                throw new IllegalArgumentException("no such team: " + sessionId);
            }
            Box box = box(fromAccount);
            box.local.add(msg);
            box.roaming.add(msg);
            toRecent(box, msg);
            for (String receiver : receivers(fromAccount, msg)) {
                IMMessage copy = copyFor(receiver, msg);
                if (receiver.equals(currentAccount)) {
                    received = copy;
                }
                arrive(receiver, copy, events);
            }
        }
        runAll(events);
        return received != null ? received : msg;
    }

    /** The stand-in's own push of a custom notification (see NIMClient): only the account logged in hears of it. */
    public void receiveCustomNotification(String fromAccount, String toAccount, String content) {
        synchronized (this) {
            if (currentAccount == null || !currentAccount.equals(toAccount)) {
                return;
            }
        }
        fire(customObservers, new CustomNotification(fromAccount, toAccount, content));
    }

    public InvocationFuture<Void> saveMessageToLocal(IMMessage msg, boolean notify) {
        final Recent recent;
        synchronized (this) {
            if (currentAccount == null) {
                return InvocationFuture.failed(ResponseCode.RES_NOT_LOGGED_IN);
            }
            Box box = box(currentAccount);
            putReplacing(box.local, msg);
            recent = toRecent(box, msg);
        }
        if (notify) {
            fire(recentObservers, Collections.<RecentContact>singletonList(recent));
        }
        return InvocationFuture.success(null);
    }

    public void updateIMMessageStatus(IMMessage msg) {
        synchronized (this) {
            if (currentAccount == null) {
                return;
            }
            Box box = box(currentAccount);
            for (int i = 0; i < box.local.size(); i++) {
                if (box.local.get(i).getUuid().equals(msg.getUuid())) {
                    box.local.set(i, msg);
                    break;
                }
            }
            Recent recent = box.recents.get(key(msg.getSessionId(), msg.getSessionType()));
            if (recent != null && msg.getUuid().equals(recent.recentMessageId)) {
                recent.msgStatus = msg.getStatus();
                recent.attachment = msg.getAttachment();
            }
        }
        fire(statusObservers, msg);
    }

    public synchronized void deleteChattingHistory(IMMessage msg) {
        if (currentAccount != null) {
            removeByUuid(box(currentAccount).local, msg.getUuid());
        }
    }

    public synchronized void clearChattingHistory(String account, SessionTypeEnum sessionType) {
        if (currentAccount == null) {
            return;
        }
        for (Iterator<IMMessage> it = box(currentAccount).local.iterator(); it.hasNext(); ) {
            IMMessage m = it.next();
            if (m.getSessionId().equals(account) && m.getSessionType() == sessionType) {
                it.remove();
            }
        }
    }

    public synchronized void clearMsgDatabase(boolean clearRecent) {
        if (currentAccount == null) {
            return;
        }
        Box box = box(currentAccount);
        box.local.clear();
        if (clearRecent) {
            box.recents.clear();
        }
    }

    public void setChattingAccount(String account, SessionTypeEnum sessionType) {
        synchronized (this) {
            chattingAccount = account == null ? MSG_CHATTING_ACCOUNT_NONE : account;
            chattingType = sessionType;
        }
        if (!MSG_CHATTING_ACCOUNT_NONE.equals(chattingAccount) && !MSG_CHATTING_ACCOUNT_ALL.equals(chattingAccount)) {
            clearUnreadCount(account, sessionType);
        }
    }

    public void clearUnreadCount(String account, SessionTypeEnum sessionType) {
        final Recent recent;
        synchronized (this) {
            if (currentAccount == null) {
                return;
            }
            recent = box(currentAccount).recents.get(key(account, sessionType));
            if (recent == null || recent.unreadCount == 0) {
                return;
            }
            recent.unreadCount = 0;
        }
        fire(recentObservers, Collections.<RecentContact>singletonList(recent));
    }

    public synchronized int getTotalUnreadCount() {
        if (currentAccount == null) {
            return 0;
        }
        int total = 0;
        for (Recent recent : box(currentAccount).recents.values()) {
            total += recent.unreadCount;
        }
        return total;
    }

    public InvocationFuture<List<RecentContact>> queryRecentContacts() {
        synchronized (this) {
            if (currentAccount == null) {
                return InvocationFuture.failed(ResponseCode.RES_NOT_LOGGED_IN);
            }
            List<RecentContact> list = new ArrayList<RecentContact>(box(currentAccount).recents.values());
            Collections.reverse(list);
            return InvocationFuture.success(list);
        }
    }

    public synchronized void deleteRecentContact(RecentContact recent) {
        if (currentAccount != null && recent != null) {
            box(currentAccount).recents.remove(key(recent.getContactId(), recent.getSessionType()));
        }
    }

    public synchronized void updateRecent(RecentContact recent) {
        if (currentAccount == null || recent == null) {
            return;
        }
        Box box = box(currentAccount);
        Recent kept = box.recents.get(key(recent.getContactId(), recent.getSessionType()));
        if (kept == null) {
            return;
        }
        kept.msgStatus = recent.getMsgStatus();
        kept.extension = recent.getExtension();
        for (IMMessage m : box.local) {
            if (m.getUuid().equals(kept.recentMessageId)) {
                m.setStatus(recent.getMsgStatus());
            }
        }
    }

    private static final Comparator<IMMessage> BY_TIME = new Comparator<IMMessage>() {
        @Override
        public int compare(IMMessage a, IMMessage b) {
            return a.getTime() < b.getTime() ? -1 : (a.getTime() == b.getTime() ? 0 : 1);
        }
    };

    /** The session's messages in time order (stable, so messages of the same millisecond keep their order). */
    private static List<IMMessage> session(List<IMMessage> store, IMMessage anchor, MsgTypeEnum type) {
        List<IMMessage> list = new ArrayList<IMMessage>();
        for (IMMessage m : store) {
            if (m.getSessionId().equals(anchor.getSessionId()) && m.getSessionType() == anchor.getSessionType()
                    && (type == null || m.getMsgType() == type)) {
                list.add(m);
            }
        }
        Collections.sort(list, BY_TIME);
        return list;
    }

    /**
     * Up to limit messages next to the anchor in the given direction. The anchor itself is left out;
     * an anchor with time 0 that is not kept stands for "now".
     */
    private static List<IMMessage> page(List<IMMessage> list, IMMessage anchor, QueryDirectionEnum direction, int limit) {
        int index = -1;
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getUuid().equals(anchor.getUuid())) {
                index = i;
                break;
            }
        }
        int from, to;
        if (direction == QueryDirectionEnum.QUERY_OLD) {
            if (index < 0) {
                index = 0;
                while (index < list.size() && (anchor.getTime() == 0 || list.get(index).getTime() < anchor.getTime())) {
                    index++;
                }
            }
            to = index;
            from = Math.max(0, to - limit);
        } else {
            if (index < 0) {
                index = list.size();
                while (index > 0 && list.get(index - 1).getTime() > anchor.getTime()) {
                    index--;
                }
                index--;
            }
            from = index + 1;
            to = Math.min(list.size(), from + limit);
        }
        return from >= to ? new ArrayList<IMMessage>() : new ArrayList<IMMessage>(list.subList(from, to));
    }

    public InvocationFuture<List<IMMessage>> queryMessageListEx(IMMessage anchor, QueryDirectionEnum direction,
            int limit, boolean asc) {
        synchronized (this) {
            if (currentAccount == null) {
                return InvocationFuture.failed(ResponseCode.RES_NOT_LOGGED_IN);
            }
            List<IMMessage> result = page(session(box(currentAccount).local, anchor, null), anchor, direction, limit);
            if (!asc) {
                Collections.reverse(result);
            }
            return InvocationFuture.success(result);
        }
    }

    public InvocationFuture<List<IMMessage>> pullMessageHistory(IMMessage anchor, int limit, boolean persist) {
        synchronized (this) {
            if (currentAccount == null) {
                return InvocationFuture.failed(ResponseCode.RES_NOT_LOGGED_IN);
            }
            Box box = box(currentAccount);
            List<IMMessage> result = page(session(box.roaming, anchor, null), anchor, QueryDirectionEnum.QUERY_OLD, limit);
            Collections.reverse(result);
            if (persist) {
                for (IMMessage m : result) {
                    putReplacing(box.local, m);
                }
            }
            return InvocationFuture.success(result);
        }
    }

    public InvocationFuture<List<IMMessage>> queryMessageListByType(MsgTypeEnum type, IMMessage anchor, int limit) {
        synchronized (this) {
            if (currentAccount == null) {
                return InvocationFuture.failed(ResponseCode.RES_NOT_LOGGED_IN);
            }
            List<IMMessage> list = session(box(currentAccount).local, anchor, type);
            List<IMMessage> result = new ArrayList<IMMessage>();
            for (int i = list.size() - 1; i >= 0 && result.size() < limit; i--) {
                IMMessage m = list.get(i);
                if (m.getTime() <= anchor.getTime() && !m.getUuid().equals(anchor.getUuid())) {
                    result.add(m);
                }
            }
            return InvocationFuture.success(result);
        }
    }

    public synchronized void registerCustomAttachmentParser(MsgAttachmentParser parser) {
        attachmentParser = parser;
    }

    // ---------------------------------------------------------------- teams

    private List<TeamMember> members(TeamRecord t, Collection<String> accounts, boolean inTeam) {
        List<TeamMember> list = new ArrayList<TeamMember>();
        for (String account : accounts) {
            Long joined = t.members.get(account);
            // Only Owner or Normal is ever given, so no member is a Manager here, a type the SDK
            // does have.
            list.add(new Member(t.id, account, account.equals(t.creator) ? TeamMemberType.Owner : TeamMemberType.Normal,
                    inTeam, joined == null ? 0 : joined));
        }
        return list;
    }

    /**
     * Writes a team notification into the conversation of each given account, and tells the
     * logged-in account's observers what changed.
     */
    private void teamChanged(TeamRecord t, String operator, NotificationAttachment attachment, Collection<String> receivers,
            List<String> added, List<String> removed, boolean teamGone, List<Runnable> events) {
        IMMessageImpl msg = new IMMessageImpl(t.id, SessionTypeEnum.Team, MsgTypeEnum.notification, operator);
        msg.setStatus(MsgStatusEnum.success);
        msg.setAttachment(attachment);
        for (String receiver : receivers) {
            arrive(receiver, copyFor(receiver, msg), events);
        }
        final String me = currentAccount;
        if (me == null || !(t.members.containsKey(me) || removed.contains(me) || teamGone)) {
            return;
        }
        final Team snapshot = new TeamSnapshot(t, me);
        final boolean iLeft = teamGone || removed.contains(me);
        final List<TeamMember> addedMembers = members(t, added, true);
        final List<TeamMember> removedMembers = members(t, removed, false);
        events.add(new Runnable() {
            public void run() {
                if (iLeft) {
                    fire(teamRemoveObservers, snapshot);
                } else {
                    fire(teamUpdateObservers, Collections.singletonList(snapshot));
                }
                if (!addedMembers.isEmpty()) {
                    fire(memberUpdateObservers, addedMembers);
                }
                if (!removedMembers.isEmpty()) {
                    fire(memberRemoveObservers, removedMembers);
                }
            }
        });
    }

    private static boolean setField(TeamRecord t, TeamFieldEnum field, Serializable value) {
        switch (field) {
            case Name:
                t.name = value == null ? null : value.toString();
                return true;
            case Extension:
                t.extension = value == null ? null : value.toString();
                return true;
            case VerifyType:
                if (value instanceof VerifyTypeEnum) {
                    t.verifyType = (VerifyTypeEnum) value;
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    public InvocationFuture<CreateTeamResult> createTeam(Map<TeamFieldEnum, Serializable> fields, TeamTypeEnum type,
            String postscript, List<String> members) {
        List<Runnable> events = new ArrayList<Runnable>();
        CreateTeamResult result;
        synchronized (this) {
            if (currentAccount == null) {
                return InvocationFuture.failed(ResponseCode.RES_NOT_LOGGED_IN);
            }
            TeamRecord t = new TeamRecord();
            // Ids come from a counter that gives 1001 first, not from the server as in the SDK.
            t.id = String.valueOf(++lastTeamId);
            t.type = type;
            t.creator = currentAccount;
            t.createTime = System.currentTimeMillis();
            if (fields != null) {
                for (Map.Entry<TeamFieldEnum, Serializable> e : fields.entrySet()) {
                    if (!setField(t, e.getKey(), e.getValue())) {
                        return InvocationFuture.failed(ResponseCode.RES_BAD_PARAMETER);
                    }
                }
            }
            t.members.put(currentAccount, t.createTime);
            List<String> added = new ArrayList<String>();
            if (members != null) {
                for (String account : members) {
                    if (!isEmpty(account) && !t.members.containsKey(account)) {
                        t.members.put(account, t.createTime);
                        added.add(account);
                    }
                }
            }
            teams.put(t.id, t);
            teamChanged(t, currentAccount, new MemberChangeAttachment(NotificationType.InviteMember, added),
                    t.members.keySet(), added, new ArrayList<String>(), false, events);
            // The list of accounts whose invitation failed is always empty here.
            result = new CreateTeamResult(new TeamSnapshot(t, currentAccount), new ArrayList<String>());
        }
        runAll(events);
        return InvocationFuture.success(result);
    }

    /** The team if the logged-in account may act on it, else null (code[0] tells why). */
    private TeamRecord myTeam(String teamId, int[] code) {
        if (currentAccount == null) {
            code[0] = ResponseCode.RES_NOT_LOGGED_IN;
            return null;
        }
        TeamRecord t = teams.get(teamId);
        if (t == null) {
            code[0] = ResponseCode.RES_NOT_FOUND;
            return null;
        }
        if (!t.members.containsKey(currentAccount)) {
            code[0] = ResponseCode.RES_NO_PERMISSION;
            return null;
        }
        return t;
    }

    public InvocationFuture<List<String>> addMembers(String teamId, List<String> accounts) {
        List<Runnable> events = new ArrayList<Runnable>();
        List<String> failed = new ArrayList<String>();
        synchronized (this) {
            int[] code = new int[1];
            TeamRecord t = myTeam(teamId, code);
            if (t == null) {
                return InvocationFuture.failed(code[0]);
            }
            List<String> added = new ArrayList<String>();
            long now = System.currentTimeMillis();
            for (String account : accounts) {
                if (isEmpty(account)) {
                    failed.add(account);
                } else if (!t.members.containsKey(account)) {
                    t.members.put(account, now);
                    added.add(account);
                }
            }
            if (!added.isEmpty()) {
                teamChanged(t, currentAccount, new MemberChangeAttachment(NotificationType.InviteMember, added),
                        t.members.keySet(), added, new ArrayList<String>(), false, events);
            }
        }
        runAll(events);
        return InvocationFuture.success(failed);
    }

    public InvocationFuture<Void> removeMember(String teamId, String account) {
        List<Runnable> events = new ArrayList<Runnable>();
        synchronized (this) {
            int[] code = new int[1];
            TeamRecord t = myTeam(teamId, code);
            if (t == null) {
                return InvocationFuture.failed(code[0]);
            }
            if (!currentAccount.equals(t.creator) || account.equals(t.creator)) {
                return InvocationFuture.failed(ResponseCode.RES_NO_PERMISSION);
            }
            if (!t.members.containsKey(account)) {
                return InvocationFuture.failed(ResponseCode.RES_NOT_FOUND);
            }
            List<String> receivers = new ArrayList<String>(t.members.keySet());
            List<String> removed = Collections.singletonList(account);
            t.members.remove(account);
            teamChanged(t, currentAccount, new MemberChangeAttachment(NotificationType.KickMember, removed),
                    receivers, new ArrayList<String>(), removed, false, events);
        }
        runAll(events);
        return InvocationFuture.success(null);
    }

    public InvocationFuture<Void> quitTeam(String teamId) {
        List<Runnable> events = new ArrayList<Runnable>();
        synchronized (this) {
            int[] code = new int[1];
            TeamRecord t = myTeam(teamId, code);
            if (t == null) {
                return InvocationFuture.failed(code[0]);
            }
            List<String> receivers = new ArrayList<String>(t.members.keySet());
            List<String> removed = Collections.singletonList(currentAccount);
            t.members.remove(currentAccount);
            teamChanged(t, currentAccount, new MemberChangeAttachment(NotificationType.LeaveTeam, removed),
                    receivers, new ArrayList<String>(), removed, false, events);
        }
        runAll(events);
        return InvocationFuture.success(null);
    }

    public InvocationFuture<Void> dismissTeam(String teamId) {
        List<Runnable> events = new ArrayList<Runnable>();
        synchronized (this) {
            int[] code = new int[1];
            TeamRecord t = myTeam(teamId, code);
            if (t == null) {
                return InvocationFuture.failed(code[0]);
            }
            if (!currentAccount.equals(t.creator)) {
                return InvocationFuture.failed(ResponseCode.RES_NO_PERMISSION);
            }
            teams.remove(teamId);
            List<String> receivers = new ArrayList<String>(t.members.keySet());
            teamChanged(t, currentAccount, new NotificationAttachment(NotificationType.DismissTeam), receivers,
                    new ArrayList<String>(), new ArrayList<String>(), true, events);
            t.members.clear();
        }
        runAll(events);
        return InvocationFuture.success(null);
    }

    public InvocationFuture<Void> updateTeam(String teamId, TeamFieldEnum field, Serializable value) {
        List<Runnable> events = new ArrayList<Runnable>();
        synchronized (this) {
            int[] code = new int[1];
            TeamRecord t = myTeam(teamId, code);
            if (t == null) {
                return InvocationFuture.failed(code[0]);
            }
            if (!setField(t, field, value)) {
                return InvocationFuture.failed(ResponseCode.RES_BAD_PARAMETER);
            }
            teamChanged(t, currentAccount, new NotificationAttachment(NotificationType.UpdateTeam), t.members.keySet(),
                    new ArrayList<String>(), new ArrayList<String>(), false, events);
        }
        runAll(events);
        return InvocationFuture.success(null);
    }

    public InvocationFuture<Team> queryTeam(String teamId) {
        Team team = queryTeamBlock(teamId);
        return team == null ? InvocationFuture.<Team>failed(ResponseCode.RES_NOT_FOUND) : InvocationFuture.success(team);
    }

    public synchronized Team queryTeamBlock(String teamId) {
        TeamRecord t = teamId == null ? null : teams.get(teamId);
        return t == null ? null : new TeamSnapshot(t, currentAccount);
    }

    public InvocationFuture<List<Team>> queryTeamList() {
        return InvocationFuture.success(queryTeamListBlock());
    }

    public synchronized List<Team> queryTeamListBlock() {
        List<Team> list = new ArrayList<Team>();
        if (currentAccount != null) {
            for (TeamRecord t : teams.values()) {
                if (t.members.containsKey(currentAccount)) {
                    list.add(new TeamSnapshot(t, currentAccount));
                }
            }
        }
        return list;
    }

    public InvocationFuture<List<Team>> queryTeamListByType(TeamTypeEnum type) {
        List<Team> list = new ArrayList<Team>();
        for (Team t : queryTeamListBlock()) {
            if (t.getType() == type) {
                list.add(t);
            }
        }
        return InvocationFuture.success(list);
    }

    public InvocationFuture<List<TeamMember>> queryMemberList(String teamId) {
        synchronized (this) {
            TeamRecord t = teams.get(teamId);
            if (t == null) {
                return InvocationFuture.failed(ResponseCode.RES_NOT_FOUND);
            }
            return InvocationFuture.success(members(t, t.members.keySet(), true));
        }
    }
}
