/*
 * Callbacks for a permission request: all granted, or not all granted.
 */
package com.elvania.crm.util.permission;

/**
 * 运行时权限申请回调
 */
public interface PermissionsResultListener {

    public void onPermissionGranted();

    public void onPermissionDenied();
}
