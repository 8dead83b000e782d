// Stand-in for the HyprMX SDK's consent status.
package com.hyprmx.android.sdk.consent

enum class ConsentStatus { CONSENT_STATUS_UNKNOWN, CONSENT_DECLINED, CONSENT_GIVEN }
