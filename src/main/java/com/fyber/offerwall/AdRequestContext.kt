package com.fyber.offerwall

import android.provider.Settings
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.google.android.gms.appset.AppSet
import com.google.android.gms.appset.AppSetIdInfo as GmsAppSetIdInfo
import com.fyber.fairbid.internal.ContextReference
import com.fyber.fairbid.internal.Logger

/**
 * The device identifiers requests and events carry: the advertising id, the app set id and, on
 * Amazon devices, the Amazon advertising id.
 */
class AdRequestContext internal constructor(
    private val contextReference: ContextReference,
    private val startOptions: MuteSettings,
    private val appContextProvider: AppContextProvider
) {
    /** An advertising id and whether the user limited ad tracking. */
    class AdvertisingIdInfo(val id: String, val isLimited: Boolean) {
        /**
         * The same flag as isLimited under another name.
         */
        val isLimitAdTrackingEnabled: Boolean
            get() = isLimited
    }

    /** An app set id and its scope. */
    class AppSetIdInfo(val id: String, val scope: String?)

    /** The Amazon advertising id from the device's settings; null when there is none. */
    val amazonDeviceId: Lazy<String?> = lazy {
        /**
         * Read once per instance. It is null without a context or when the setting is absent.
         */
        context()?.let { Settings.Secure.getString(it.contentResolver, "advertising_id") }
    }

    /** The app set id from Play services, with its scope ("app" or "developer"); fails without a context. */
    val appSetIdFuture: SettableFuture<AppSetIdInfo> = SettableFuture.create<AppSetIdInfo>().also { future ->
        val context = context()
        // The request starts when the object is built. Without a context, the future fails
        // immediately.
        if (context == null) {
            future.setException(IllegalStateException("No context for the app set id"))
        } else {
            // Play services tasks run these listeners on the main thread by default.
            AppSet.getClient(context).appSetIdInfo
                .addOnSuccessListener { info ->
                    val scope = if (info.scope == GmsAppSetIdInfo.SCOPE_DEVELOPER) "developer" else "app"
                    future.set(AppSetIdInfo(info.id, scope))
                }
                .addOnFailureListener { future.setException(it) }
        }
    }

    /**
     * The advertising id (callers allow [timeoutMillis]; the settings answer at once); null when the start options forbid it
     * or the device has none. On Amazon devices it is the one in the device's settings.
     */
    fun getAdvertisingIdInfo(timeoutMillis: Long): AdvertisingIdInfo? {
        // An id is returned only when limitedTracking is set; otherwise null, whatever the device
        // has.
        if (!startOptions.limitedTracking) {
            return null
        }
        val context = context() ?: return null
        // The id comes only from the settings value, so nothing here waits for timeoutMillis.
        val id = amazonDeviceId.value ?: run {
            Logger.debug("AdRequestContext - no advertising id on this device")
            return null
        }
        // A missing setting or 0 means not limited. Any other value means limited.
        val limited = Settings.Secure.getInt(context.contentResolver, "limit_ad_tracking", 0) != 0
        return AdvertisingIdInfo(id, limited)
    }

    /**
     * The context reference is preferred; the provider's application context is the fallback.
     */
    private fun context() = contextReference.applicationContext ?: appContextProvider.applicationContext
}
