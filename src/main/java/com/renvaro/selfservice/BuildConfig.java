package com.renvaro.selfservice;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.renvaro.selfservice.link";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "link";
  public static final int VERSION_CODE = 6001218;
  public static final String VERSION_NAME = "6001218";
}
