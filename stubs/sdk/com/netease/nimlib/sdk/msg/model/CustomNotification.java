// Stand-in for the NetEase IM SDK: a custom notification (not a message: kept in no history) that the server pushes to an
// account, with the content the sender gave.
package com.netease.nimlib.sdk.msg.model;

import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;

public class CustomNotification {
    private final String fromAccount;
    private final String sessionId;
    private final String content;
    private final long time = System.currentTimeMillis();

    public CustomNotification(String fromAccount, String sessionId, String content) {
        this.fromAccount = fromAccount;
        this.sessionId = sessionId;
        this.content = content;
    }

    public String getFromAccount() {
        return fromAccount;
    }

    public String getSessionId() {
        return sessionId;
    }

    public SessionTypeEnum getSessionType() {
        // Always P2P in this stub; the NIM SDK also reports Team for notifications sent to a team.
        return SessionTypeEnum.P2P;
    }

    public String getContent() {
        return content;
    }

    public long getTime() {
        return time;
    }
}
