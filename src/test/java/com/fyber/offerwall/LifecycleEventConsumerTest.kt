/*
 * Drives the interstitial and rewarded event relays through one AdEvents stream. A Recorder writes
 * each listener callback into calls as "slot event placement", so the tests can check which
 * callbacks fire, in what order and into which listener slots. The fetch and show helpers build
 * MediationRequest, AdResponse and AdDisplay objects and publish them as events, and the test then
 * completes the display's listeners by hand. settle() lets callbacks queued on the executor or the
 * main looper run before the assertions.
 */
package com.fyber.offerwall

import android.os.Looper
import com.fyber.fairbid.ads.ImpressionData
import com.fyber.fairbid.ads.interstitial.InterstitialListener
import com.fyber.fairbid.ads.rewarded.RewardedListener
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.common.lifecycle.DisplayResult
import com.fyber.fairbid.common.lifecycle.FetchResult
import com.fyber.fairbid.internal.Constants.AdType
import com.fyber.fairbid.internal.Utils
import com.fyber.fairbid.mediation.NetworkResult
import com.fyber.fairbid.mediation.display.NetworkModel
import com.fyber.fairbid.mediation.request.MediationRequest
import com.fyber.fairbid.sdk.placements.Placement
import com.fyber.fairbid.sdk.session.UserSessionManager
import com.fyber.fairbid.sdk.session.UserSessionStorage
import com.fyber.fairbid.sdk.session.UserSessionTracker
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.Executor
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.atomic.AtomicBoolean

@RunWith(RobolectricTestRunner::class)
class LifecycleEventConsumerTest {
    /**
     * A single thread shared by the relays, the session tracker and the auto-request controller;
     * settle() relies on there being only one thread.
     */
    private val exec = ScheduledThreadPoolExecutor(1)
    private val events = AdEvents()
    private val holder = AdListenerHolder()
    private val calls = mutableListOf<String>()
    /**
     * The session tracker keeps its data in the preferences file "s" of the test application and
     * is handed to each relay.
     */
    private val tracker = Utils.ClockHelper().let { clock ->
        val storage = UserSessionStorage(RuntimeEnvironment.getApplication().getSharedPreferences("s", 0))
        UserSessionTracker(exec, clock, UserSessionManager(storage, clock), storage)
    }
    /**
     * Only args[0] is read, cast back to AutoRequestController for each relay.
     */
    private val args = arrayOf<Any>(AutoRequestController(AtomicBoolean(false), exec), exec)

    /**
     * Waiting on an empty task returns only after every earlier task on the one-thread executor
     * has finished. Idling the main looper afterwards runs whatever those tasks posted there.
     */
    private fun settle() {
        exec.submit {}.get()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * With fill, the response carries a network result from a UnityAds model with instance u1.
     * Without fill, networkResult is null, which the interstitial test sees as an unavailable
     * callback.
     */
    private fun response(type: AdType, request: MediationRequest, fill: Boolean): AdResponse {
        val placement = Placement(request.placementId, "p", type, listOf(AdUnit.DUMMY_AD_UNIT), false, false)
        val result = if (!fill) null else NetworkResult.Builder(FetchResult(0L, null),
            NetworkModel.fromJson(JSONObject("{\"network_name\":\"UnityAds\",\"instance_id\":\"u1\"}"), type, 1,
                AdUnit.DUMMY_AD_UNIT.configuration), null, null).build()
        return AdResponse(placement, AdUnit.DUMMY_AD_UNIT, request, 0L, 0L, networkResult = result)
    }

    /**
     * Sends a show event for an unfilled response and returns the request and display. The test
     * then completes their listeners and streams to play out the ad's lifecycle.
     */
    private fun show(type: AdType, id: Int): Pair<MediationRequest, AdDisplay> {
        val request = MediationRequest(type, id)
        val display = AdDisplay.newBuilder().build()
        events.eventStream.sendEvent(AdEvents.AdShowEvent(ShowRequest(response(type, request, false), 0L, null), display))
        return request to display
    }

    /**
     * The fetch event is published before its future is set, so the relay already holds the future
     * when the response arrives; settle() then flushes the callbacks this causes.
     */
    private fun fetch(type: AdType, id: Int, fill: Boolean) {
        val future = SettableFuture.create<AdResponse>()
        events.eventStream.sendEvent(AdEvents.AdFetchEvent(id, type, future))
        future.set(response(type, MediationRequest(type, id), fill))
        settle()
    }

    @Test
    fun interstitialEventsRaiseTheirCallbacksInBothSlots() {
        val relay = InterstitialEventRelay(args[0] as AutoRequestController, exec, MainThreadExecutor.getInstance(),
            FullscreenCloseTracker(Utils.ClockHelper()), tracker, holder)
        // A direct executor delivers each event on the sending thread, so the relay handles it
        // inside sendEvent.
        events.eventStream.addListener(relay, Executor { it.run() })
        holder.listener.set(Recorder("1"))
        holder.secondaryListener.set(Recorder("2"))

        events.eventStream.sendEvent(AdEvents.AdRequestStartEvent(5, AdType.INTERSTITIAL))
        fetch(AdType.INTERSTITIAL, 5, true)
        fetch(AdType.INTERSTITIAL, 5, false)
        val (request, display) = show(AdType.INTERSTITIAL, 5)
        display.adDisplayedListener.set(true)
        settle()
        // The impression store is marked updated only after the displayed callbacks have settled
        // and before the clicks are sent.
        request.setImpressionStoreUpdated(true)
        display.clickEventStream.sendEvent(true)
        display.clickEventStream.sendEvent(true)
        display.closeListener.set(true)
        events.eventStream.sendEvent(AdEvents.AdShowEvent(5, DisplayResult.NOT_READY, AdType.INTERSTITIAL))
        events.eventStream.sendEvent(AdEvents.AdRequestStartEvent(6, AdType.REWARDED))
        settle()

        // Each entry appears for slot 1 and then slot 2, all for placement 5: request start, then
        // available from the filled fetch and unavailable from the empty one. Then come show, a
        // single click although two click events were sent, hide on close, and show failure from
        // NOT_READY. The REWARDED request start for 6 adds nothing to this interstitial relay.
        assertEquals(listOf("requestStart", "available", "unavailable", "show INTERSTITIAL", "click", "hide", "showFailure INTERSTITIAL")
            .flatMap { listOf("1 $it 5", "2 $it 5") }, calls)
    }

    @Test
    fun rewardedCompletionComesOnlyFromTheRewardAndOnlyToTheRewardedSlot() {
        // Ad 7 closes without a reward. Ad 8 has its reward set before it closes.
        val adapter = RewardedEventRelay(args[0] as AutoRequestController, exec, MainThreadExecutor.getInstance(),
            FullscreenCloseTracker(Utils.ClockHelper()), tracker, holder)
        events.eventStream.addListener(adapter, Executor { it.run() })
        holder.rewardedAdListener.set(Recorder("r"))
        holder.rewardedInterstitialAdListener.set(Recorder("ri"))

        val (_, unrewarded) = show(AdType.REWARDED, 7)
        unrewarded.closeListener.set(true)
        settle()
        val (_, rewarded) = show(AdType.REWARDED, 8)
        rewarded.rewardListener.set(true)
        rewarded.closeListener.set(true)
        settle()

        // Hide reaches both the rewarded and the rewarded-interstitial slot for each ad.
        // Completion comes only for ad 8, only in slot r, and before that ad's hide.
        assertEquals(listOf("r hide 7", "ri hide 7", "r completion 8 true", "r hide 8", "ri hide 8"), calls)
    }

    /**
     * Implements both listener interfaces so one class can fill any slot of the holder. The show
     * and show-failure entries also log the impression's placement type.
     */
    private inner class Recorder(val slot: String) : InterstitialListener, RewardedListener {
        private fun log(s: String) { calls.add("$slot $s") }
        override fun onShow(placementId: String, impressionData: ImpressionData) = log("show ${impressionData.placementType} $placementId")
        override fun onClick(placementId: String) = log("click $placementId")
        override fun onHide(placementId: String) = log("hide $placementId")
        override fun onShowFailure(placementId: String, impressionData: ImpressionData) = log("showFailure ${impressionData.placementType} $placementId")
        override fun onAvailable(placementId: String) = log("available $placementId")
        override fun onUnavailable(placementId: String) = log("unavailable $placementId")
        override fun onRequestStart(placementId: String) = log("requestStart $placementId")
        override fun onCompletion(placementId: String, userRewarded: Boolean) = log("completion $placementId $userRewarded")
    }
}
