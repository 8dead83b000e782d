/*
 * Assembles the query parameters of the SDK's server requests from the start options, device
 * information, tracking ids and privacy state. The map is rebuilt on every read of parameters and
 * is encoded as a URL query string.
 */
package com.fyber.fairbid.http.requests

import com.fyber.fairbid.internal.Utils
import com.fyber.offerwall.AdRequestContext
import com.fyber.offerwall.MuteSettings
import com.fyber.offerwall.PrivacyStore
import com.fyber.offerwall.ScreenUtils
import com.fyber.offerwall.SessionData
import com.fyber.offerwall.TrackingIdsUtils
import java.net.URLEncoder

/**
 * The query parameters of the SDK's server requests: the app id and start options, the device and
 * the user's ids and privacy choices.
 */
internal class UrlParametersProvider(
    private val startOptions: MuteSettings,
    private val utils: Utils,
    private val sessionData: SessionData,
    private val screenUtils: ScreenUtils,
    private val adRequestContext: AdRequestContext,
    private val privacyStore: PrivacyStore,
    private val trackingIdsUtils: TrackingIdsUtils
) {
    /**
     * A LinkedHashMap keeps the order shown. Entries with a null value are left out of the query
     * string: init_timestamp when it is -1, a consent when toConsentValue gives -1, and
     * advertising_id when no id is available. Each key and value is URL-encoded in UTF-8, so a
     * space in a value becomes "+".
     */
    val parameters: Map<String, String?>
        get() = linkedMapOf(
            "app_id" to startOptions.label,
            "sdk_version" to "3.41.2",
            "auto_requesting_enabled" to startOptions.enabledFlag.get().toString(),
            "device_type" to if (screenUtils.isTablet) "tablet" else "phone",
            "emulator" to utils.isEmulator().toString(),
            "install_id" to trackingIdsUtils.installId(),
            "init_timestamp" to sessionData.initTimestamp.takeIf { it != -1L }?.toString(),
            "gdpr_consent" to PrivacyStore.toConsentValue(privacyStore.getGdprConsent()).takeIf { it != -1 }?.toString(),
            "lgpd_consent" to PrivacyStore.toConsentValue(privacyStore.getLgpdConsent()).takeIf { it != -1 }?.toString(),
            "advertising_id" to adRequestContext.getAdvertisingIdInfo(0L)?.id
        )

    /** [parameters] with a value, as a query string (without the leading `?`). */
    fun toQueryString(): String = parameters.entries.filter { it.value != null }
        .joinToString("&") { URLEncoder.encode(it.key, "UTF-8") + "=" + URLEncoder.encode(it.value, "UTF-8") }
}
