/*
 * Holds one show attempt for a placement response, with a random request ID and a success
 * timestamp that is accepted only when later than the request time.
 */
package com.fyber.offerwall

import com.fyber.fairbid.ads.ShowOptions
import com.fyber.fairbid.internal.Constants
import java.util.UUID
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class ShowRequest(
    val placementRequestResult: AdResponse,
    val requestTimestamp: Long,
    val showOptions: ShowOptions?
) {

    private class MonotonicTimestampProperty(private val showRequest: ShowRequest) :
        ObservableProperty<Long>(-1) {
        override fun beforeChange(
            property: KProperty<*>,
            oldValue: Long,
            newValue: Long
        ): Boolean {
            // Returning false discards the write, and only requestTimestamp is compared, not the
            // old value: with it at 1000, assigning 1000 leaves -1, while 1500 is stored even
            // after 2000.
            return newValue > showRequest.requestTimestamp
        }
    }

    private val showSuccessTimestampDelegate: MonotonicTimestampProperty =
        MonotonicTimestampProperty(this)
    var showSuccessTimestamp by showSuccessTimestampDelegate

    val requestId = UUID.randomUUID().toString()

    /**
     * Read from the response's placement on every access, so it follows whatever the response
     * currently holds.
     */
    val adType: Constants.AdType
        get() = placementRequestResult.placement.adType

    /**
     * Read live from the response's placement, like adType.
     */
    val adId: Int
        get() = placementRequestResult.placement.id
}
