/*
 * Feeds one full configuration JSON to ConfigResponseParser.parseFullConfig and checks the parsed
 * networks, placements, ad unit settings, event switches and exchange data. The JSON holds
 * deliberate gaps: a network with no name, a placement whose id is not a number, and an ad unit
 * with neither an auction URL nor a fallback mode.
 */
package com.fyber.offerwall

import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.mediation.display.NetworkModel
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConfigResponseParserTest {
    private val config = """{
        "sdk_configuration": {"interstitial": {"tta": 7, "fill_cooldown_time": 30},
            "events": {"enabled": true, "disabled_events": [1101]}},
        "networks": [{"name": "UnityAds", "configuration": {"game_id": "g1", "interstitial": {"fetch_timeout": 4}}},
            {"configuration": {}}],
        "exchange_data": {"k": {"a": [1, 2]}},
        "placements": [
            {"id": 1001, "name": "inter", "ad_type": "interstitial", "exchange_fallback": false,
             "ad_units": [{"id": 11, "auction_url": "http://x/auction", "fallback_mode": "exchange", "configuration": {"tta": 3},
                "instances": [{"network_name": "UnityAds", "instance_id": "video"},
                             {"name": "Other", "instance_id": "o", "network_type": 4}]}]},
            {"id": "bad", "ad_type": "interstitial"},
            {"id": 1002, "name": "rew", "ad_type": "rewarded", "ad_units": [{"id": 12}]}]}"""

    @Test
    fun parsesPlacementsNetworksAndFallbacks() {
        val parsed = ConfigResponseParser.parseFullConfig(JSONObject(config))

        // the unnamed network is skipped; the marketplace adapter is added
        assertEquals(listOf("UnityAds", "FyberMarketplace"), parsed.adapterConfigurations.map { it.canonicalName })
        assertEquals("g1", parsed.adapterConfigurations[0].getValue("game_id"))

        // the unreadable placement is left out
        assertEquals(setOf(1001, 1002), parsed.placements.keys)
        val inter = parsed.placements.getValue(1001)
        assertEquals(Constants.AdType.INTERSTITIAL, inter.adType)
        // exchange_fallback false turns off fallback to the exchange but leaves fallback to
        // mediation on.
        assertFalse(inter.canFallbackToExchange())
        assertTrue(inter.canFallbackToMediation())
        val unit = inter.defaultAdUnit
        assertEquals("http://x/auction", unit.url)
        assertEquals(FallbackMode.EXCHANGE, unit.fallbackMode)
        // the ad unit's own value, then the ad type's SDK-wide value, then the caller's default
        assertEquals(3, unit.configuration.get("tta", 60))
        // fill_cooldown_time is absent from the ad unit, so the SDK-wide interstitial value of 30
        // beats the default of 120.
        assertEquals(30, unit.configuration.get("fill_cooldown_time", 120))
        // No level sets auction_request_timeout, so the caller's 5 comes back.
        assertEquals(5, unit.configuration.get("auction_request_timeout", 5))
        // instance settings fall back to the network's settings for the ad type
        assertEquals(4, unit.networks[0].fetchTimeoutSeconds())
        // The second instance's network_type of 4 maps to NON_TRADITIONAL.
        assertEquals(NetworkModel.NON_TRADITIONAL, unit.networks[1].networkType)

        val rewarded = parsed.placements.getValue(1002).defaultAdUnit
        // An ad unit without auction_url gets an empty url, and without fallback_mode it gets the
        // waterfall mode.
        assertEquals("", rewarded.url)
        assertEquals(FallbackMode.WATERFALL, rewarded.fallbackMode)

        // 1101 is listed in disabled_events, so its key reads false over the default of true.
        assertEquals(false, parsed.sdkConfig.eventsConfiguration().get("1101", true))
        // Nested exchange_data objects and arrays come back as a Map and a List.
        assertEquals(listOf(1, 2), (parsed.exchangeData["k"] as Map<*, *>)["a"])
    }
}
