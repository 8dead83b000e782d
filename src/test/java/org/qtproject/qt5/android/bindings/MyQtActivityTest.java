/*
 * Sets up a MyQtActivity through Robolectric for each test and checks its static helpers by what
 * they record in QtCalls.lines, write to the log, start as intents or change in Android services.
 * QtCalls.lines is cleared before setup. Work the helpers post to the main looper is run by idling
 * it before the checks, and lists are compared whole and in order.
 */
package org.qtproject.qt5.android.bindings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Process;
import android.os.Vibrator;
import android.view.KeyEvent;

import org.junit.Before;
import org.junit.Test;
import org.qtproject.qt5.android.host.QtHost;
import org.junit.runner.RunWith;
import org.qtproject.qt5.android.host.QtCalls;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowProcess;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MyQtActivityTest
{
    private ActivityController<MyQtActivity> controller;
    private MyQtActivity activity;

    @Before
    public void start()
    {
        QtCalls.lines.clear();
        controller = Robolectric.buildActivity(MyQtActivity.class).setup();
        activity = controller.get();
    }

    static boolean logged(String tag, String text)
    {
        // True when any log line of the tag contains the text, so a message need only include it.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.contains(text));
    }

    @Test
    public void lifecycleKeysAndSplash()
    {
        assertEquals(activity, MyQtActivity.m_instance);
        // Volume and zoom keys are left to Android and a letter key goes to Qt, which the three
        // log lines tell apart.
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        activity.onKeyDown(KeyEvent.KEYCODE_ZOOM_OUT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ZOOM_OUT));
        activity.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        assertTrue(logged("QtActivity", "Android handles key " + KeyEvent.KEYCODE_VOLUME_UP));
        assertTrue(logged("QtActivity", "Android handles key " + KeyEvent.KEYCODE_ZOOM_OUT));
        assertTrue(logged("QtActivity", "Qt handles key " + KeyEvent.KEYCODE_A));

        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // After the orientation change the splash is not hidden at once, but is hidden once 45 ms
        // of looper time have passed.
        controller.configurationChange(landscape);
        assertFalse(activity.splashScreenHidden);
        ShadowLooper.idleMainLooper(45, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertTrue(activity.splashScreenHidden);

        // Game services are started before the activity stops, so the log can show their
        // disconnect message during the stop.
        MyGooglePlayGameServices.initGooglePlayGameServices();
        controller.pause().stop().destroy();
        ShadowLooper.idleMainLooper();
        assertTrue(logged("Word Wizard: Android-MyGooglePlayGameServices", "onStop(): disconnecting"));
        // Destroying the activity also kills its own process.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void internetCheck()
    {
        // Three network states in turn: internet capability, no capabilities, and no active
        // default network. The first records InternetOn true and the other two false, and each
        // check records checkIC_Pending false after its result.
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        MyQtActivity.checkInternetConnection();
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), ShadowNetworkCapabilities.newInstance());
        MyQtActivity.checkInternetConnection();
        shadowOf(cm).setDefaultNetworkActive(false);
        MyQtActivity.checkInternetConnection();
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList(
                "setAppProperty_Bool InternetOn true", "setAppProperty_Bool checkIC_Pending false",
                "setAppProperty_Bool InternetOn false", "setAppProperty_Bool checkIC_Pending false",
                "setAppProperty_Bool InternetOn false", "setAppProperty_Bool checkIC_Pending false"), QtCalls.lines);
    }

    @Test
    public void capabilitiesAndVibration()
    {
        MyQtActivity.checkCapabilities();
        ShadowLooper.idleMainLooper();
        // The SDK level is recorded before the haptic flag.
        assertEquals(Arrays.asList("setAppProperty_Int Android_SDK_INT " + Build.VERSION.SDK_INT, "setAppProperty_Bool hasHaptic true"), QtCalls.lines);

        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        MyQtActivity.prepareForVibrate();
        // "basic" with 4 leaves the vibrator idle, while "success" with 1 plays the pattern 50,
        // 100, 150.
        MyQtActivity.vibrate("basic", 4);
        assertFalse(shadowOf(vibrator).isVibrating());
        MyQtActivity.vibrate("success", 1);
        assertTrue(shadowOf(vibrator).isVibrating());
        assertTrue(Arrays.equals(new long[]{50, 100, 150}, shadowOf(vibrator).getPattern()));
    }

    @Test
    public void deviceFacts()
    {
        // The default Robolectric screen is not a tablet; aLargeScreenIsATablet uses an 800dp by
        // 1280dp screen to get true.
        assertFalse(MyQtActivity.isTablet());
        MyQtActivity.computeInsets();
        MyQtActivity.setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        ShadowLooper.idleMainLooper();
        // Exactly two insets are recorded, left then top, each 0 on the default screen. The
        // orientation call adds no entry.
        assertEquals(Arrays.asList("setAppProperty_Int insetLeft 0", "setAppProperty_Int insetTop 0"), QtCalls.lines);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
    }

    @Test
    @Config(qualifiers = "w800dp-h1280dp-xhdpi")
    public void aLargeScreenIsATablet()
    {
        assertTrue(MyQtActivity.isTablet());
    }

    @Test
    public void reviewShareAndTtsSettings()
    {
        // The review is confirmed through the ReviewManager log tag, not through a started
        // activity.
        MyQtActivity.askReview();
        ShadowLooper.idleMainLooper();
        assertTrue(logged("ReviewManager", "in-app review shown"));

        // The first argument is not checked. The chooser wraps a send intent that carries the
        // message as text and the title as subject.
        MyQtActivity.shareApp("unused", "Word Wizard", "Play with me");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("Play with me", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Word Wizard", send.getStringExtra(Intent.EXTRA_SUBJECT));

        MyQtActivity.openSettingsForTTS();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.android.settings.TTS_SETTINGS", settings.getAction());
    }

    @Test
    public void consentStartsAdsAndRevokeResetsIt()
    {
        // Revoking first gives a known start: no consent given and no ad requests allowed.
        MyQtActivity.revokePersonalizedAdsPermission();
        assertFalse(MyCMP.doInitAds_ConsentGiven);
        assertFalse(MyCMP.consentInformation.canRequestAds());

        QtHost.startStandIns(new java.io.PrintStream(java.io.OutputStream.nullOutputStream())); // its ads talk to the ad-server stand-in
        // Granting consent and idling sets the consent flag, allows ad requests and leaves MyFyber
        // created and initialised.
        MyQtActivity.requestPersonalizedAdsPermission();
        ShadowLooper.idleMainLooper();
        assertTrue(MyCMP.doInitAds_ConsentGiven);
        assertTrue(MyCMP.consentInformation.canRequestAds());
        assertNotNull(MyFyber.m_instance);
        assertTrue(MyFyber.wasFyberInitialized);

        // Revoking after the grant clears both again.
        MyQtActivity.revokePersonalizedAdsPermission();
        assertFalse(MyCMP.doInitAds_ConsentGiven);
        assertFalse(MyCMP.consentInformation.canRequestAds());
    }
}
