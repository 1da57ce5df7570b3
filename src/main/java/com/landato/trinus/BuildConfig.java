package com.landato.trinus;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.landato.trinus.skyrim";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "skyrim";
  public static final int VERSION_CODE = 33;
  public static final String VERSION_NAME = "2.0.2";
}
