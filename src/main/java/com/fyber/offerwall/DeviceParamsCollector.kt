/*
 * Builds a fresh map of app, device, user and advertising identifiers on each read of params or
 * toMap, combining the injected helpers with Android build fields and static utilities. Nothing is
 * cached. Optional values are added only when present, so callers must treat a missing key as
 * unknown.
 */
package com.fyber.offerwall

import android.content.Context
import android.os.Build
import android.text.TextUtils
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.user.UserInfo
import com.fyber.marketplace.fairbid.bridge.MarketplaceBridge
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Collector of device params
 *
 * **Note:** This isn't a data class
 *
 */
internal class DeviceParamsCollector(
    context: Context,
    private val idUtils: AdRequestContext,
    private val screenUtils: ScreenUtils,
    private val trackingIDsUtils: TrackingIdsUtils,
    private val genericUtils: com.fyber.fairbid.internal.Utils,
    private val fairBidStartOptions: MuteSettings,
) : InterceptorReportSource, SystemParamsProvider {
    /**
     * Keeps the application context instead of the one passed in.
     */
    private val appContext = context.applicationContext

    /**
     * Recomputed on every access, including both timed identifier lookups.
     */
    override val params: Map<String, Any?>
        get() = toMap()

    override fun toMap(): MutableMap<String, Any?> = HashMap<String, Any?>().apply {
        // The Amazon device id is only added on Amazon devices.
        if (genericUtils.isRunningOnAmazonDevice()) {
            put("amazon_device_id", idUtils.amazonDeviceId.value)
        }
        put("auto_requesting_enabled", fairBidStartOptions.enabledFlag.get())
        put("app_id", fairBidStartOptions.label)
        put("app_name", com.fyber.fairbid.internal.Utils.getAppName(appContext))
        put("app_version", ActivityChecker.getAppVersion(appContext))
        put("bundle_id", appContext.packageName)
        put("country_code", com.fyber.fairbid.internal.Utils.getCountryIso(appContext))
        put("device_model", Build.MODEL)
        put("device_type", if (screenUtils.isTablet) "tablet" else "phone")
        // Skipped when no locale is found; Locale.US keeps lowercasing stable, so "EN" becomes
        // "en" whatever the device locale.
        com.fyber.fairbid.internal.Utils.getLocale(appContext)?.let {
            put("language_code", it.language.lowercase(Locale.US))
        }
        put("os_name", "android")
        put("os_version", Build.VERSION.RELEASE)
        put("renderer_version", MarketplaceBridge.getVersion())
        put("sdk_version", "3.41.2")
        put("emulator", genericUtils.isEmulator())
        UserInfo.getRawUserId()?.let { put("user_id", it) }
        // Passes a 5000 ms timeout to the lookup.
        val advertisingInfo = idUtils.getAdvertisingIdInfo(TimeUnit.SECONDS.toMillis(5))

        // A null result omits both keys; tracking counts as enabled when the id is not limited.
        advertisingInfo?.let {
            put("AAID", it.id)
            put("advertising_tracking_enabled", !it.isLimited)
        }

        // A timeout, interruption or failed future leaves app_set_id out instead of failing the
        // whole map.
        runCatching {
            idUtils.appSetIdFuture.get(5000L, TimeUnit.MILLISECONDS)
        }.onSuccess {
            put("app_set_id", it.id)
            // The scope is only added when it is non-empty.
            if (!TextUtils.isEmpty(it.scope)) {
                put("app_set_id_scope", it.scope)
            }
        }.onFailure {
            // The app set id is optional; the failure is only traced
            Logger.trace(it)
        }

        put("install_id", trackingIDsUtils.installId())
    }
}
