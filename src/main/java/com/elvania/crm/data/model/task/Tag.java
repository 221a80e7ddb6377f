/*
 * Holds one tag as sent by the server: two ids, a name and a colour string. It is not persisted
 * itself, though TrailInfo holds a list of these in memory.
 */
package com.elvania.crm.data.model.task;

import java.io.Serializable;

/**
 * 标签
 */
public class Tag implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    /**
     * Kept apart from id; nothing here relates the two.
     */
    private Long tagid;
    private String tagname;
    private String tagcolor;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getTagid() {
        return tagid;
    }

    public void setTagid(Long tagid) {
        this.tagid = tagid;
    }

    public String getTagname() {
        return tagname;
    }

    public void setTagname(String tagname) {
        this.tagname = tagname;
    }

    public String getTagcolor() {
        return tagcolor;
    }

    public void setTagcolor(String tagcolor) {
        this.tagcolor = tagcolor;
    }
}
