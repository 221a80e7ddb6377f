/*
 * Contract for reading the installed package type and the tenant type, fetching version info for a
 * tenant, checking whether the two match, and starting a download.
 */
package com.elvania.crm.logic.packageversion.interfaces;

public interface IPackageManager {

    /**
     * Interface fields are implicitly final; package and tenant codes share the values 0 to 2, so
     * kinds of the same name compare equal.
     */
    public static int RELEASE_PACKAGE = 0;// 正式包
    public static int UAT_PACKAGE = 1;// 内测包
    public static int VIP_PACKAGE = 2;// VIP包

    public static int RELEASE_TENANT = 0;// 正式环境租户
    public static int UAT_TENANT = 1;// 内测环境租户
    public static int VIP_TENANT = 2;// VIP环境租户

    public abstract int getCurrentPachageType();

    public abstract int getCurrentTenantType();

    public abstract void getPachagedInfo(int tenantType, OnGetPackageListener listener);

    public abstract boolean isMatching();

    public abstract void PackageUpdate(String downloadUrl, boolean isForced);

}
