package com.netease.notification;

import com.netease.attachment.FileAttachmentParser;
import com.netease.nimlib.sdk.msg.attachment.MsgAttachment;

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

    @Override
    public String toJson(boolean send) {
        return FileAttachmentParser.paserData(this);
    }
}
