// Stand-in for the Vungle SDK's plugin registry (com.vungle.warren.Plugin): the mediation wrapper is logged.
package com.vungle.warren;

import android.util.Log;

public final class Plugin {
    private Plugin() {
    }

    public static void addWrapperInfo(VungleApiClient.WrapperFramework framework, String version) {
        Log.d(Vungle.TAG, "wrapper " + framework + " " + version);
    }
}
