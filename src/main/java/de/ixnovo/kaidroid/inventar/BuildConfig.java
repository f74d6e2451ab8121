package de.ixnovo.kaidroid.inventar;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "de.ixnovo.kaidroid.inventar";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "KaiDroid MobilerClient 03.00-r19676";
  public static final int VERSION_CODE = 19676;
}
