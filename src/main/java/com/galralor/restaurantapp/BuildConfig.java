package com.galralor.restaurantapp;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.galralor.RestaurantApp";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 263;
  public static final String VERSION_NAME = "1.3.6";
}
