package com.elvania.saas.crm;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.elvania.saas.crm";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "BAIDU";
    public static final int VERSION_CODE = 103081730;
    public static final String VERSION_NAME = "3.8.17";
    public static final boolean LOG_DEBUG = DEBUG;
    public static final String APP_TYPE = "PRD";
}
