package com.caltelix.app;

/**
 * Build-time values (application id, debug flag, version code/name) as
 * compile-time constants.
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.caltelix.app";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 210;
  public static final String VERSION_NAME = "2.1";
}
