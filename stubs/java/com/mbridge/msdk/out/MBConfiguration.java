// Stand-in for the Mintegral SDK's version constant (com.mbridge.msdk.out.MBConfiguration).
package com.mbridge.msdk.out;

public final class MBConfiguration {
    public static final String SDK_VERSION = "16.5.21";

    private MBConfiguration() {
    }
}
