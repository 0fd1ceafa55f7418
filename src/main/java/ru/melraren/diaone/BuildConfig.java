package ru.melraren.diaone;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.example.diaone.release";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 41;
  public static final String VERSION_NAME = "2.0.1";
  public static final String API_BASE_URL = "https://dia1.example";
}
