package com.elvania.crm.logic.packageversion.manager;

public class PackageManager {
}
