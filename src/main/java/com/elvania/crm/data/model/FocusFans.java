/*
 * Serializable row for one user in a follow list: an id, a real name, a photo address and a
 * boolean flag.
 */
package com.elvania.crm.data.model;

import java.io.Serializable;

/**
 * A user who follows, or is followed by, the current user.
 */
public class FocusFans implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Boxed id, so it is null when missing.
     */
    private Long userId;
    private String realName;
    /**
     * Photo address as a string; nothing here checks or loads it.
     */
    private String photoUrl;
    /**
     * False unless set.
     */
    private boolean selfAttention;

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getRealName() {
        return realName;
    }

    public void setRealName(String realName) {
        this.realName = realName;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    public boolean isSelfAttention() {
        return selfAttention;
    }

    public void setSelfAttention(boolean selfAttention) {
        this.selfAttention = selfAttention;
    }
}
