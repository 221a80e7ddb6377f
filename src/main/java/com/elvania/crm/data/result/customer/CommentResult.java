/*
 * Holds the server's answer after a comment is saved. The id is a String while the author is a
 * numeric Long. Because the class is Serializable, the whole result, content and file list
 * included, can go into a Bundle or Intent extra, provided DynamicContent and ContentFile are
 * serializable too.
 */
package com.elvania.crm.data.result.customer;

import com.elvania.crm.data.model.dynamic.ContentFile;
import com.elvania.crm.data.model.dynamic.DynamicContent;
import java.io.Serializable;
import java.util.List;

/**
 * What the server answers for a saved comment: its id, author, time, place in the thread, content and files.
 */
public class CommentResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private Long createBy;
    /**
     * The time comes back as text and is stored without parsing.
     */
    private String createDate;
    /**
     * This is the comment's position in the thread as the server numbers it. Being boxed, it is
     * null when the answer carries none.
     */
    private Long index;
    private DynamicContent content;
    /**
     * The list is stored as given, not copied, and may be null when the answer has no files.
     */
    private List<ContentFile> fileList;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Long getCreateBy() {
        return createBy;
    }

    public void setCreateBy(Long createBy) {
        this.createBy = createBy;
    }

    public String getCreateDate() {
        return createDate;
    }

    public void setCreateDate(String createDate) {
        this.createDate = createDate;
    }

    public Long getIndex() {
        return index;
    }

    public void setIndex(Long index) {
        this.index = index;
    }

    public DynamicContent getContent() {
        return content;
    }

    public void setContent(DynamicContent content) {
        this.content = content;
    }

    public List<ContentFile> getFileList() {
        return fileList;
    }

    public void setFileList(List<ContentFile> fileList) {
        this.fileList = fileList;
    }
}
