package com.zenlanor.cyoubike;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final boolean IS_DEBUG = false;
  public static final String APPLICATION_ID = "com.zenlanor.cyoubike";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 31316;
  public static final String VERSION_NAME = "3.13.16";

  public static final String REQUEST_URL = "https://api.rental.example";
  public static final String PBX_SERVER = "pbx.rental.example";
}
