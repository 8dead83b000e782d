package com.fyber.fairbid.user;

import android.content.Context;

import java.util.Calendar;
import java.util.Date;

import com.fyber.offerwall.SdkStarter;

/**
 * What the app tells the SDK about its user: the privacy consents, kept in the SDK's privacy store
 * (they may come before the start, so the given context is used).
 */
public final class UserInfo
{
    /**
     * Each field is volatile and set on its own. A reader may see one setter's value without
     * another's.
     */
    private static volatile String userId;
    private static volatile boolean child = false;
    private static volatile Date birthDate;
    private static volatile Gender gender;
    private static volatile String postalCode;

    private UserInfo() {}

    /** The app's id for its user, sent with events and reward tracking. */
    public static void setUserId(String id)
    {
        userId = id;
    }

    public static String getUserId()
    {
        // An empty id is treated like no id.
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

    public static void setBirthDate(Date date)
    {
        birthDate = date;
    }

    /** The user's age in whole years from the birth date, or null when it is not set. */
    public static Integer getAgeFromBirthdate()
    {
        // Read once into a local, so a concurrent setBirthDate cannot change it between the null
        // check and the use.
        Date date = birthDate;
        if (date == null) {
            return null;
        }
        Calendar born = Calendar.getInstance();
        born.setTime(date);
        Calendar now = Calendar.getInstance();
        // A difference of years, minus one while this year's day number is still before the birth
        // day's. Born on day 200, 24 years back, and asked on day 150 gives 23.
        int age = now.get(Calendar.YEAR) - born.get(Calendar.YEAR);
        if (now.get(Calendar.DAY_OF_YEAR) < born.get(Calendar.DAY_OF_YEAR)) {
            age--;
        }
        return age;
    }

    public static void setGender(Gender value)
    {
        gender = value;
    }

    public static Gender getGender()
    {
        return gender;
    }

    public static void setPostalCode(String value)
    {
        postalCode = value;
    }

    public static String getPostalCode()
    {
        return postalCode;
    }

    public static void setGdprConsent(boolean consent, Context context)
    {
        // Consents are not kept in this class's fields. They go to the privacy store obtained with
        // the given context.
        SdkStarter.privacyStore(context).setGdprConsent(consent);
    }

    public static void setLgpdConsent(boolean consent, Context context)
    {
        SdkStarter.privacyStore(context).setLgpdConsent(consent);
    }
}
