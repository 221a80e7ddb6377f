// Stand-in for the NetEase IM SDK: the entry point. getService hands out the in-process services of LocalIMServer; there is
// no IM server here. receiveMessage is the stand-in's own call (for tests and tries) that makes a
// message from another account arrive, as the server would push it; receiveCustomNotification does
// the same for a custom notification.
package com.netease.nimlib.sdk;

import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.IMMessage;

public class NIMClient {

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> clazz) {
        LocalIMServer server = LocalIMServer.get();
        if (clazz.isInstance(server)) {
            return (T) server;
        }
        throw new IllegalArgumentException("no such IM service: " + clazz.getName());
    }

    public static StatusCode getStatus() {
        return LocalIMServer.get().getStatus();
    }

    /** The account logged in now, or null. */
    public static String getCurrentAccount() {
        return LocalIMServer.get().getCurrentAccount();
    }

    /**
     * Stand-in's own call: a text message from fromAccount arrives in the conversation sessionId
     * (for P2P the receiving account, for Team the team id), is kept in the receivers' history
     * and recent list, and the receive and recent-contact observers hear of it.
     */
    public static IMMessage receiveMessage(String fromAccount, String sessionId, SessionTypeEnum sessionType, String text) {
        return LocalIMServer.get().receiveText(fromAccount, sessionId, sessionType, text);
    }

    /**
     * Stand-in's own call: the server pushes a custom notification with the content to the account;
     * when it is the one logged in, the custom notification observers hear of it.
     */
    public static void receiveCustomNotification(String fromAccount, String toAccount, String content) {
        LocalIMServer.get().receiveCustomNotification(fromAccount, toAccount, content);
    }
}
