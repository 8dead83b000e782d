package com.fyber.offerwall

import com.fyber.fairbid.internal.FairBidState

import java.util.concurrent.atomic.AtomicBoolean

import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

internal class MuteSettings constructor(
    internal val state: FairBidState
) {

    internal var label: String? = null

    internal val enabledFlag = AtomicBoolean(true)

    internal var audioEnabled = true

    /** Whether the advertising id may be used (the start options' default: yes). */
    internal var limitedTracking = true

    /**
     * Writes go through the observable property so each change can reach the mute controller.
     */
    internal var muted: Boolean by MutedObservableProperty(false, this)

    internal var lastInstanceId = ""

    private class MutedObservableProperty(
        initialValue: Boolean,
        private val outer: MuteSettings
    ) : ObservableProperty<Boolean>(initialValue) {

        /**
         * Runs on every assignment, even when the value is unchanged; before the SDK starts, only
         * the local value changes.
         */
        override fun afterChange(
            property: KProperty<*>,
            oldValue: Boolean,
            newValue: Boolean
        ) {
            // the new mute state is only passed on once the SDK is started or starting
            if (outer.state.isFairBidSdkStartedOrStarting()) {
                MediationComponents.instance.muteController().setMuted(newValue)
            }
        }
    }
}
