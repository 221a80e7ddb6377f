/*
 * Event pairing an IM message with a file. The single-argument constructor leaves the file null,
 * so consumers must handle a missing file.
 */
package com.netease.event;

import com.netease.nimlib.sdk.msg.model.IMMessage;

import java.io.File;

public class FileLoadEvent {

    private IMMessage msg;

    private File file;

    public FileLoadEvent(IMMessage msg) {
        this.msg = msg;
    }

    public FileLoadEvent(IMMessage msg, File file) {
        this.msg = msg;
        this.file = file;
    }

    public IMMessage getMsg() {
        return msg;
    }

    public File getFile() {
        return file;
    }

    public void setMsg(IMMessage msg) {
        this.msg = msg;
    }

    public void setFile(File file) {
        this.file = file;
    }
}
