/*
 * Builds one host script that moves a single filling instance through the interstitial (10011),
 * rewarded (10021) and banner (10031) ad units, network by network. Each step uses the host lines
 * from `StandInInstances.only` and then shows, clicks and closes the ad. The script runs once,
 * when `output` is first read. It is followed by a programmatic part in which each bidder alone
 * wins the interstitial auction. A `finally` block puts back the auto auction answers and every
 * instance's fill. Each test searches the shared output for lines in order, anchored at the echoed
 * input that began that network's turn.
 */
package org.qtproject.qt5.android.bindings

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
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
 * Meta, myTarget, Ogury, Pangle and Tapjoy from the app's calls, as the Qt side makes them: one run
 * of the host (the SDK starts once per process) whose output each test reads for its job. Before
 * each network's turn the host turns off every other instance of the ad unit.
 */
@RunWith(RobolectricTestRunner::class)
class MyFyberNetworksPart3Test {
    /**
     * The helpers return raw host lines, each ending in a newline, so they can be joined by plain
     * concatenation.
     */
    companion object {
        /** Shows the interstitial loaded, turning the next instance on before the close (whose reload it serves). */
        private fun interstitial(next: String) =
            "MyQtActivity.showInterstitial\nsleep 1000\nclick\nsleep 500\n${StandInInstances.only("10011", next)}close\nsleep 4000\n"

        /**
         * The instance is turned on before the request, so the rewarded load that follows, given 4
         * s, is served by it.
         */
        private fun rewarded(instance: String) =
            "${StandInInstances.only("10021", instance)}MyFyber.requestFyberRewarded\nsleep 4000\nMyQtActivity.showRewarded\nsleep 1000\nclick\nsleep 500\nclose\nsleep 1500\n"

        // (the wait lets MyFyber's hide and re-show of a reloaded banner run before the Qt side places it)
        private fun banner(instance: String) =
            "${StandInInstances.only("10031", instance)}MyFyber.aboutToQuit\nsleep 500\nMyFyber.requestFyberBanner\nsleep 4000\nwait 200\n" +
                "MyQtActivity.showBannerAd true 10 20 320 50\nsleep 1500\nclick\nsleep 1000\n"

        /**
         * The first test to read `output` runs the whole script; later tests only search the
         * cached text.
         */
        val output: String by lazy {
            val bytes = ByteArrayOutputStream()
            // Autoflush sends each printed line straight into `bytes`.
            val out = PrintStream(bytes, true)
            QtHost.startStandIns(out)
            // Both auctions start answered with no fill. Only instance 120001_1001 fills before
            // `initAds`, so the first interstitial comes from it. Each interstitial then turns on
            // the next instance for its reload: 130011, Ogury, Pangle, Tapjoy, and finally "none".
            // The auctions for 10011 go back to auto only for the programmatic part. Its bidders
            // win in turn as 120001_2001 is followed by 130012, Pangle PMN, Tapjoy PMN and then
            // none.
            val input = "auction 10011 nofill\nauction 10021 nofill\n" + StandInInstances.only("10011", "120001_1001") +
                "MyFyber.initAds\nsleep 6000\n" +
                "MyFyber.revokePersonalizedAdsPermission\nsleep 500\nMyFyber.setConsent true\nsleep 500\n" +
                interstitial("130011") + interstitial("ogury_interstitial") + interstitial("pangle_interstitial") +
                interstitial("Tapjoy_Interstitial") + interstitial("none") +
                rewarded("120001_1002") + rewarded("130021") + rewarded("ogury_rewarded") + rewarded("pangle_rewarded") + rewarded("Tapjoy_Rewarded") +
                banner("120001_1003") + banner("130031") + banner("ogury_banner") + banner("pangle_banner") +
                // programmatic: each bidder alone wins the auction in turn and its markup is loaded
                "auction 10011 auto\n" + StandInInstances.only("10011", "120001_2001") + "MyFyber.loadInterstitial\nsleep 5000\n" +
                listOf("130012", "pangle_pmn_interstitial", "Tapjoy_PMN_Interstitial", "none").joinToString("") {
                    "MyQtActivity.showInterstitial\nsleep 1000\n${StandInInstances.only("10011", it)}close\nsleep 5000\n"
                }
            // The script runs on the calling thread until the reader is exhausted.
            try {
                QtHost(out).run(BufferedReader(StringReader(input)))
            } finally {
                // These run even if the host throws, so later runs in the process find both units
                // auctioning automatically again.
                AdServer.answer("10011", "auto")
                AdServer.answer("10021", "auto")
                // `adUnits` maps each ad unit to its instances; flattening turns every instance's
                // fill back on, undoing each `only` call.
                StandInInstances.adUnits.values.flatten().forEach { StandInAds.setFill(it, true) }
            }
            // All output is already flushed into `bytes`.
            bytes.toString()
        }
    }

    @Test
    fun job1EachNetworkStartsWithItsNameAndVersion() {
        // Each entry is the network's name and version exactly as its start line prints them.
        for (network in listOf("Meta Audience Network,6.16.0", "myTarget,5.20.0", "Ogury,5.6.0", "Pangle,5.8.0.6", "Tapjoy,13.2.1")) {
            assertTrue(output, output.contains("onNetworkStarted ($network)"))
        }
    }

    @Test
    fun job2EachNetworkServesTheInterstitialRewardedAndBanner() {
        // Each pair links the instance that was turned on to the name its ad uses in the host's
        // click and close lines.
        for ((instance, ad) in listOf("120001_1001" to "Meta interstitial 120001_1001", "130011" to "myTarget interstitial 130011",
                "ogury_interstitial" to "Ogury interstitial ogury_interstitial", "pangle_interstitial" to "Pangle interstitial pangle_interstitial",
                "Tapjoy_Interstitial" to "Tapjoy Tapjoy_Interstitial")) {
            // The search starts at that instance's echoed fill line, so an earlier network's lines
            // cannot satisfy it.
            assertInOrder(output, "> fill $instance on", "onAvailable -> Fyber Interstitial", "onShow -> Fyber  Interstitial", "clicked $ad",
                "onAdClicked -> Fyber  Interstitial", "closed $ad", "onHide -> Fyber  Interstitial")
        }
        for ((instance, ad) in listOf("120001_1002" to "Meta rewarded video 120001_1002", "130021" to "myTarget rewarded 130021",
                "ogury_rewarded" to "Ogury opt-in video ogury_rewarded", "pangle_rewarded" to "Pangle rewarded pangle_rewarded",
                "Tapjoy_Rewarded" to "Tapjoy Tapjoy_Rewarded")) {
            // For rewarded ads, completion and the reward must follow the close.
            assertInOrder(output, "> fill $instance on", "onAvailable -> Fyber Rewarded", "onShow -> Fyber Rewarded", "clicked $ad",
                "onAdClicked -> Fyber Rewarded", "closed $ad", "onCompletion (true) -> Fyber  Rewarded", "setAdRewardedCompleted")
        }
        // each banner is placed in MyFyber's container: the host clicks the banner on screen
        for ((instance, banner) in listOf("120001_1003" to "Meta banner 120001_1003", "130031" to "myTarget banner 130031",
                "ogury_banner" to "Ogury banner ogury_banner", "pangle_banner" to "Pangle banner pangle_banner")) {
            // The script requests banners only for these four instances.
            assertInOrder(output, "> fill $instance on", "onAdLoaded -> Fyber Banner", "onAdDisplayed -> Fyber Banner", "clicked banner $banner",
                "onAdClicked -> Fyber Banner")
        }
    }

    @Test
    fun job3EachBidderWinsTheAuctionWithItsTokenAndLoadsItsMarkup() {
        // Each four-string list is split into its parts by the list's `component1` to
        // `component4`.
        for ((network, token, price, load) in listOf(
                listOf("Meta", "meta-", "1.45", "MetaCachedInterstitialAd - loadPmn() called. PMN = PMNAd{markup=meta-bid-interstitial}"),
                listOf("MyTarget", "mytarget-", "1.4", "log myTarget: load interstitial slot 130012 from bid"),
                listOf("Pangle", "pangle-", "1.35", "log Pangle: load interstitial pangle_pmn_interstitial with ad string"),
                listOf("Tapjoy", "tapjoy-", "1.3", "log Tapjoy: request content Tapjoy_PMN_Interstitial with auction data tapjoy-bid-interstitial"))) {
            // For Meta, for example, the bid's session must start with "meta-", Meta must win at
            // 1.45, and its cached ad must then load the markup "meta-bid-interstitial". The
            // winning prices fall from 1.45 to 1.3 in the order the bidders were turned on.
            assertInOrder(output, "> auction 10011 auto", "top bid's pmn_session=$token", "-> 200 programmatic winner $network $price", load,
                "onAvailable -> Fyber Interstitial", "onShow -> Fyber  Interstitial")
        }
    }

    @Test
    fun job4ConsentRevokedAndGrantedReachesEachStartedNetwork() {
        // If a marker is missing, `substringAfter` and `substringBefore` return their whole input,
        // so the slice grows wider rather than failing here.
        val revoked = output.substringAfter("> MyFyber.revokePersonalizedAdsPermission").substringBefore("> MyFyber.setConsent true")
        // The granted slice ends at the first interstitial show, which comes right after consent
        // is given.
        val granted = output.substringAfter("> MyFyber.setConsent true").substringBefore("> MyQtActivity.showInterstitial")
        // The values differ by network: Pangle reports 1 when consent is revoked and 0 when it is
        // given, while Tapjoy reports the reverse.
        for (line in listOf("myTarget: user consent false", "Ogury: consent false from CUSTOM", "Pangle: GDPR consent 1", "Tapjoy: user consent 0")) {
            assertTrue(revoked, revoked.contains(line))
        }
        for (line in listOf("myTarget: user consent true", "Ogury: consent true from CUSTOM", "Pangle: GDPR consent 0", "Tapjoy: user consent 1")) {
            assertTrue(granted, granted.contains(line))
        }
        // Meta's adapter passes no GDPR consent (its data-processing option follows the CPRA opt-out)
        assertFalse(revoked, revoked.contains("MetaAudienceNetwork:"))
    }
}
