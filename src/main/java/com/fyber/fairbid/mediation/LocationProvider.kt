package com.fyber.fairbid.mediation

import android.content.Context
import android.location.Location
import android.location.LocationManager

/**
 * The device's last known location, for networks that take it; null without a location
 * permission or a known fix.
 */
class LocationProvider {
    fun getLastKnownLocation(context: Context?): Location? {
        val manager = context?.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return null
        return try {
            manager.getProviders(true).mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time }
        } catch (e: SecurityException) {
            null
        }
    }
}
