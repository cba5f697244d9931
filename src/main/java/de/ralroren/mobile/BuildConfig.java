package de.ralroren.mobile;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "de.ralroren.mobile";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "2.22";
  public static final int VERSION_CODE = 19;
}
