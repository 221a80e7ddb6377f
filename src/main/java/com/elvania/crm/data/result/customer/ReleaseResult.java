/*
 * Holds the server's answer after a dynamic is published: the new id and the file list as the
 * server keeps it. The list may be null, and it is stored as the same object the caller passed in.
 */
package com.elvania.crm.data.result.customer;

import com.elvania.crm.data.model.dynamic.ContentFile;
import java.io.Serializable;
import java.util.List;

/**
 * What the server answers for a published dynamic: its id and the files it keeps.
 */
public class ReleaseResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private List<ContentFile> fileList;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public List<ContentFile> getFileList() {
        return fileList;
    }

    public void setFileList(List<ContentFile> fileList) {
        this.fileList = fileList;
    }
}
