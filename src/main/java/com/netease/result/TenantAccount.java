/*
 * Plain serializable bean pairing a user id with an IM account id and its token; values are stored
 * and returned unchanged, and any of them may be null.
 */
package com.netease.result;

import java.io.Serializable;

/**
 * A user of a tenant with its IM account and token (for moving the old chats to IM).
 */
public class TenantAccount implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Boxed, so null when absent.
     */
    private Long userId;
    private String accountId;
    /**
     * Token kept as given; nothing here checks or derives it.
     */
    private String token;

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

}
