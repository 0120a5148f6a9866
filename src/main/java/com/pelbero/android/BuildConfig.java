package com.pelbero.android;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.pelbero.android";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 221;
  public static final String VERSION_NAME = "2.2.1";
  // Fields from build type: release
  public static final String OAK = "YOUR_OAK";
}
