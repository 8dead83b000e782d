/*
 * Two shared static slots, a MyAnalytics instance and a FirebaseAnalytics handle, both starting
 * null.
 */
package org.qtproject.qt5.android.bindings;

import com.google.firebase.analytics.FirebaseAnalytics;

public class MyAnalytics
{
    public static MyAnalytics m_instance = null;
    public static FirebaseAnalytics mFirebaseAnalytics = null;
}
