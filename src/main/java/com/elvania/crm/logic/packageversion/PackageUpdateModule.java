/*
 * Offers a package download when IPackageManager.isMatching reports that the installed package
 * does not fit the current tenant. packageUpdate asks the manager for the Version of the current
 * tenant type. It then passes the URL to doPackageUpdate, which picks texts from the
 * package/tenant pair and opens a confirm dialog. The dialog reports the user's choice through
 * OnUpdateDialogListener and hands the URL back to the manager as a forced update.
 */
package com.elvania.crm.logic.packageversion;

import android.content.res.Resources;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;

import com.elvania.crm.data.model.Version;
import com.elvania.crm.logic.packageversion.interfaces.IPackageManager;
import com.elvania.crm.logic.packageversion.interfaces.OnGetPackageListener;
import com.elvania.crm.logic.packageversion.manager.PackageManager;
import com.elvania.crm.util.Utils;
import com.elvania.crm.widget.customer.ConfirmDialog;
import com.elvania.saas.crm.R;

public class PackageUpdateModule {
    private IPackageManager mPackageManager = null;

    private FragmentActivity mActivity = null;

    private OnUpdateDialogListener mListener = null;

    private final Resources mResources;

    public PackageUpdateModule(FragmentActivity activity, OnUpdateDialogListener listener) {
        super();
        mActivity = activity;
        // The same manager instance serves every type query, the version lookup and the download.
        mPackageManager = PackageManager.getPackageManager();
        mListener = listener;
        mResources = mActivity.getResources();
    }

    /**
     * True means no update is offered; packageUpdate acts only on false.
     */
    public boolean checkPackageUpdate() {
        return mPackageManager.isMatching();
    }

    public void packageUpdate() {
        if (!checkPackageUpdate()) {
            // Version info is requested by tenant type; a failure or a null Version ends the flow
            // with no dialog and no listener call.
            mPackageManager.getPachagedInfo(mPackageManager.getCurrentTenantType(), new OnGetPackageListener() {
                @Override
                public void onSuccess(Version packageInfo) {
                    if (packageInfo != null) {
                        doPackageUpdate(packageInfo.getUrl());
                    }
                }

                @Override
                public void onFailure() {

                }
            });
        }
    }

    /**
     * Chooses the message, the cancel text and whether postponing is allowed from the
     * package/tenant pair. Pairs with equal codes, or unknown codes, show no dialog. Example: a
     * VIP_PACKAGE (2) on a UAT_TENANT (1) shows update_package_vip_uat with a "later" button and
     * isContinue true. On a RELEASE_TENANT (0) it shows an exit button with isContinue false.
     */
    private void doPackageUpdate(String downloadUrl) {
        int currentPachageType = mPackageManager.getCurrentPachageType();
        int currentTenantType = mPackageManager.getCurrentTenantType();
        switch (currentPachageType) {
        // A release build lets both VIP and UAT tenants postpone the update.
        case IPackageManager.RELEASE_PACKAGE:
            if (IPackageManager.VIP_TENANT == currentTenantType) {
                showPackageUpdateDialog(mResources.getString(R.string.update_package_release_vip),
                        mResources.getString(R.string.update_package_later), downloadUrl, true, mListener);
            } else if (IPackageManager.UAT_TENANT == currentTenantType) {
                showPackageUpdateDialog(mResources.getString(R.string.update_package_release_uat),
                        mResources.getString(R.string.update_package_later), downloadUrl, true, mListener);
            }
            break;
        // A UAT build gets the exit variant for both of the other tenants.
        case IPackageManager.UAT_PACKAGE:
            if (currentTenantType == IPackageManager.RELEASE_TENANT) {
                showPackageUpdateDialog(mResources.getString(R.string.update_package_uat_release),
                        mResources.getString(R.string.update_package_exit), downloadUrl, false, mListener);
            } else if (IPackageManager.VIP_TENANT == currentTenantType) {
                showPackageUpdateDialog(mResources.getString(R.string.update_package_uat_vip),
                        mResources.getString(R.string.update_package_exit), downloadUrl, false, mListener);
            }
            break;
        case IPackageManager.VIP_PACKAGE:
            if (currentTenantType == IPackageManager.RELEASE_TENANT) {
                showPackageUpdateDialog(mResources.getString(R.string.update_package_vip_release),
                        mResources.getString(R.string.update_package_exit), downloadUrl, false, mListener);
            } else if (IPackageManager.UAT_TENANT == currentTenantType) {
                showPackageUpdateDialog(mResources.getString(R.string.update_package_vip_uat),
                        mResources.getString(R.string.update_package_later), downloadUrl, true, mListener);
            }
            break;
        default:
            break;
        }
    }

    /**
     * isContinue true keeps the default layout with an install button and a postpone button; false
     * switches to the exit layout. Either way setCancelable(false) stops back presses and outside
     * touches from closing it, so one of the two buttons must be pressed.
     */
    private void showPackageUpdateDialog(String messageText, String cancelText, final String downloadUrl,
            final boolean isContinue, final OnUpdateDialogListener listener) {
        final ConfirmDialog mDialog = new ConfirmDialog(mActivity);
        mDialog.setCancelable(false);
        if (isContinue) {
            mDialog.setMessageText(messageText);
            mDialog.setmConfirmText(mResources.getString(R.string.update_package_install));
            mDialog.setmCancelText(cancelText);
        } else {
            mDialog.setContentView(R.layout.confirm_dialog_update_package_exit);
            mDialog.setmCancelText(cancelText);
            mDialog.setMessageText(messageText);
        }
        mDialog.setShowConfirm(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
                // onUpdate fires before the URL is checked, so the listener is told even when an
                // empty URL then ends in an error toast.
                if (listener != null) {
                    listener.onUpdate();
                }

                if (TextUtils.isEmpty(downloadUrl)) {
                    Utils.showToast(R.string.check_version_msg_error_url);
                    return;
                }

                // The download is always requested with isForced true, whatever isContinue was.
                mPackageManager.PackageUpdate(downloadUrl, true);
            }
        });
        mDialog.setmCancelClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
                if (listener != null) {
                    // isContinue lets the caller tell a postpone choice (true) from an exit choice
                    // (false).
                    listener.onExitUpdate(isContinue);
                }
            }
        });
        mDialog.show();
    }

    public interface OnUpdateDialogListener {
        void onUpdate();

        void onExitUpdate(boolean isContinue);
    }
}
