package com.fyber.fairbid.http

import android.security.NetworkSecurityPolicy

/** HTTP helpers. */
object FairBidHttpUtils {
    /** Whether the app may use clear-text HTTP to [host]. */
    @JvmStatic
    fun isCleartextPermitted(host: String): Boolean =
        NetworkSecurityPolicy.getInstance().isCleartextTrafficPermitted(host)

    /** Whether the app may use clear-text HTTP at all. */
    @JvmStatic
    fun isCleartextPermitted(): Boolean = NetworkSecurityPolicy.getInstance().isCleartextTrafficPermitted

    /**
     * Response headers with each header's values joined by commas, looked up regardless of case
     * (as HTTP header names are).
     */
    @JvmStatic
    fun concatenateListIntoString(headers: Map<String, List<String>>): Map<String, String> =
        java.util.TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER).apply {
            // Keys that differ only in case collapse into one entry, and the last one put wins. An
            // empty value list gives an empty string.
            headers.forEach { (name, values) -> put(name, values.joinToString(",")) }
        }
}
