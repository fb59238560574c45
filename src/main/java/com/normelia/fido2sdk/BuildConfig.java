package com.normelia.fido2sdk;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.normelia.fido2sdk";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "fido2";
  public static final int VERSION_CODE = 9;
  public static final String VERSION_NAME = "2.0.9";
}
