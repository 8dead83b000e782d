/*
 * Static checks that compare the running device's API level with a given level; for any one level,
 * isBelow and isAtLeast always give opposite answers.
 */
package com.fyber.offerwall;

import android.os.Build;

/** Compares the device's Android API level. */
public final class SdkVersionChecker {
    private SdkVersionChecker() {
    }

    public static boolean isBelow(int apiLevel) {
        return Build.VERSION.SDK_INT < apiLevel;
    }

    public static boolean isAtLeast(int apiLevel) {
        return Build.VERSION.SDK_INT >= apiLevel;
    }
}
