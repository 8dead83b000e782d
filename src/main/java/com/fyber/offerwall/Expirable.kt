package com.fyber.offerwall

/** Something that stops being usable [duration] ms after [startTime]. */
interface Expirable {
    val expirationTime: Long
    val startTime: Long
    val duration: Long
    fun clear()
}
