package com.fyber.offerwall

import android.os.Handler
import com.fyber.fairbid.internal.Constants
import java.util.Observable

/**
 * The test-suite model of one network's screen: its loader, its test mode and its instance rows, which the
 * loader's lists (bus codes 33 mediation, 34 programmatic, 35 custom integration) fill. Observers are told
 * when the rows change.
 */
internal class NetworkModel : Observable() {
    lateinit var suiteLoader: TestSuiteNetworkController
    var networkName: String? = null
    lateinit var testMode: TestModeObservable
    var networkInstances: List<TestSuitePlacementObservable> = emptyList()
    var biddingInstances: List<TestSuitePlacementObservable> = emptyList()
    var customInstances: List<TestSuitePlacementObservable> = emptyList()

    @Suppress("UNCHECKED_CAST")
    val eventReceiver = Handler.Callback { message ->
        val (name, list) = message.obj as Pair<String, List<TestSuiteNetworkController.PlacementData>?>
        // Returning false leaves a message for another network to the Handler's own handleMessage.
        if (name != networkName) return@Callback false
        // A null list clears that category's rows.
        val rows = list.orEmpty().map {
            if (it.adType == Constants.AdType.BANNER) TestSuiteBannerObservable(it, suiteLoader) else TestSuiteFullscreenObservable(it, suiteLoader)
        }
        // Any other code changes no list, but observers are still notified.
        when (message.what) {
            33 -> networkInstances = rows
            34 -> biddingInstances = rows
            35 -> customInstances = rows
        }
        setChanged()
        notifyObservers()
        true
    }

    companion object {
        /**
         * Keyed by network name, and a null name is a valid key.
         */
        val networkModelCache: MutableMap<String?, NetworkModel> = HashMap()
    }
}
