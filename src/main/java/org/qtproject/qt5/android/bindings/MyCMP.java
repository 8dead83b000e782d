package org.qtproject.qt5.android.bindings;

import android.util.Log;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;

/**
 * Ad consent through the consent platform. getConsent updates the consent information and shows the
 * consent form when one is required; once ads may be requested, doInitAds_ConsentGiven is set and
 * MyFyber.initAds() is called again, which then starts the ad SDK.
 */
public class MyCMP
{
    public static boolean doInitAds_ConsentGiven = false;
    /**
     * Runs when the class is first loaded, so MyQtActivity.m_instance must already be set by then.
     */
    public static ConsentInformation consentInformation = UserMessagingPlatform.getConsentInformation(MyQtActivity.m_instance);

    public static void getConsent()
    {
        // Both the consent update and the form are started on the UI thread.
        MyQtActivity.m_instance.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                consentInformation.requestConsentInfoUpdate(MyQtActivity.m_instance, new ConsentRequestParameters.Builder().build(),
                        () -> UserMessagingPlatform.loadAndShowConsentFormIfRequired(MyQtActivity.m_instance, formError -> {
                            if (formError != null)
                                Log.d("Word Wizard: Android", "MyCMP - consent form failed: " + formError.getMessage());
                            // Runs even when the form failed, so ads can still start if consent
                            // already allows requests.
                            onConsentUpdated();
                        }),
                        formError -> Log.d("Word Wizard: Android", "MyCMP - consent update failed: " + formError.getMessage()));
            }
        });
    }

    private static void onConsentUpdated()
    {
        // Runs at most once: the flag blocks a second start, and nothing happens while ads may not
        // be requested.
        if (doInitAds_ConsentGiven || !consentInformation.canRequestAds())
            return;
        // Set before initAds, which reads it to start the ad SDK.
        doInitAds_ConsentGiven = true;
        MyFyber.initAds();
    }
}
