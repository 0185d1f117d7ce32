package com.elbebex.market;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.elbebex.market";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 6;
    public static final String VERSION_NAME = "1.1.0";

    public static final String BASE_URL = System.getProperty("market.baseUrl", "https://api.example");
}
