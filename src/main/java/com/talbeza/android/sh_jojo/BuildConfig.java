package com.talbeza.android.sh_jojo;

/**
 * The build's constants, in their plainest form (no build variants here: a release build of no flavor).
 */
public final class BuildConfig {
    public static final String APPLICATION_ID = "com.talbeza.android.sh_jojo";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "";
    /** Hours between two recommended version-up alerts. */
    public static final int RECOMMENDED_ALERT_INTERVAL = 24;
}
