package com.minerex.stickerapp;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.minerex.stickerapp";
  public static final String BUILD_TYPE = "release";
  public static final String CONTENT_PROVIDER_AUTHORITY = "com.minerex.stickerapp.wa_content_api.stickercontentprovider";
  public static final String CONTENT_PROVIDER_AUTHORITY2 = "com.minerex.stickerapp.stickercontentprovider";
  public static final int VERSION_CODE = 112;
  public static final String VERSION_NAME = "1.1.1";
}
