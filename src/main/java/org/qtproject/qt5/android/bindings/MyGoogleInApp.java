package org.qtproject.qt5.android.bindings;

import android.util.Log;

/**
 * In-app billing. Nothing creates it yet: while m_instance is null, MyQtActivity skips billing on resume.
 */
public class MyGoogleInApp
{
    public static MyGoogleInApp m_instance = null;
    public static BillingDataSource billingDataSource = null;

    /** Makes sure the billing data source exists. */
    public static void refreshBillingDataSource()
    {
        // Created at most once. Later calls keep the same source.
        if (billingDataSource == null)
            billingDataSource = new BillingDataSource();
    }

    /** What the player owns. No billing service is joined, so nothing is owned. */
    public static class BillingDataSource
    {
        public void resume()
        {
            // Only logs. Nothing is restored.
            Log.d("Word Wizard: Android", "MyGoogleInApp - billing resumed: no purchases");
        }
    }
}
