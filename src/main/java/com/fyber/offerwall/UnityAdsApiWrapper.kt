/*
 * Forwards each call unchanged to the matching static UnityAds method, so the adapter holds an
 * object for the SDK's support check, version, initialization and debug flag.
 */
package com.fyber.offerwall

import android.content.Context
import com.unity3d.ads.IUnityAdsInitializationListener
import com.unity3d.ads.UnityAds

/** The UnityAds SDK's static calls the adapter makes. */
class UnityAdsApiWrapper {
    fun isSupported(): Boolean = UnityAds.isSupported()

    fun getVersion(): String = UnityAds.getVersion()

    fun initialize(context: Context, gameId: String?, testMode: Boolean, listener: IUnityAdsInitializationListener) =
        UnityAds.initialize(context, gameId, testMode, listener)

    fun setDebugMode(debugMode: Boolean) = UnityAds.setDebugMode(debugMode)
}
