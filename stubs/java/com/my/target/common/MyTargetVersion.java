// Stand-in for the myTarget SDK's version (read by reflection).
package com.my.target.common;

public final class MyTargetVersion {
    public static final String VERSION = "5.20.0";

    private MyTargetVersion() {
    }
}
