/*
 * Wraps a prebuilt map as a report source, and builds privacy state reports from the privacy
 * store's flags and stored preference keys.
 */
package com.fyber.offerwall

abstract class BaseParams(val map: Map<String, *>) : InterceptorReportSource {
    override fun toMap(): Map<String, *> = map

    /** Makes the privacy params of an event. */
    interface Factory {
        fun create(): InterceptorReportSource
    }

    class PrivacyStateReader(private val privacyStore: PrivacyStore) : Factory {
        override fun create(): InterceptorReportSource = readState()

        /**
         * The two Defined flags only check whether each key exists in its preferences, not what
         * value it holds.
         */
        fun readState(): ConsentState = with(privacyStore) {
            ConsentState(
                coppaApplies = coppaApplies(),
                gdprApplies = gdprApplies(),
                gdprConsentDefined = sdkPreferences.contains("gdpr_consent_string"),
                usPrivacyDefined = defaultPreferences.contains("IABUSPrivacy_String")
            )
        }
    }
}
