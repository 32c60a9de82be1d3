package com.dranedex.tv;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String BUILD_TYPE = "release";
  public static final String APPLICATION_ID = "com.dranedex.tv";
  public static final int VERSION_CODE = 50;
  public static final String VERSION_NAME = "1.0.49";
  public static final String API_BASE_URL = "https://api.example";
}
