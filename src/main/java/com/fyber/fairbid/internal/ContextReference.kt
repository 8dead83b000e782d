package com.fyber.fairbid.internal

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import java.util.concurrent.CopyOnWriteArraySet

/**
 * The application context and the activity in the foreground, kept from the app's activity
 * lifecycle once [attach]ed. [backgroundSignal] is paused while no activity of the app is started.
 */
class ContextReference : Application.ActivityLifecycleCallbacks {
    /** Told when the foreground activity changes. */
    interface ActivityChangeListener {
        fun onActivityChanged(contextReference: ContextReference, activity: Activity?)
    }

    /** Told when an activity becomes available (each resume). */
    interface ActivityListener {
        fun onActivityAvailable(contextReference: ContextReference, activity: Activity?)
    }

    @Volatile
    var applicationContext: Context? = null
        private set

    @Volatile
    private var foreground: java.lang.ref.WeakReference<Activity>? = null

    val foregroundActivity: Activity?
        get() = foreground?.get()

    @JvmField
    val backgroundSignal = com.fyber.offerwall.DefaultPauseSignal()

    /** Activity-change listeners. */
    @JvmField
    val listeners: MutableSet<ActivityChangeListener> = CopyOnWriteArraySet()

    @JvmField
    val activityListeners: MutableSet<ActivityListener> = CopyOnWriteArraySet()

    /**
     * Counts started activities; backgroundSignal pauses when the count drops to zero. Lifecycle
     * callbacks arrive on the main thread.
     */
    private var started = 0

    /** Tells [listener] of each change of the foreground activity. */
    fun addOnForegroundActivityChangedListener(listener: (ContextReference, Activity?) -> Unit) {
        listeners.add(object : ActivityChangeListener {
            override fun onActivityChanged(contextReference: ContextReference, activity: Activity?) = listener(contextReference, activity)
        })
    }

    /** Takes the application context from [activity], which is in the foreground, and follows the lifecycle. */
    @Synchronized
    fun attach(activity: Activity) {
        // Only the first attach registers the callbacks. The given activity is already started, so
        // the count begins at 1 instead of waiting for its onActivityStarted.
        if (applicationContext == null) {
            applicationContext = activity.applicationContext
            (applicationContext as? Application)?.registerActivityLifecycleCallbacks(this)
            started = 1
        }
        setForeground(activity)
    }

    private fun setForeground(activity: Activity?) {
        val previous = foregroundActivity
        foreground = activity?.let { java.lang.ref.WeakReference(it) }
        // Change listeners hear only real changes, compared by identity. A resume of the same
        // activity still reaches activityListeners.
        if (previous !== activity) listeners.forEach { it.onActivityChanged(this, activity) }
        if (activity != null) activityListeners.forEach { it.onActivityAvailable(this, activity) }
    }

    fun removeLifecycleCallbacks(callbacks: Application.ActivityLifecycleCallbacks) {
        (applicationContext as? Application)?.unregisterActivityLifecycleCallbacks(callbacks)
    }

    fun addInterceptor(callbacks: Application.ActivityLifecycleCallbacks) {
        (applicationContext as? Application)?.registerActivityLifecycleCallbacks(callbacks)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityStarted(activity: Activity) {
        if (started++ == 0) backgroundSignal.resume()
    }

    override fun onActivityResumed(activity: Activity) = setForeground(activity)

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {
        // Clamped at zero, so a stop without a counted start, such as one for an activity started
        // before attach, cannot push the count negative.
        if (--started <= 0) {
            started = 0
            backgroundSignal.pause()
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {
        // Clears the reference only if it still points at the destroyed activity. Change listeners
        // are not told.
        if (foregroundActivity === activity) foreground = null
    }
}
