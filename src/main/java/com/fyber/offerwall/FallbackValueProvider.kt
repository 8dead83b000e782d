package com.fyber.offerwall

/**
 * A [ConfigMap] where all keys point to the same value
 */
class FallbackValueProvider(private val defaultValue: ConfigMap) : ConfigMap() {

    override fun <T> get(key: String): T = defaultValue as T

    /**
     * The def argument is ignored, and every key yields defaultValue through an unchecked cast.
     */
    override fun <T> get(key: String, def: T?): T = defaultValue as T
}
