package com.beldaren.remonlineowner;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.beldaren.orderryboss";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "prodWorld";
  public static final int VERSION_CODE = 61;
  public static final String VERSION_NAME = "1.8.2";
  public static final String API_URL = "https://mobile.example/";
  public static final String FLAVOR_api = "prod";
  public static final String FLAVOR_region = "world";
}
