package com.fyber.offerwall

import java.io.InputStream

/** Stream helpers. */
object StreamUtils {
    /** Reads [inputStream] to its end as UTF-8 text. */
    @JvmStatic
    fun readToString(inputStream: InputStream): String = inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
}
