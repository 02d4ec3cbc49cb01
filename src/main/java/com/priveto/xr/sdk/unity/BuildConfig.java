package com.priveto.xr.sdk.unity;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.priveto.xr.sdk.unity";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "client";
}
