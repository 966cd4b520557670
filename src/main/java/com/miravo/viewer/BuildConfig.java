package com.miravo.viewer;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.miravo.viewer";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 5;
  public static final String VERSION_NAME = "5.0";
  public static final String TEST_CONNECT_MAC = "";
  public static final String TEST_CONNECT_VISTA = "";
  public static final String TEST_CONNECT_WIN10 = "";
  public static final String TEST_CONNECT_WIN7 = "";
}
