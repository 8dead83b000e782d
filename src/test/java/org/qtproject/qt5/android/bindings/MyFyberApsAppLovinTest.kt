package org.qtproject.qt5.android.bindings

import com.fyber.fairbid.adapters.APSAdapter
import org.junit.Test
import org.junit.runner.RunWith
import org.qtproject.qt5.android.host.AdServer
import org.qtproject.qt5.android.host.QtHost
import org.qtproject.qt5.android.host.StandInAds
import org.robolectric.RobolectricTestRunner
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.io.StringReader

/**
 * Amazon APS and AppLovin from the app's calls, as the Qt side makes them: one run of the host (the
 * SDK starts once per process) whose output each test reads for its job. Before each network's turn
 * the host turns off every other instance of the ad unit. Halfway through, the integrator's code
 * sets an APS slot loader that answers each slot with a bid at price point "p2" of the ad server's
 * `meta_data` table (2.5).
 */
@RunWith(RobolectricTestRunner::class)
class MyFyberApsAppLovinTest {
    companion object {
        /**
         * The host reads this marker line like any other. The reader below acts on it, so loads
         * before it run without a slot loader.
         */
        private const val SET_SLOT_LOADER = "# the integrator sets its APS slot loader"

        /** The slot loader an integrator sets: it hands each slot's bid (whose bid info, here, is the slot) to APSAdapter. */
        private val slotLoader = object : APSAdapter.SlotLoader {
            // The bid info is the slot uuid itself, and every bid uses price point "p2".
            override fun loadAPSInterstitialSlot(slotUuid: String) = APSAdapter.onBidReceived(slotUuid, slotUuid, "p2")
            override fun loadAPSRewardedSlot(slotUuid: String) = APSAdapter.onBidReceived(slotUuid, slotUuid, "p2")
            override fun loadAPSBannerSlot(slotUuid: String, width: Int, height: Int) = APSAdapter.onBidReceived(slotUuid, slotUuid, "p2")
        }

        /** Shows the interstitial loaded, turning the next instance on before the close (whose reload it serves). */
        private fun interstitial(next: String) =
            "MyQtActivity.showInterstitial\nsleep 1000\nclick\nsleep 500\n${StandInInstances.only("10011", next)}close\nsleep 4000\n"

        private fun rewarded(instance: String) =
            "${StandInInstances.only("10021", instance)}MyFyber.requestFyberRewarded\nsleep 4000\nMyQtActivity.showRewarded\nsleep 1000\nclick\nsleep 500\nclose\nsleep 1500\n"

        private fun banner(instance: String) =
            "${StandInInstances.only("10031", instance)}MyFyber.aboutToQuit\nsleep 500\nMyFyber.requestFyberBanner\nsleep 4000\nwait 200\n" +
                "MyQtActivity.showBannerAd true 10 20 320 50\nsleep 1500\nclick\nsleep 1000\n"

        val output: String by lazy {
            val bytes = ByteArrayOutputStream()
            val out = PrintStream(bytes, true)
            QtHost.startStandIns(out)
            // Both auctions answer without fill, so waterfall instances serve. Only the APS
            // interstitial slot is on at first, so the load made by initAds fails for lack of a
            // slot loader.
            val input = "auction 10011 nofill\nauction 10021 nofill\n" + StandInInstances.only("10011", "aps_interstitial_slot") +
                "MyFyber.initAds\nsleep 6000\n" +
                "MyFyber.revokePersonalizedAdsPermission\nsleep 500\nMyFyber.setConsent true\nsleep 500\n" +
                "$SET_SLOT_LOADER\nMyFyber.loadInterstitial\nsleep 4000\n" +
                interstitial("applovin_interstitial") + interstitial("none") +
                rewarded("aps_rewarded_slot") + rewarded("applovin_rewarded") +
                banner("aps_banner_slot") + banner("applovin_banner")
            val reader = object : BufferedReader(StringReader(input)) {
                // Sets the loader exactly when the marker is read, tying it to that point in the
                // script rather than to test start.
                override fun readLine(): String? = super.readLine().also { if (it == SET_SLOT_LOADER) APSAdapter.slotLoader = slotLoader }
            }
            try {
                QtHost(out).run(reader)
            } finally {
                // The finally block undoes every change: no loader, automatic auction answers, and
                // fill restored for all instances, even if the run throws.
                APSAdapter.slotLoader = null
                AdServer.answer("10011", "auto")
                AdServer.answer("10021", "auto")
                StandInInstances.adUnits.values.flatten().forEach { StandInAds.setFill(it, true) }
            }
            bytes.toString()
        }
    }

    @Test
    fun job1BothNetworksStartWithTheirNameAndVersion() {
        assertInOrder(output, "onNetworkStarted (AppLovin,12.1.0)")
        assertInOrder(output, "onNetworkStarted (Amazon,aps-android-9.8.2)")
    }

    @Test
    fun job2AppLovinServesTheInterstitialRewardedAndBanner() {
        assertInOrder(output, "log AppLovinSdk: load zone applovin_interstitial", "onAvailable -> Fyber Interstitial",
            "onShow -> Fyber  Interstitial", "clicked AppLovin interstitial", "onAdClicked -> Fyber  Interstitial",
            "closed AppLovin interstitial", "onHide -> Fyber  Interstitial")
        assertInOrder(output, "log AppLovinSdk: preload rewarded zone applovin_rewarded", "onAvailable -> Fyber Rewarded",
            "onShow -> Fyber Rewarded", "clicked AppLovin rewarded", "onAdClicked -> Fyber Rewarded", "closed AppLovin rewarded",
            "onCompletion (true) -> Fyber  Rewarded", "setAdRewardedCompleted")
        assertInOrder(output, "log AppLovinSdk: load banner zone applovin_banner", "onAdLoaded -> Fyber Banner",
            "onAdDisplayed -> Fyber Banner AppLovin", "clicked banner AppLovin banner applovin_banner", "onAdClicked -> Fyber Banner")
    }

    @Test
    fun job4ApsFailsWithoutTheIntegratorsSlotLoaderAndWithItServesItsBids() {
        // Both the failure and the resulting onUnavailable come before the script's own
        // loadInterstitial, when no slot loader is set yet.
        assertInOrder(output, "Fetch was not successful for Amazon - Reason: FetchFailure{errorType=INTERNAL, message=bidInfo callback handler missing}",
            "onUnavailable -> Fyber  Interstitial", "> MyFyber.loadInterstitial")
        // after its show, a fetch asks for a new bid (here without fill) rather than answering with the ad shown
        assertInOrder(output, "> MyFyber.loadInterstitial", "log AmazonAPS: fetch interstitial aps_interstitial_slot",
            "onAvailable -> Fyber Interstitial", "onShow -> Fyber  Interstitial", "clicked Amazon interstitial",
            "onAdClicked -> Fyber  Interstitial", "closed Amazon interstitial", "onHide -> Fyber  Interstitial",
            "closed AppLovin interstitial", "log AmazonAPS: fetch interstitial aps_interstitial_slot",
            "Fetch was not successful for Amazon - Reason: FetchFailure{errorType=NO_FILL", "onUnavailable -> Fyber  Interstitial")
        assertInOrder(output, "log AmazonAPS: fetch interstitial aps_rewarded_slot", "onAvailable -> Fyber Rewarded",
            "onShow -> Fyber Rewarded", "clicked Amazon interstitial", "closed Amazon interstitial",
            "onCompletion (true) -> Fyber  Rewarded", "setAdRewardedCompleted")
        assertInOrder(output, "log AmazonAPS: fetch banner aps_banner_slot", "onAdLoaded -> Fyber Banner",
            "onAdDisplayed -> Fyber Banner Amazon", "clicked banner Amazon banner", "onAdClicked -> Fyber Banner")
    }

    @Test
    fun job5ConsentRevokedAndGrantedReachesAppLovin() {
        // Each consent change must reach AppLovin in the order the app made it.
        assertInOrder(output, "> MyFyber.revokePersonalizedAdsPermission", "log AppLovinSdk: GDPR user consent false",
            "> MyFyber.setConsent true", "log AppLovinSdk: GDPR user consent true")
    }
}
