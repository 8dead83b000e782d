// Stand-in for the Vungle SDK's build constants (com.vungle.warren.BuildConfig), read by reflection. The version code
// can be lowered with the system property standin.vungle.version_code (e.g. 60000, below the adapter's version gate).
package com.vungle.warren;

public final class BuildConfig {
    public static int VERSION_CODE = Integer.getInteger("standin.vungle.version_code", 61201);
    public static String VERSION_NAME = "6.12.1";

    private BuildConfig() {
    }
}
