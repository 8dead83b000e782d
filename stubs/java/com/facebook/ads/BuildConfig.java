// Stand-in for the Meta Audience Network SDK's build information (its version, read by reflection).
package com.facebook.ads;

public final class BuildConfig {
    public static final String VERSION_NAME = "6.16.0";

    private BuildConfig() {
    }
}
