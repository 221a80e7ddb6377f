/*
 * Fills the IM SDK's IMMessage contract with plain fields so that a message rebuilt from the
 * server's history can be shown like an SDK one. Callers set every value through the setters and
 * the getters return them unchanged. Only getDirect is computed, by comparing fromAccount with the
 * account currently signed in to the SDK.
 */
package com.netease.notification;

import com.netease.nimlib.sdk.msg.attachment.MsgAttachment;
import com.netease.nimlib.sdk.msg.constant.AttachStatusEnum;
import com.netease.nimlib.sdk.msg.constant.MsgDirectionEnum;
import com.netease.nimlib.sdk.msg.constant.MsgStatusEnum;
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum;
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum;
import com.netease.nimlib.sdk.msg.model.CustomMessageConfig;
import com.netease.nimlib.sdk.msg.model.IMMessage;

import java.util.Map;

/**
 * An IM message built by the app from a message of the CRM server's history (see
 * IMChatManager.messagesTransform), shown in the chat list like one of the IM SDK.
 */
public class XIMMessage implements IMMessage {

    private static final long serialVersionUID = 1L;

    /**
     * Every field but attachStatus starts null or 0 and stays so until a caller sets it; nothing
     * is checked on set.
     */
    private String uuid;
    private String sessionId;
    private SessionTypeEnum sessionType;
    private String fromAccount;
    private MsgTypeEnum msgType;
    /**
     * Null until setStatus is called, since there is no default here like the one attachStatus
     * has.
     */
    private MsgStatusEnum status;
    /**
     * Starts at def, so a message never given an attachment status still reports one instead of
     * null.
     */
    private AttachStatusEnum attachStatus = AttachStatusEnum.def;
    private String content;
    private long time;
    private MsgAttachment msgAttachment;
    private Map<String, Object> remoteExtension;
    private Map<String, Object> localExtension;
    private String pushContent;
    private CustomMessageConfig config;

    @Override
    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    @Override
    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    @Override
    public SessionTypeEnum getSessionType() {
        return sessionType;
    }

    public void setSessionType(SessionTypeEnum sessionType) {
        this.sessionType = sessionType;
    }

    @Override
    public String getFromAccount() {
        return fromAccount;
    }

    public void setFromAccount(String fromAccount) {
        this.fromAccount = fromAccount;
    }

    @Override
    public MsgDirectionEnum getDirect() {
        // Worked out on every call, not stored: a message from the signed-in account is Out, any
        // other is In, and a null fromAccount is In. If the signed-in account changes, the same
        // message can flip direction.
        return fromAccount != null && fromAccount.equals(com.netease.nimlib.sdk.NIMClient.getCurrentAccount())
                ? MsgDirectionEnum.Out : MsgDirectionEnum.In;
    }

    @Override
    public MsgTypeEnum getMsgType() {
        return msgType;
    }

    public void setMsgType(MsgTypeEnum msgType) {
        this.msgType = msgType;
    }

    @Override
    public MsgStatusEnum getStatus() {
        return status;
    }

    @Override
    public void setStatus(MsgStatusEnum status) {
        this.status = status;
    }

    @Override
    public AttachStatusEnum getAttachStatus() {
        return attachStatus;
    }

    @Override
    public void setAttachStatus(AttachStatusEnum attachStatus) {
        this.attachStatus = attachStatus;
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
        return msgAttachment;
    }

    @Override
    public void setAttachment(MsgAttachment attachment) {
        // setAttachment and setMsgAttachment write the same field, so the later call wins.
        this.msgAttachment = attachment;
    }

    public void setMsgAttachment(MsgAttachment msgAttachment) {
        this.msgAttachment = msgAttachment;
    }

    @Override
    public Map<String, Object> getRemoteExtension() {
        return remoteExtension;
    }

    @Override
    public void setRemoteExtension(Map<String, Object> remoteExtension) {
        // The map itself is kept, not a copy, so later changes by the caller show through the
        // getter.
        this.remoteExtension = remoteExtension;
    }

    @Override
    public Map<String, Object> getLocalExtension() {
        return localExtension;
    }

    @Override
    public void setLocalExtension(Map<String, Object> localExtension) {
        // Same for the local map: it is held by reference and may be null.
        this.localExtension = localExtension;
    }

    @Override
    public String getPushContent() {
        return pushContent;
    }

    @Override
    public void setPushContent(String pushContent) {
        this.pushContent = pushContent;
    }

    @Override
    public CustomMessageConfig getConfig() {
        return config;
    }

    @Override
    public void setConfig(CustomMessageConfig config) {
        this.config = config;
    }
}
