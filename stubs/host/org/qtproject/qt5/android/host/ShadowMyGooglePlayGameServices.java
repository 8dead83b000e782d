// Stand-in for the Qt C++ side's native methods on MyGooglePlayGameServices: each call is recorded in QtCalls.
package org.qtproject.qt5.android.host;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "org.qtproject.qt5.android.bindings.MyGooglePlayGameServices", isInAndroidSdk = false)
public class ShadowMyGooglePlayGameServices
{
    @Implementation
    protected static void setFetchSaveReady(String key, String data) { QtCalls.record("setFetchSaveReady", key, data); }

    @Implementation
    protected static void setPushSaveReady(String key, boolean state) { QtCalls.record("setPushSaveReady", key, state); }
}
