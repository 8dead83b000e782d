package com.fyber.offerwall

import android.app.Activity
import com.fyber.fairbid.internal.ContextReference

/**
 * A utility implementation of [ActivityLifecycleAdapter] that triggers on every Activity's
 * onResume. If the Activity's canonical name matches one of the supplied ones *and* a matching
 * predicate returns true, then the [onActivityMatched] callback will be triggered and this
 * lifecycle implementation is handed back to the [contextReference].
 */
class ActivityMatchCallback(
    val activityClassNames: List<String>,
    val contextReference: ContextReference,
    val onActivityMatched: (matchedActivity: Activity) -> Unit,
    val matchPredicate: (Activity) -> Boolean
) : ActivityLifecycleAdapter() {

    override fun onActivityResumed(activity: Activity) {
        // Activities without a canonical name, such as anonymous or local classes, can never match
        // and are skipped.
        val canonicalName = activity.javaClass.canonicalName ?: return
        // The name check runs first, so the predicate is only evaluated for listed activities.
        if (activityClassNames.contains(canonicalName) && matchPredicate.invoke(activity)) {
            // The match callback runs before the callback is handed back, so it fires once per
            // match that leads to the hand-back.
            onActivityMatched.invoke(activity)
            // Hands this lifecycle callback back to the context reference once a match has been
            // handled.
            contextReference.removeLifecycleCallbacks(this)
        }
    }
}
