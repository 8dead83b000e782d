// Stand-in for the User Messaging Platform's ConsentInformation (com.google.android.ump): the consent
// status, kept in memory. It is unknown until an update, which finds consent not required (see
// UserMessagingPlatform); reset() makes it unknown again.
package com.google.android.ump;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class ConsentInformation
{
    public interface OnConsentInfoUpdateSuccessListener { void onConsentInfoUpdateSuccess(); }

    public interface OnConsentInfoUpdateFailureListener { void onConsentInfoUpdateFailure(FormError error); }

    public static final class ConsentStatus
    {
        public static final int UNKNOWN = 0;
        public static final int NOT_REQUIRED = 1;
    }

    private int consentStatus = ConsentStatus.UNKNOWN;

    ConsentInformation() {}

    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
            OnConsentInfoUpdateSuccessListener onSuccess, OnConsentInfoUpdateFailureListener onFailure)
    {
        // The failure listener is never called here; the real update reports errors to it.
        consentStatus = ConsentStatus.NOT_REQUIRED;
        new Handler(Looper.getMainLooper()).post(onSuccess::onConsentInfoUpdateSuccess);
    }

    public int getConsentStatus() { return consentStatus; }

    public boolean canRequestAds() { return consentStatus == ConsentStatus.NOT_REQUIRED; }

    public void reset() { consentStatus = ConsentStatus.UNKNOWN; }
}
