/*
 * Fills the IM SDK's RecentContact contract with plain fields so that a row built by the app can
 * sit in the same conversation list as the SDK's rows. Setters store values as given and getters
 * return them. The only defaults are a System session type and a success message status.
 */
package com.netease.notification;

import com.netease.nimlib.sdk.msg.attachment.MsgAttachment;
import com.netease.nimlib.sdk.msg.constant.MsgStatusEnum;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.RecentContact;

import java.util.Map;

/**
 * A row of the conversation list made by the app for a kind of work notification (its contactId
 * is the CustomNotification.Type name), shown beside the IM SDK's recent conversations.
 */
public class XRecentContact implements RecentContact {

    private String contactId;
    private String fromAccount;
    /**
     * Defaults to System, so a row is a system session without any setter call;
     * CustomNotificationRecentSession still sets it explicitly.
     */
    private SessionTypeEnum sessionType = SessionTypeEnum.System;
    /**
     * Stays null for rows built by CustomNotificationRecentSession, which sets no recent message
     * id or sender.
     */
    private String recentMessageId;
    private MsgTypeEnum msgType;
    /**
     * Defaults to success, so a row never reports a pending or failed message unless a caller
     * changes it.
     */
    private MsgStatusEnum msgStatus = MsgStatusEnum.success;
    /**
     * Primitive, so an unset count reads 0.
     */
    private int unreadCount;
    private String content;
    private long time;
    private MsgAttachment attachment;
    /**
     * Held by reference as given; setExtension is the only way in, and null is allowed.
     */
    private Map<String, Object> extension;

    @Override
    public String getContactId() {
        return contactId;
    }

    public void setContactId(String contactId) {
        this.contactId = contactId;
    }

    @Override
    public String getFromAccount() {
        return fromAccount;
    }

    public void setFromAccount(String fromAccount) {
        this.fromAccount = fromAccount;
    }

    @Override
    public SessionTypeEnum getSessionType() {
        return sessionType;
    }

    public void setSessionType(SessionTypeEnum sessionType) {
        this.sessionType = sessionType;
    }

    @Override
    public String getRecentMessageId() {
        return recentMessageId;
    }

    public void setRecentMessageId(String recentMessageId) {
        this.recentMessageId = recentMessageId;
    }

    @Override
    public MsgTypeEnum getMsgType() {
        return msgType;
    }

    public void setMsgType(MsgTypeEnum msgType) {
        this.msgType = msgType;
    }

    @Override
    public MsgStatusEnum getMsgStatus() {
        return msgStatus;
    }

    @Override
    public void setMsgStatus(MsgStatusEnum msgStatus) {
        this.msgStatus = msgStatus;
    }

    @Override
    public int getUnreadCount() {
        return unreadCount;
    }

    public void setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
    }

    @Override
    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    @Override
    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    @Override
    public MsgAttachment getAttachment() {
        return attachment;
    }

    /**
     * Not an override, unlike setExtension and setMsgStatus; it is a plain setter used when
     * building rows.
     */
    public void setAttachment(MsgAttachment attachment) {
        this.attachment = attachment;
    }

    @Override
    public Map<String, Object> getExtension() {
        return extension;
    }

    @Override
    public void setExtension(Map<String, Object> extension) {
        this.extension = extension;
    }
}
