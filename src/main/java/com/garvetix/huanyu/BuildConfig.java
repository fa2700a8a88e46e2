package com.garvetix.huanyu;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.garvetix.huanyu";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "cn";
  public static final boolean OVERSEAS = false;
  // 微信 AppID（cn 包留空）。
  public static final String WX_APPID = "";
  public static final int VERSION_CODE = 37;
  public static final String VERSION_NAME = "1.4.18";
}
