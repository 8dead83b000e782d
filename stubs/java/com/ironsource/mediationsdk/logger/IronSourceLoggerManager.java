// Stand-in for the ironSource SDK's logger manager (the debug level of a logger).
package com.ironsource.mediationsdk.logger;

import android.util.Log;

public class IronSourceLoggerManager {
    private static final IronSourceLoggerManager LOGGER = new IronSourceLoggerManager();

    public static IronSourceLoggerManager getLogger() {
        return LOGGER;
    }

    public void setLoggerDebugLevel(String logger, int level) {
        Log.d("ironSource", "logger " + logger + " level " + level);
    }
}
