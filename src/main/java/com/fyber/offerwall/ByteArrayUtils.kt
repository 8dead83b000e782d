package com.fyber.offerwall

/**
 * Always decodes as UTF-8, whatever the platform's default charset is.
 */
object ByteArrayUtils {
    /** The bytes as UTF-8 text. */
    @JvmStatic
    fun asString(bytes: ByteArray): String = String(bytes, Charsets.UTF_8)
}
