package com.fyber.fairbid.sdk.placements

import com.fyber.fairbid.internal.Constants.AdType
import com.fyber.fairbid.mediation.request.MediationRequest
import com.fyber.offerwall.AdResponse.FillStrategy
import com.fyber.offerwall.awaited
import com.fyber.offerwall.startedState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.qtproject.qt5.android.host.AdServer
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlacementsHandlerTest {
    /**
     * The handler is the started SDK's own, so placements it caches stay cached across the
     * requests below.
     */
    private val handler = startedState().placementsHandler

    /**
     * networksAnswerAfterMs is passed to awaited; the default 0 adds no delay.
     */
    private fun request(placementId: Int, networksAnswerAfterMs: Long = 0) =
        handler.fetchPlacement(placementId, AdType.INTERSTITIAL, MediationRequest(AdType.INTERSTITIAL, placementId))
            .awaited(networksAnswerAfterMs)

    @Test
    fun anAuctionWithoutFillFallsBackAsTheAdUnitSays() {
        // fallback mode "waterfall": the waterfall's winner is served
        handler.removeCachedPlacement(1001, AdType.INTERSTITIAL)
        AdServer.answer("10011", "nofill")
        // The finally block resets unit 10011 to "auto" even if the request fails, so later
        // requests still get fill.
        val waterfall = try { request(1001) } finally { AdServer.answer("10011", "auto") }
        assertEquals(FillStrategy.WATERFALL_FALLBACK, waterfall.primaryStrategy)
        assertEquals("UnityAds", waterfall.networkResult?.networkModel?.name)

        // fallback mode "exchange": the fallback auction's exchange bid (its answer in before the
        // waterfall's) is loaded by the marketplace adapter
        val exchange = request(1005, networksAnswerAfterMs = 2000)
        assertEquals(FillStrategy.DTX_FALLBACK, exchange.primaryStrategy)
        assertEquals("FyberMarketplace", exchange.networkResult?.networkModel?.name)

        // no fill anywhere: a response without a winner
        assertNull(request(1004).networkResult)
    }
}
