/*
 * Carries one file both as the server described it after an upload and as this device tracks its
 * transfer. The stored fields are plain getters and setters, and callers update status and
 * progress while a transfer runs. toJson hands the whole object to FileAttachmentParser.paserData
 * to produce the attachment text of an IM message. Because it implements MsgAttachment, the same
 * object can sit on a message and be rendered without conversion.
 */
package com.netease.notification;

import com.netease.attachment.FileAttachmentParser;
import com.netease.nimlib.sdk.msg.attachment.MsgAttachment;
import com.elvania.crm.data.constant.Common;
import com.elvania.crm.data.model.QiniuUploadResult;

/**
 * A file the server has stored (the answer of an upload), also the attachment of an IM file,
 * image or voice message: its JSON goes over the wire through FileAttachmentParser.
 */
public class FileUploaded implements MsgAttachment {

    private static final long serialVersionUID = 1L;

    /**
     * Upload and download state of the file on this device.
     */
    public enum Status {
        UPLOADING, UPLOAD_SUCCESS, UPLOAD_FAILED, DOWNLOADING, DOWNLOAD_SUCCESS, DOWNLOAD_FAILED
    }

    private String name;
    private String realName;
    private String displayName;
    private String url;
    private String key;
    private String path;
    private String fileType;
    private String itemType;
    private String fileAccessType;
    /**
     * Boxed, so an unknown size is null rather than 0.
     */
    private Long size;
    /**
     * Primitive ints default to 0, so width, height and recordTime read 0 for files that never set
     * them.
     */
    private int width;
    private int height;
    private int recordTime;
    private Common.ImageCompressibility compressibility;
    /**
     * Null until a caller sets a state; nothing here moves it from one state to another.
     */
    private Status status;
    /**
     * Raw progress value stored as given; this class sets no range or unit for it.
     */
    private long progress;

    /**
     * What the cloud storage answered for this file; kept in memory only (never in the JSON).
     */
    private transient QiniuUploadResult qiniuUploadResult;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRealName() {
        return realName;
    }

    public void setRealName(String realName) {
        this.realName = realName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public String getItemType() {
        return itemType;
    }

    public void setItemType(String itemType) {
        this.itemType = itemType;
    }

    public String getFileAccessType() {
        return fileAccessType;
    }

    public void setFileAccessType(String fileAccessType) {
        this.fileAccessType = fileAccessType;
    }

    public Long getSize() {
        return size;
    }

    public void setSize(Long size) {
        this.size = size;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getRecordTime() {
        return recordTime;
    }

    public void setRecordTime(int recordTime) {
        this.recordTime = recordTime;
    }

    public Common.ImageCompressibility getCompressibility() {
        return compressibility;
    }

    public void setCompressibility(Common.ImageCompressibility compressibility) {
        this.compressibility = compressibility;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public long getProgress() {
        return progress;
    }

    public void setProgress(long progress) {
        this.progress = progress;
    }

    public QiniuUploadResult getQiniuUploadResult() {
        return qiniuUploadResult;
    }

    public void setQiniuUploadResult(QiniuUploadResult qiniuUploadResult) {
        // Held only in this object; transient also means default Java serialization drops it, so a
        // deserialized copy returns null here.
        this.qiniuUploadResult = qiniuUploadResult;
    }

    @Override
    public String toJson(boolean send) {
        // The send flag is ignored, so sending and storing produce the same text; which fields
        // appear is decided by FileAttachmentParser.
        return FileAttachmentParser.paserData(this);
    }
}
