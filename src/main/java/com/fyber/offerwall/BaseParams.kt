package com.fyber.offerwall

abstract class BaseParams(val map: Map<String, *>) : InterceptorReportSource {
    override fun toMap(): Map<String, *> = map

    class PrivacyStateReader(private val privacyStore: PrivacyStore) {
        /**
         * The two "defined" flags only check that a key is present, not that its value is valid.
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
