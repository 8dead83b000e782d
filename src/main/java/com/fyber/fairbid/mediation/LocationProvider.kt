package com.fyber.fairbid.mediation

import android.content.Context
import android.location.Location
import android.location.LocationManager

/**
 * The device's last known location, for networks that take it; null without a location
 * permission or a known fix.
 */
class LocationProvider @JvmOverloads constructor(private val context: Context? = null) {
    /** Told the device's location (null when unknown). */
    class LocationListener(private val onLocation: (Location?) -> Unit) {
        fun onLocationChanged(location: Location?) = onLocation(location)
    }

    /** Tells [listener], on [executor], the last known location. */
    fun addLocationListener(listener: LocationListener, executor: java.util.concurrent.Executor) {
        // The location is read on executor, not on the caller's thread.
        executor.execute { listener.onLocationChanged(getLastKnownLocation(context)) }
    }

    fun getLastKnownLocation(context: Context?): Location? {
        // No context, or no location service, gives null.
        val manager = context?.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return null
        return try {
            // Only enabled providers are asked, and the newest fix by time wins. Without a
            // location permission the SecurityException gives null.
            manager.getProviders(true).mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time }
        } catch (e: SecurityException) {
            null
        }
    }
}
