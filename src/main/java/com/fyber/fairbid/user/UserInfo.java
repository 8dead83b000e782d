package com.fyber.fairbid.user;

import android.content.Context;

import com.fyber.offerwall.SdkStarter;

/**
 * What the app tells the SDK about its user: the privacy consents, kept in the SDK's privacy store
 * (they may come before the start, so the given context is used).
 */
public final class UserInfo
{
    private UserInfo() {}

    public static void setGdprConsent(boolean consent, Context context)
    {
        SdkStarter.privacyStore(context).setGdprConsent(consent);
    }

    /** Whether the user is a child; the app gives no age, so it is not. */
    public static boolean isChild()
    {
        return false;
    }

    public static void setLgpdConsent(boolean consent, Context context)
    {
        SdkStarter.privacyStore(context).setLgpdConsent(consent);
    }
}
