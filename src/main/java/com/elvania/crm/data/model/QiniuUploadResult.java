/*
 * Holds an uploaded file's key, hash, name and size together with two type strings that are set
 * separately, all kept as plain serializable fields.
 */
package com.elvania.crm.data.model;

import java.io.Serializable;

/**
 * What the file store answers for an uploaded file, plus the item and access types the app sends along.
 */
public class QiniuUploadResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private String key;
    private String hash;
    private String name;
    /**
     * Size as a long, 0 until set.
     */
    private long size;
    /**
     * itemType and fileAccessType are plain strings; the class neither validates them nor derives
     * them from the upload fields.
     */
    private String itemType;
    private String fileAccessType;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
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
}
