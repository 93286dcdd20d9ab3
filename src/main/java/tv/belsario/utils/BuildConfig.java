package tv.belsario.utils;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String LIBRARY_PACKAGE_NAME = "tv.belsario.utils";
    public static final String BUILD_TYPE = "debug";
    public static final String FLAVOR = "secure";
    public static final boolean BELSARIO_WTF_ENABLED = true;
}
