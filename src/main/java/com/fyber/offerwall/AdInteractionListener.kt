package com.fyber.offerwall

/** The user's interaction with a shown ad. */
interface AdInteractionListener {
    fun onClick()
    /**
     * Only onClick must be implemented; close and impression default to nothing.
     */
    fun onClose() {}
    fun onImpression() {}
}

/** Click, close and impression of a shown ad (the interaction callbacks under this name). */
interface AdLifecycleCallbacks<T> : AdInteractionListener
