/*
 * A file record that ORMLite persists in the "content_file" table through ContentFileDaoImpl. It
 * carries link fields dynamicId, opinionId and orderId alongside name, length, type and three
 * URLs. Each URL getter passes the stored value through UrlUtils.encodeUrl and returns the raw
 * value when that result is empty, so callers read the converted form while the column keeps what
 * the setter stored. Implementing Serializable with a fixed serialVersionUID lets instances be
 * serialized.
 */
package com.elvania.crm.data.model.dynamic;

import android.text.TextUtils;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.elvania.crm.data.model.DbEntity;
import com.elvania.crm.storage.dao.dynamic.ContentFileDaoImpl;
import com.elvania.crm.util.UrlUtils;

import java.io.Serializable;

/**
 * 上传图片对象
 */
@DatabaseTable(daoClass = ContentFileDaoImpl.class, tableName = "content_file")
public class ContentFile extends DbEntity implements Serializable {

    private static final long serialVersionUID = 1642420033738931440L;

    /**
     * fileType defaults to 0, so a row whose type was never set reads as FILE_TYPE_IMAGE.
     */
    public static final int FILE_TYPE_IMAGE = 0;

    @DatabaseField
    private String id;

    @DatabaseField
    private String fileName;

    @DatabaseField
    private long fileLength;

    @DatabaseField
    private String dynamicId;

    @DatabaseField
    private String opinionId;

    @DatabaseField
    private Long orderId;

    @DatabaseField
    private String smallImgUrl;

    @DatabaseField
    private String imageUrl;

    @DatabaseField
    private String fileUrl;

    @DatabaseField
    private int fileType;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * If UrlUtils.encodeUrl returns null or an empty string, TextUtils.isEmpty routes the result
     * back to the unconverted field; getSmallImgUrl and getFileUrl apply the same rule to their
     * own fields.
     */
    public String getImageUrl() {
        String url = UrlUtils.encodeUrl(this.imageUrl);
        return !TextUtils.isEmpty(url) ? url : this.imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getSmallImgUrl() {
        String url = UrlUtils.encodeUrl(this.smallImgUrl);
        return !TextUtils.isEmpty(url) ? url : this.smallImgUrl;
    }

    public void setSmallImgUrl(String smallImgUrl) {
        this.smallImgUrl = smallImgUrl;
    }

    public String getFileUrl() {
        String url = UrlUtils.encodeUrl(this.fileUrl);
        return !TextUtils.isEmpty(url) ? url : this.fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public int getFileType() {
        return fileType;
    }

    public void setFileType(int fileType) {
        this.fileType = fileType;
    }

    public long getFileLength() {
        return fileLength;
    }

    public void setFileLength(long fileLength) {
        this.fileLength = fileLength;
    }

    public ContentFile() {
    }

    /**
     * Sets only the two URLs; every other field keeps its default, so fileType is 0
     * (FILE_TYPE_IMAGE) and fileLength is 0.
     */
    public ContentFile(String imageUrl, String fileUrl) {
        this.imageUrl = imageUrl;
        this.fileUrl = fileUrl;
    }

    public String getDynamicId() {
        return dynamicId;
    }

    public void setDynamicId(String dynamicId) {
        this.dynamicId = dynamicId;
    }

    public String getOpinionId() {
        return opinionId;
    }

    public void setOpinionId(String opinionId) {
        this.opinionId = opinionId;
    }

    public Long getOrderId() {
        return orderId;
    }

    public void setOrderId(Long orderId) {
        this.orderId = orderId;
    }
}
