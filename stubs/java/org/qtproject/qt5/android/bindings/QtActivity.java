// Stand-in for Qt's QtActivity (Qt for Android's own Activity, not on Maven Central): a plain Activity
// whose key handling stands for Qt's and which records when the splash screen is hidden.
package org.qtproject.qt5.android.bindings;

import android.app.Activity;
import android.util.Log;
import android.view.KeyEvent;

public class QtActivity extends Activity
{
    public boolean splashScreenHidden = false;

    /** Qt's own handling: the Qt side takes every key. */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        Log.d("QtActivity", "Qt handles key " + keyCode);
        return true;
    }

    /** Android's own handling, bypassing Qt. */
    public boolean super_onKeyDown(int keyCode, KeyEvent event)
    {
        Log.d("QtActivity", "Android handles key " + keyCode);
        return super.onKeyDown(keyCode, event);
    }

    public void hideSplashScreen(int duration)
    {
        // Only records the call, unlike Qt, which removes the splash view.
        splashScreenHidden = true;
        Log.d("QtActivity", "hideSplashScreen " + duration);
    }
}
