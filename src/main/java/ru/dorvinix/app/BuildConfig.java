package ru.dorvinix.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "ru.dorvinix.app";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "website";
  public static final int VERSION_CODE = 36;
  public static final String VERSION_NAME = "1.3.20";
  public static final String MAPKIT_API_KEY = "YOUR_MAPKIT_API_KEY";
}
