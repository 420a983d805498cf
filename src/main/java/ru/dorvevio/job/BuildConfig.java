package ru.dorvevio.job;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "ru.dorvevio.job";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 3500018;
    public static final String VERSION_NAME = "5.12.10";
}
