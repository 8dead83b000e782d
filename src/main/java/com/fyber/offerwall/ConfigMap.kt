/*
 * Stores configuration values in a map whose missing keys are looked up through a chain of
 * fallback maps. A lookup reads this map first, then recurses into the fallback provider, and uses
 * the caller's default only when the whole chain yields null. Setting a provider is refused when
 * it would make the chain loop back through this map.
 */
package com.fyber.offerwall

import java.util.HashMap

abstract class ConfigMap {
    @JvmField
    val values = HashMap<String, Any?>()

    @JvmField
    var fallbackProvider: ConfigMap? = null

    /**
     * Whether [ancestor] appears anywhere in this map's chain of fallback providers.
     */
    fun hasAncestor(ancestor: ConfigMap): Boolean {
        val parent = fallbackProvider
        return if (parent != null) {
            // Walks the chain one parent at a time, comparing each parent with ==.
            parent == ancestor || parent.hasAncestor(ancestor)
        } else {
            false
        }
    }

    internal open operator fun <T> get(key: String): T? {
        return get(key, null)
    }

    internal open operator fun <T> get(key: String, default: T?): T? {
        val value = values[key]
        // A stored null counts the same as a missing key, so it never hides a fallback value.
        return if (value == null) {
            val fallback = fallbackProvider?.get<T?>(key)
            fallback ?: default
        } else {
            value as T?
        }
    }

    class ConfigFallbackException : Throwable()

    internal fun put(key: String, default: Any?) {
        values[key] = default
    }

    /**
     * Rejects a provider whose own fallback chain already contains this map.
     */
    @Throws(ConfigFallbackException::class)
    fun setDefaultValueProvider(defaultValueProvider: ConfigMap) {
        // For example, if B already falls back to A, then calling A.setDefaultValueProvider(B)
        // throws and leaves A's current provider unchanged.
        if (defaultValueProvider.hasAncestor(this)) throw ConfigFallbackException()
        this.fallbackProvider = defaultValueProvider
    }
}
