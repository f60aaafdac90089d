package com.calraria.babyfish;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.calraria.babyfish";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 3708;
  public static final String VERSION_NAME = "3.7fjx";
}
