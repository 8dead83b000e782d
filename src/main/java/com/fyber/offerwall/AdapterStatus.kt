/*
 * Holds one adapter's integration checks and versions and flattens them into an ordered parameter
 * map for the mediation start event. ProgrammaticAdapterStatus passes every field through to the
 * base and adds only its initialization flag. Nullable fields, the programmatic ad types and the
 * below-minimum flag, go into the map as null values rather than absent keys.
 */
package com.fyber.offerwall

/** One adapter's integration status as reported in the mediation start event. */
open class AdapterStatus(
    val adTypes: List<String>,
    val programmaticAdTypes: List<String>?,
    val hasRequiredPermissions: Boolean,
    val isEnabled: Boolean,
    val isSdkSupported: Boolean,
    val hasRequiredCredentials: Boolean,
    val networkCanonicalName: String,
    val hasEnoughConfig: Boolean,
    val areAllSystemDepsSatisfied: Boolean,
    val networkMarketingVersion: String,
    val supportedAdTypes: List<String>,
    val screenShotsAdTypes: List<String>,
    val minimumNetworkSdkVersion: String,
    val isInstalledNetworkSdkBelowMinimumVersion: Boolean?
) {
    /**
     * The linkedMapOf keeps this key order, so the network name and version come first; note that
     * supportedAdTypes lands under metadata_ad_types and screenShotsAdTypes under
     * screenshot_ad_types. Subclasses override this to add keys.
     */
    open fun toParams(): Map<String, Any?> = linkedMapOf(
        "network" to networkCanonicalName,
        "version" to networkMarketingVersion,
        "ad_types" to adTypes,
        "programmatic_ad_types" to programmaticAdTypes,
        "permissions" to hasRequiredPermissions,
        "enabled" to isEnabled,
        "sdk_supported" to isSdkSupported,
        "credentials" to hasRequiredCredentials,
        "config" to hasEnoughConfig,
        "system_deps" to areAllSystemDepsSatisfied,
        "metadata_ad_types" to supportedAdTypes,
        "screenshot_ad_types" to screenShotsAdTypes,
        "minimum_sdk_version" to minimumNetworkSdkVersion,
        "below_minimum_version" to isInstalledNetworkSdkBelowMinimumVersion
    )
}

/** An [AdapterStatus] that also tells whether the adapter finished starting. */
class ProgrammaticAdapterStatus(
    adTypes: List<String>,
    programmaticAdTypes: List<String>?,
    hasRequiredPermissions: Boolean,
    isEnabled: Boolean,
    isSdkSupported: Boolean,
    hasRequiredCredentials: Boolean,
    networkCanonicalName: String,
    hasEnoughConfig: Boolean,
    areAllSystemDepsSatisfied: Boolean,
    networkMarketingVersion: String,
    val isInitializationCompleted: Boolean,
    supportedAdTypes: List<String>,
    screenShotsAdTypes: List<String>,
    minimumNetworkSdkVersion: String,
    isInstalledNetworkSdkBelowMinimumVersion: Boolean?
) : AdapterStatus(
    adTypes, programmaticAdTypes, hasRequiredPermissions, isEnabled, isSdkSupported, hasRequiredCredentials,
    networkCanonicalName, hasEnoughConfig, areAllSystemDepsSatisfied, networkMarketingVersion, supportedAdTypes,
    screenShotsAdTypes, minimumNetworkSdkVersion, isInstalledNetworkSdkBelowMinimumVersion
) {
    /**
     * Adding a pair to the map yields a new ordered map with initialized placed last, after all
     * base keys; the base map is left unchanged.
     */
    override fun toParams(): Map<String, Any?> = super.toParams() + ("initialized" to isInitializationCompleted)
}
