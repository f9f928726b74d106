package com.allenix.allenix;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.allenix.highlandchurch";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "highlandchurchLive";
  public static final int VERSION_CODE = 2080600;
  public static final String VERSION_NAME = "2.8.6";
  // Field from product flavor: highlandchurch
  public static final String FLAVOR_product = "highlandchurch";
  // Field from product flavor: live
  public static final String FLAVOR_environment = "live";
}
