package com.meizu.platform;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.meizu.platform";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final String CARRIER = null;
  public static final int VERSION_CODE = 110;
  public static final String VERSION_NAME = "1.0.10";
  public static final boolean isChinaMobile = false;
  public static final boolean isChinaTelecom = false;
  public static final boolean isChinaUnicom = false;
  public static final boolean isInternational = false;
}
