package com.fyber.fairbid.user;

import android.content.Context;

import com.fyber.offerwall.SdkStarter;

/**
 * What the app tells the SDK about its user: the privacy consents, kept in the SDK's privacy store
 * (they may come before the start, so the given context is used).
 */
public final class UserInfo
{
    private static volatile String userId;
    private static volatile boolean child = false;

    private UserInfo() {}

    /** The app's id for its user, sent with events and reward tracking. */
    public static void setUserId(String id)
    {
        userId = id;
    }

    public static String getUserId()
    {
        return userId == null || userId.isEmpty() ? null : userId;
    }

    /** The id as the app set it. */
    public static String getRawUserId()
    {
        return userId;
    }

    /** Marks the user as a child (COPPA): networks are told to serve non-behavioural ads. */
    public static void setIsChild(boolean isChild)
    {
        child = isChild;
    }

    public static boolean isChild()
    {
        return child;
    }

    public static void setGdprConsent(boolean consent, Context context)
    {
        SdkStarter.privacyStore(context).setGdprConsent(consent);
    }

    public static void setLgpdConsent(boolean consent, Context context)
    {
        SdkStarter.privacyStore(context).setLgpdConsent(consent);
    }
}
