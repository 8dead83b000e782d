package com.fyber.offerwall

/** A callback given one value; PlacementRequest calls it with the placement id when a request starts. */
fun interface Callback<A, B> {
    /**
     * May return null, so callers must handle a null result.
     */
    fun apply(value: A): B?
}
