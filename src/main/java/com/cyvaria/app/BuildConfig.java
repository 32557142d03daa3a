package com.cyvaria.app;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.cyvaria.app";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 8;
  public static final String VERSION_NAME = "1.3.2";
  // The host may point the app at another server and push app id; without them, the built-in values.
  public static final String DEFAULT_SERVER_URL = System.getProperty("cyvaria.server", "https://203.0.113.10");
  public static final String GETUI_APP_ID = System.getProperty("cyvaria.getuiAppId", "");
}
