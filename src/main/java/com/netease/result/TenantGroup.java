/*
 * Plain serializable bean of one chat group with its admin and member ids; setters store values as
 * given and getters return them.
 */
package com.netease.result;

import java.io.Serializable;

/**
 * A chat group of a tenant on the CRM server: its members and admin (for moving the old chats to IM teams).
 */
public class TenantGroup implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;
    private String name;
    private Long adminUserId;
    /**
     * The setter keeps the caller's list itself, so later changes to that list show through
     * getMemberIds; it may be null.
     */
    private java.util.List<Long> memberIds;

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

    public Long getAdminUserId() {
        return adminUserId;
    }

    public void setAdminUserId(Long adminUserId) {
        this.adminUserId = adminUserId;
    }

    public java.util.List<Long> getMemberIds() {
        return memberIds;
    }

    public void setMemberIds(java.util.List<Long> memberIds) {
        this.memberIds = memberIds;
    }

}
