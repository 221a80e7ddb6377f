/*
 * A serializable holder for the current user's permission on a schedule, kept as one string stored
 * as given, with no checks.
 */
package com.elvania.crm.activity.calendar;

import java.io.Serializable;

/**
 * 当前用户对日程的权限
 */
public class PermissionEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    private String permission;

    public String getPermission() {
        return permission;
    }

    public void setPermission(String permission) {
        this.permission = permission;
    }
}
