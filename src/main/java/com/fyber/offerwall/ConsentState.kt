package com.fyber.offerwall

/** A snapshot of the privacy rules in force, sent with events. */
data class ConsentState(
    val coppaApplies: Boolean,
    val gdprApplies: Boolean,
    val gdprConsentDefined: Boolean,
    val usPrivacyDefined: Boolean
) : InterceptorReportSource {
    /**
     * These keys are the field names sent with events; renaming one changes the reported field.
     */
    override fun toMap(): Map<String, *> = mapOf(
        "coppa_applies" to coppaApplies,
        "gdpr_applies" to gdprApplies,
        "gdpr_consent_defined" to gdprConsentDefined,
        "us_privacy_defined" to usPrivacyDefined
    )
}
