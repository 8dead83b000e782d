/*
 * Checks the ad-transparency events the started SDK sends: a local collector HttpServer on /event
 * queues the first event of each posted batch, and the fairbid.events.endpoint property is pointed
 * at it for the test and restored afterwards. events() idles the main looper while polling that
 * queue and keeps only the wanted event ids. One test shows an interstitial and reads its metadata
 * and screenshot events, one calls the reporter directly with three kinds of content, and one
 * parses an AdTransparencyConfiguration.
 */
package com.fyber.offerwall

import android.app.Activity
import android.os.Looper
import com.fyber.fairbid.ads.Interstitial
import com.fyber.fairbid.adtransparency.interceptors.MetadataReport
import com.fyber.fairbid.common.lifecycle.AdDisplay
import com.fyber.fairbid.internal.Constants.AdType
import com.fyber.fairbid.mediation.Network
import com.fyber.fairbid.mediation.request.MediationRequest
import com.fyber.fairbid.sdk.configs.adtransparency.AdTransparencyConfiguration
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** Ad transparency on the started SDK (app 120001: metadata and screenshots on for UnityAds). */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = [StartedSdk.OWN_SANDBOX])
class AdTransparencyTest {
    private val state = StartedSdk.state()
    /**
     * Blocking queue, filled on the server's thread and polled by the test thread.
     */
    private val received = LinkedBlockingQueue<JSONObject>()

    /** The event collector for this test: it keeps the events the SDK sends. */
    private val collector = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/event") { exchange ->
            received.add(JSONObject(exchange.requestBody.readBytes().decodeToString()).getJSONArray("events").getJSONObject(0))
            // Length 2 is the byte count of the "{}" body written next.
            exchange.sendResponseHeaders(200, 2)
            exchange.responseBody.use { it.write("{}".toByteArray()) }
        }
        start()
    }
    // switched once the stand-in has answered the start event, which lets the other events go
    private val serverEndpoint = System.getProperty("fairbid.events.endpoint").also {
        StartedSdk.await { "init_timestamp" in StartedSdk.serverLog() }
        System.setProperty("fairbid.events.endpoint", "http://127.0.0.1:${collector.address.port}/event")
    }

    @After
    fun restore() {
        System.setProperty("fairbid.events.endpoint", serverEndpoint)
        collector.stop(0)
    }

    /** The params of the events of [ids] the collector gets, in their order, until there are [count]. */
    private fun events(count: Int, vararg ids: Int): List<Pair<Int, JSONObject>> {
        val events = ArrayList<Pair<Int, JSONObject>>()
        // A 20-second deadline in all; each round polls for at most 20 milliseconds.
        val end = System.currentTimeMillis() + 20_000
        while (events.size < count) {
            assertTrue("timed out: $events", System.currentTimeMillis() < end)
            // Runs tasks queued on the main looper, which would otherwise wait while the test
            // thread polls.
            shadowOf(Looper.getMainLooper()).idle()
            val event = received.poll(20, TimeUnit.MILLISECONDS) ?: continue
            // Events with other ids are taken from the queue and dropped, so a later call cannot
            // see them.
            if (event.getInt("event_id") in ids) events.add(event.getInt("event_id") to event)
        }
        return events
    }

    @Test
    fun interstitialShowReportsItsMissingMetadataAndAScreenshotAfterTheImpression() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val displays = LinkedBlockingQueue<AdDisplay>()
        // Runnable::run delivers each event inline; only show events are kept, for their
        // AdDisplay.
        state.mediationManager.adEvents.eventStream.addListener({ event ->
            (event as? AdEvents.AdShowEvent)?.adDisplay?.let(displays::add)
        }, Runnable::run)
        Interstitial.request("1001")
        StartedSdk.await { Interstitial.isAvailable("1001") }
        Interstitial.show("1001", activity)

        // Keyed by event id, so the order of the two events is not checked here.
        val events = events(2, 2902, 2901).toMap()
        // the UnityAds interceptor captures no content
        assertEquals("METADATA_NOT_CAPTURED", events.getValue(2902).getJSONObject("params").getString("reason"))
        val screenshot = events.getValue(2901).getJSONObject("params")
        // The screenshot must be triggered by the impression, as jpg at quality 80.
        assertEquals(listOf("impression", "jpg", 80), listOf("triggered_by", "screenshot_format", "screenshot_quality").map(screenshot::get))
        assertTrue(screenshot.getString("screenshot_data").length > 100)

        // the network tells of a click on its ad
        displays.poll(5, TimeUnit.SECONDS)!!.clickEventStream.sendEvent(true)
        assertEquals("click", events(1, 2901)[0].second.getJSONObject("params").getString("triggered_by"))
    }

    @Test
    fun aReportIsSentWhenItHasContentThatParsesElseTheMissingMetadataEventWithWhy() {
        val reporter = state.mediationManager.adTransparencyEventReporter
        val request = MediationRequest(AdType.INTERSTITIAL, 1001)
        // No webview content and empty load content yield the missing-metadata event with reason
        // UNKNOWN.
        reporter.reportImpressionMetadata(request, "4.0", MetadataReport(webviewInterceptorContent = null, loadInterceptorContent = ""))
        reporter.reportImpressionMetadata(request, "4.0", MetadataReport("<html>", null))
        reporter.reportImpressionMetadata(request, "4.0", MetadataReport("{\"creative\": \"c1\"}", null))

        val events = events(3, 2900, 2902)
        // Events arrive in call order: two missing-metadata events, then the one report.
        assertEquals(listOf(2902, 2902, 2900), events.map { it.first })
        assertEquals(listOf("UNKNOWN", "METADATA_PARSING_ERROR"), events.take(2).map { it.second.getJSONObject("params").getString("reason") })
        val report = events[2].second
        assertEquals("impression", report.getJSONObject("params").getString("triggered_by"))
        // The parsed webview content is nested under metadata.webview_interceptor.
        assertEquals("c1", report.getJSONObject("metadata").getJSONObject("webview_interceptor").getString("creative"))
    }

    @Test
    fun theConfigurationSwitchesEachNetworkAndAdTypeOnItsOwn() {
        val config = AdTransparencyConfiguration(JSONObject("""{"metadata": {"UnityAds": {"interstitial": true}},
            "screenshots": {"defaults": {"format": "png", "quality": 50}, "networks": {"UnityAds": {"rewarded": true, "quality": 90}}}}"""))
        // Metadata is on only for UnityAds interstitials; UnityAds banners and AppLovin get false.
        assertEquals(listOf(true, false, false), listOf(Network.UNITYADS to AdType.INTERSTITIAL, Network.UNITYADS to AdType.BANNER,
            Network.APPLOVIN to AdType.INTERSTITIAL).map { config.metadata.forNetworkAndFormat(it.first, it.second) })
        val rewarded = config.screenshots.policyFor(Network.UNITYADS, AdType.REWARDED)
        // Format falls back to the defaults' png while the network's quality 90 overrides the
        // default 50; size is 0.
        assertEquals(listOf<Any>(true, "png", 90, 0), listOf(rewarded.enabled, rewarded.format, rewarded.quality, rewarded.size))
        // Screenshots are switched per ad type, so UnityAds interstitials stay off.
        assertFalse(config.screenshots.policyFor(Network.UNITYADS, AdType.INTERSTITIAL).enabled)
        assertFalse(config.screenshots.policyFor(Network.APPLOVIN, AdType.REWARDED).enabled)
    }
}
