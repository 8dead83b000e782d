// Stand-in for Google Mobile Ads' version (com.google.android.gms.ads.VersionInfo).
package com.google.android.gms.ads;

import java.util.Locale;

/**
 * Lacks the library's getters for each part.
 */
public class VersionInfo {

    private final int major;
    private final int minor;
    private final int micro;

    VersionInfo(int major, int minor, int micro) {
        this.major = major;
        this.minor = minor;
        this.micro = micro;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "%d.%d.%d", major, minor, micro);
    }
}
