/*
 * Runs the Android runtime-permission flow for a FragmentActivity, or for a Fragment inside one,
 * and reports the outcome through PermissionsResultListener. performRequestPermissions must come
 * first, because it stores the request code, listener, activity and optional fragment in fields
 * that the private helpers read. Below API 23, or when every permission is already held,
 * onPermissionGranted is called at once. Otherwise the system request is made, preceded by the
 * rationale dialog when any permission calls for one. The system's answer reaches the caller's own
 * onRequestPermissionsResult, which must hand it to onRequestPermissionsResult here, and
 * showSettingDialog opens the app's settings page.
 */
package com.elvania.crm.util.permission;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.elvania.crm.widget.customer.ConfirmDialog;
import com.elvania.saas.crm.R;

/**
 * 运行时权限
 */
public class PermissionUtils {

    private int mRequestCode;

    private PermissionsResultListener mListener;

    /**
     * The activity used for permission checks, requests and both dialogs;
     * performRequestPermissions must set it before any private helper runs.
     */
    private FragmentActivity mContext;

    /**
     * When set, requests and rationale checks go through the fragment, so the system answer
     * arrives in the fragment's onRequestPermissionsResult instead of the activity's.
     */
    private Fragment mFragment;

    private static PermissionUtils instance = null;

    private PermissionUtils() {}

    public static PermissionUtils getInstance() {
        // Each call builds a new object and overwrites the static field, so fields set through one
        // returned object are not seen through the next.
        instance = new PermissionUtils();
        return instance;

    }

    /**
     * 运行时权限申请
     * 
     * @param permissions 申请的权限
     * @param context
     * @param requestCode 请求码
     * @param listener 权限申请回调
     * @param desc 提示内容
     */
    public void performRequestPermissions(FragmentActivity context, String desc, String[] permissions,
            int requestCode, PermissionsResultListener listener) {
        // Null or empty permissions return without calling either listener method.
        if (permissions == null || permissions.length == 0)
            return;
        this.mRequestCode = requestCode;
        mListener = listener;
        this.mContext = context;
        // Runtime permissions exist from API 23 (M); older versions grant them at install, so
        // success is reported immediately.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            // checkEachSelfPermission returns true when at least one permission is missing, so
            // true means a request is needed.
            boolean isEachSelfPermission = checkEachSelfPermission(permissions);
            if (isEachSelfPermission) {

                requestEachPermissions(desc, permissions, requestCode);
            } else {
                if (mListener != null)
                    listener.onPermissionGranted();
            }
        } else {
            if (mListener != null)
                listener.onPermissionGranted();
        }
    }

    public void performRequestPermissions(FragmentActivity context, String desc, String[] permissions,
            int requestCode, PermissionsResultListener listener, Fragment fragment) {
        if (permissions == null || permissions.length == 0)
            return;
        this.mRequestCode = requestCode;
        mListener = listener;
        this.mContext = context;
        // This overload also stores the fragment; the five-argument one leaves mFragment as it is,
        // which is null on a fresh instance.
        this.mFragment = fragment;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean isEachSelfPermission = checkEachSelfPermission(permissions);
            if (isEachSelfPermission) {
                requestEachPermissions(desc, permissions, requestCode);
            } else {
                if (mListener != null)
                    listener.onPermissionGranted();
            }
        } else {
            if (mListener != null)
                listener.onPermissionGranted();
        }
    }

    private void requestEachPermissions(String desc, final String[] permissions, final int requestCode) {
        // One permission that needs an explanation is enough to show the rationale dialog for the
        // whole set.
        if (shouldShowRequestPermissionRationale(permissions)) {
            showRationaleDialog(desc, permissions, requestCode);
        } else {
            if (mFragment != null) {
                // Fragment.requestPermissions routes the answer to the fragment, while
                // ActivityCompat routes it to the activity.
                mFragment.requestPermissions(permissions, requestCode);
            } else {
                ActivityCompat.requestPermissions(mContext, permissions, requestCode);
            }
        }
    }

    /**
     * 显示提示给用户的解释对话框
     * 
     * @param desc 提示内容
     * @param permissions 申请的权限
     * @param requestCode 请求码
     */
    private void showRationaleDialog(String desc, final String[] permissions, final int requestCode) {
        final ConfirmDialog confirDialog = new ConfirmDialog(mContext);
        confirDialog.setMessageText(desc);
        confirDialog.setCenter(true);
        confirDialog.setmConfirmText(mContext.getResources().getString(R.string.confirm));
        confirDialog.setShowConfirm(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mFragment != null) {
                    mFragment.requestPermissions(permissions, requestCode);
                } else {
                    ActivityCompat.requestPermissions(mContext, permissions, requestCode);
                }
                confirDialog.dismiss();
            }
        });
        // Cancelling only closes the dialog, so no request is made and neither listener method is
        // called.
        confirDialog.setmCancelClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirDialog.dismiss();
            }
        });
        confirDialog.show();
    }

    private boolean shouldShowRequestPermissionRationale(String[] permissions) {
        boolean shouldShowRequestPermissionRationale = false;
        // For CAMERA and LOCATION where only LOCATION needs a rationale, the loop reaches
        // LOCATION, sets true and stops; an empty array returns false.
        for (String permission : permissions) {
            if (mFragment != null) {
                shouldShowRequestPermissionRationale = mFragment.shouldShowRequestPermissionRationale(permission);
            } else {
                shouldShowRequestPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(mContext,
                        permission);
            }
            if (shouldShowRequestPermissionRationale) {
                break;
            }
        }
        return shouldShowRequestPermissionRationale;
    }

    public void onRequestPermissionsResult(int code, int requestCode, final String[] permissions, int[] grantResults, final PermissionsResultListener listener) {
        // code is the value the caller expects and requestCode the one the system delivered; on a
        // mismatch nothing is called, and the listener argument is used rather than the stored
        // one.
        if (requestCode == code) {
            if (checkEachPermissionsGranted(grantResults)) {
                if (listener != null) {
                    listener.onPermissionGranted();
                }
            } else {
                if (listener != null) {
                    listener.onPermissionDenied();
                }
            }
        }
    }

    /**
     * 判断运行时权限是否授权
     *
     * @return true:运行时权限未全部授权，false:运行时权限已全部授权
     */
    private boolean checkEachSelfPermission(String[] permissions) {
        boolean isEachSelfPermission = false;
        for (String permission : permissions) {
            // Returns true at the first permission not granted: with CAMERA granted and LOCATION
            // not, the loop stops at LOCATION.
            int checkPermission = ContextCompat.checkSelfPermission(mContext, permission);
            if (checkPermission != PackageManager.PERMISSION_GRANTED) {
                isEachSelfPermission = true;
                break;
            }
        }
        return isEachSelfPermission;
    }

    /**
     * 验证所有权限是否都已经授权
     *
     * @param grantResults 授权结果
     * @return 如果所有授权权利都授予，则返回true，否则返回false
     */
    public boolean checkEachPermissionsGranted(int[] grantResults) {
        // An empty grantResults array counts as not granted. The system can return an empty array
        // when the request is interrupted.
        boolean isEachPermissionsGranted = grantResults.length > 0;
        // The first entry that is not granted ends the loop with false: GRANTED and DENIED give
        // false, two GRANTED entries give true.
        for (int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                isEachPermissionsGranted = false;
                break;
            } else {
                isEachPermissionsGranted = true;
            }
        }
        return isEachPermissionsGranted;
    }

    public void showSettingDialog(final FragmentActivity activity, final int requestCode, final Fragment fragment) {
        final ConfirmDialog confirDialog = new ConfirmDialog(activity);
        confirDialog.setMessageText(activity.getString(R.string.permission_settings));
        confirDialog.setCenter(true);
        confirDialog.setmConfirmText(activity.getResources().getString(R.string.setting));
        confirDialog.setShowConfirm(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens this app's details page in system settings from a "package:" URI of its
                // package name; the return arrives in onActivityResult of the fragment if given,
                // otherwise of the activity, with requestCode.
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
                intent.setData(uri);
                if (fragment != null) {
                    fragment.startActivityForResult(intent, requestCode);
                } else {
                    activity.startActivityForResult(intent, requestCode);
                }
                confirDialog.dismiss();
            }
        });
        confirDialog.setmCancelClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel only closes the dialog and starts nothing.
                confirDialog.dismiss();
            }
        });
        confirDialog.show();
    }
}
