/*
 * Passes the adapter's calls straight through to AppLovin's static SDK and privacy-settings APIs;
 * it holds no state, and each method is a single delegation.
 */
package com.fyber.offerwall

import android.content.Context
import com.applovin.sdk.AppLovinPrivacySettings
import com.applovin.sdk.AppLovinSdk

/** The AppLovin SDK's statics the adapter calls. */
class AppLovinSdkHelper {
    fun getInstance(sdkKey: String, context: Context): AppLovinSdk = AppLovinSdk.getInstance(sdkKey, context)

    /**
     * Test device ids are set on the given SDK instance's settings.
     */
    fun setTestDeviceAdvertisingIds(sdk: AppLovinSdk, ids: List<String>) = sdk.settings.setTestDeviceAdvertisingIds(ids)

    fun setHasUserConsent(hasConsent: Boolean, context: Context) = AppLovinPrivacySettings.setHasUserConsent(hasConsent, context)

    fun setDoNotSell(doNotSell: Boolean, context: Context) = AppLovinPrivacySettings.setDoNotSell(doNotSell, context)
}
