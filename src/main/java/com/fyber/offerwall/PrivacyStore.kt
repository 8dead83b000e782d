package com.fyber.offerwall

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The user's privacy choices: GDPR and LGPD consent kept in the SDK's preferences (with the GDPR
 * consent string), and the IAB keys the app keeps in its default preferences.
 */
class PrivacyStore(context: Context?) {
    /**
     * A null context fails at once. Only the application context is kept, so no Activity is held.
     */
    private val appContext: Context = (context ?: throw IllegalStateException("PrivacyStore needs a context")).applicationContext

    val sdkPreferences: SharedPreferences = appContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    @Suppress("DEPRECATION")
    val defaultPreferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(appContext)

    /** Told when the GDPR consent changes. */
    fun interface GdprConsentListener {
        fun onGdprConsentChanged(consent: Boolean)
    }

    /**
     * Copy-on-write, so listeners can be added or removed while setGdprConsent iterates over them.
     */
    val gdprListeners: MutableList<GdprConsentListener> = CopyOnWriteArrayList()

    fun getGdprConsent(): Boolean? = read(GDPR_CONSENT)

    fun getLgpdConsent(): Boolean? = read(LGPD_CONSENT)

    fun setGdprConsent(consent: Boolean) {
        // apply() writes asynchronously, so listeners are told before the write reaches disk.
        sdkPreferences.edit().putBoolean(GDPR_CONSENT, consent).apply()
        gdprListeners.forEach { it.onGdprConsentChanged(consent) }
    }

    fun setLgpdConsent(consent: Boolean) {
        sdkPreferences.edit().putBoolean(LGPD_CONSENT, consent).apply()
    }

    /** Whether GDPR applies, as the app's consent platform says (IAB TCF). */
    fun gdprApplies(): Boolean = defaultPreferences.getInt("IABTCF_gdprApplies", 0) == 1

    fun coppaApplies(): Boolean = sdkPreferences.getBoolean(COPPA_APPLIES, false)

    /**
     * An absent key gives null (never set), which is kept apart from a stored false.
     */
    private fun read(key: String): Boolean? = if (sdkPreferences.contains(key)) sdkPreferences.getBoolean(key, false) else null

    companion object {
        private const val PREFERENCES = "fairbid_privacy"
        private const val GDPR_CONSENT = "gdpr_consent"
        private const val LGPD_CONSENT = "lgpd_consent"
        private const val COPPA_APPLIES = "coppa_applies"

        /** -1 when unset, 1 for consent, 0 for none. */
        @JvmStatic
        fun toConsentValue(consent: Boolean?): Int = when (consent) {
            null -> -1
            true -> 1
            false -> 0
        }
    }
}
