/*
 * Describes one entry of the mail side menu in memory: its name, an image resource int, an unread
 * count, a child flag, a type and a list of child MailBox folders. The four-argument constructor
 * fills the display fields when the entry is built, and id, childList and unReadCount are set
 * later through setters. Serializing an entry also serializes the MailBox objects in childList,
 * which is null until set.
 */
package com.elvania.crm.data.model.mail;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * An entry of the mail side menu: icon, name, flag and folder type.
 */
public class MailSlidingInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;

    private String name;

    private List<MailBox> childList;

    private int unReadCount;

    private int imageResource;

    /**
     * Stored apart from childList, so it can say an entry has children while the list is still
     * null.
     */
    private boolean childFlag;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<MailBox> getChildList() {
        return childList;
    }

    public void setChildList(List<MailBox> childList) {
        this.childList = childList;
    }

    public int getUnReadCount() {
        return unReadCount;
    }

    public void setUnReadCount(int unReadCount) {
        this.unReadCount = unReadCount;
    }

    public int getImageResource() {
        return imageResource;
    }

    public void setImageResource(int imageResource) {
        this.imageResource = imageResource;
    }

    public boolean isChildFlag() {
        return childFlag;
    }

    public void setChildFlag(boolean childFlag) {
        this.childFlag = childFlag;
    }


    /**
     * Declared after the accessors but an ordinary field like the others; the no-argument
     * constructor leaves it at 0.
     */
    private int type;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public MailSlidingInfo() {
    }

    public MailSlidingInfo(int imageResource, String name, boolean childFlag, int type) {
        this.imageResource = imageResource;
        this.name = name;
        this.childFlag = childFlag;
        this.type = type;
    }
}
