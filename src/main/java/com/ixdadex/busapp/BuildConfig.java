package com.ixdadex.busapp;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "com.ixdadex.busapp.phyoyadanaraung";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "variant_phyoyadanaraung";
  public static final int VERSION_CODE = 180;
  public static final String VERSION_NAME = "1.8.0";
}
