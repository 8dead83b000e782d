package com.fyber.fairbid.user;

import android.content.Context;

/**
 * What the app tells the SDK about its user. For now it keeps the privacy consents it is given
 * (null until given).
 */
public final class UserInfo
{
    private static Boolean gdprConsent;
    private static Boolean lgpdConsent;

    private UserInfo() {}

    public static void setGdprConsent(boolean consent, Context context)
    {
        gdprConsent = consent;
    }

    /** Whether the user is a child; the app gives no age, so it is not. */
    public static boolean isChild()
    {
        return false;
    }

    public static void setLgpdConsent(boolean consent, Context context)
    {
        lgpdConsent = consent;
    }
}
