/*
 * Plain serializable bean of one dynamic notification with no logic of its own: each setter stores
 * its argument as given and the matching getter returns it, so ids and texts stay null until set.
 */
package com.netease.notification;

import java.io.Serializable;

/**
 * A dynamic notification (post, reply, like or comment): its title and who it is from.
 */
public class Alter implements Serializable {

    /**
     * Fixed version id, so a stored instance still reads back after compatible field changes.
     */
    private static final long serialVersionUID = 1L;

    private Long dynamicId;
    private String title;
    private Long fromId;
    private String fromName;

    public Long getDynamicId() {
        return dynamicId;
    }

    public void setDynamicId(Long dynamicId) {
        this.dynamicId = dynamicId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Long getFromId() {
        return fromId;
    }

    public void setFromId(Long fromId) {
        this.fromId = fromId;
    }

    public String getFromName() {
        return fromName;
    }

    public void setFromName(String fromName) {
        this.fromName = fromName;
    }

}
