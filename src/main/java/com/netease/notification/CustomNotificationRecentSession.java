/*
 * Holds the server's summary of one notification kind and turns it into a conversation list row.
 * The fields are filled by setters, then toXRecentContact copies them into a new XRecentContact
 * and builds its display text through CustomNotification.getTitle.
 */
package com.netease.notification;

import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.elvania.crm.storage.MainApplication;
import java.io.Serializable;

/**
 * The latest notification of one kind (messageType) with its unread count, as the server lists them for the conversation list.
 */
public class CustomNotificationRecentSession implements Serializable {

    private static final long serialVersionUID = 1L;

    private String messageType;
    private String content;
    private long lastUpdatedTime;
    private int unreadCount;

    public String getMessageType() {
        return messageType;
    }

    public void setMessageType(String messageType) {
        this.messageType = messageType;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public long getLastUpdatedTime() {
        return lastUpdatedTime;
    }

    public void setLastUpdatedTime(long lastUpdatedTime) {
        this.lastUpdatedTime = lastUpdatedTime;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    /**
     * The conversation list row of this kind of notification.
     */
    public XRecentContact toXRecentContact() {
        XRecentContact recent = new XRecentContact();
        // The kind itself is the row's contact id, so each notification kind gives exactly one row
        // id.
        recent.setContactId(messageType);
        // Marked as a system session with a tip message type, not as a person or team chat.
        recent.setSessionType(SessionTypeEnum.System);
        recent.setMsgType(MsgTypeEnum.tip);
        // The shown text is derived from the kind and the content by CustomNotification.getTitle
        // with the application instance; the raw content is not shown as is.
        recent.setContent(CustomNotification.getTitle(MainApplication.getInstance(), messageType, content));
        recent.setTime(lastUpdatedTime);
        recent.setUnreadCount(unreadCount);
        // A fresh row on each call; fromAccount and recentMessageId are never set here and stay
        // null.
        return recent;
    }

}
