package org.qtproject.qt5.android.bindings;

import com.google.firebase.analytics.FirebaseAnalytics;

/** Analytics. Nothing creates it yet: while m_instance is null, MyFyber logs no ad revenue. */
public class MyAnalytics
{
    public static MyAnalytics m_instance = null;
    public static FirebaseAnalytics mFirebaseAnalytics = null;
}
