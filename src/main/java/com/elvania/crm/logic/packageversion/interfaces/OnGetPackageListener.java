/*
 * Callback pair for a version lookup: a Version on success, nothing on failure.
 */
package com.elvania.crm.logic.packageversion.interfaces;

import com.elvania.crm.data.model.Version;

public interface OnGetPackageListener {
    void onSuccess(Version packageInfo);

    void onFailure();
}
