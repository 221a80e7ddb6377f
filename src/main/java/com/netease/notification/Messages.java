/*
 * ORMLite maps this bean to the messages table, with one row per server message keyed by msgId.
 * The kind is kept as plain text, and Type lists the server's names for it. The parts of a mixed
 * message are described by the nested MixedMessage bean.
 */
package com.netease.notification;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * A chat message as the CRM server keeps it (the history of the older chat, read page by page
 * and turned into IM messages by IMChatManager.messagesTransform).
 */
@DatabaseTable(tableName = "messages")
public class Messages implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The server's message kinds (msgType).
     */
    public enum Type {
        text, image, file, voice, mixed
    }

    /**
     * One part of a mixed message: a text (value) or an image (src).
     */
    public static class MixedMessage implements Serializable {
        /**
         * Own version id, since the nested class is serialized separately from its outer message.
         */
        private static final long serialVersionUID = 1L;
        /**
         * Kind of the part as text; which of value or src is filled depends on it.
         */
        private String type;
        private String value;
        private String src;

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public String getSrc() {
            return src;
        }

        public void setSrc(String src) {
            this.src = src;
        }
    }

    /**
     * Primary key of the table, so two rows can never share a msgId.
     */
    @DatabaseField(id = true)
    private String msgId;

    /**
     * Plain string, not the Type enum, so a kind outside Type is still stored unchanged.
     */
    @DatabaseField
    private String msgType;

    @DatabaseField
    private String content;

    /**
     * Boxed, so a row may leave the time and the sender null.
     */
    @DatabaseField
    private Long createdTime;

    @DatabaseField
    private Long senderId;

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public String getMsgType() {
        return msgType;
    }

    public void setMsgType(String msgType) {
        this.msgType = msgType;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Long getCreatedTime() {
        return createdTime;
    }

    public void setCreatedTime(Long createdTime) {
        this.createdTime = createdTime;
    }

    public Long getSenderId() {
        return senderId;
    }

    public void setSenderId(Long senderId) {
        this.senderId = senderId;
    }
}
