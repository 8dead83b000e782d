// Stand-in for the Qt C++ side's native methods on MyQtActivity: each call is recorded in QtCalls.
package org.qtproject.qt5.android.host;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(className = "org.qtproject.qt5.android.bindings.MyQtActivity", isInAndroidSdk = false)
public class ShadowMyQtActivity extends ShadowActivity
{
    @Implementation
    protected static void setAppProperty_Bool(String name, boolean value) { QtCalls.record("setAppProperty_Bool", name, value); }

    @Implementation
    protected static void setAppProperty_Int(String name, int value) { QtCalls.record("setAppProperty_Int", name, value); }

    @Implementation
    protected static void setAppProperty_Float(String name, float value) { QtCalls.record("setAppProperty_Float", name, value); }

    @Implementation
    protected static void setShowOkDialogFor(String title, String message, String button) { QtCalls.record("setShowOkDialogFor", title, message, button); }

    @Implementation
    protected static void setAdBannerClicked() { QtCalls.record("setAdBannerClicked"); }

    @Implementation
    protected static void setAdRewardedCompleted() { QtCalls.record("setAdRewardedCompleted"); }
}
