package com.ralronia.aegis;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String LIBRARY_PACKAGE_NAME = "com.ralronia.aegis";
  public static final String BUILD_TYPE = "release";
  public static final String VDO_VERSION_NAME = "1.15.0";
  public static final int VDO_VERSION_CODE = 74;
  public static final String EXOPLAYER_VERSION = "2.19.1";
}
