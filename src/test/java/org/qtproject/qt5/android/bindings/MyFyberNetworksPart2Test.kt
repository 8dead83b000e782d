package org.qtproject.qt5.android.bindings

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
 * Chartboost, HyprMX, InMobi and ironSource from the app's calls, as the Qt side makes them: one
 * run of the host (the SDK starts once per process) whose output each test reads for its job.
 * Before each network's turn the host turns off every other instance.
 */
@RunWith(RobolectricTestRunner::class)
class MyFyberNetworksPart2Test {
    /**
     * All tests share one output string, built on first read, because the SDK starts only once per
     * process and cannot be run again for each test.
     */
    companion object {
        /** Host lines that leave [instance] the only instance that fills. */
        private fun only(instance: String) = "fill all off\nfill $instance on\n"

        /** Shows the interstitial loaded, turning the next instance on before the close (whose reload it serves). */
        private fun interstitial(next: String) =
            "MyQtActivity.showInterstitial\nsleep 1000\nclick\nsleep 500\n${only(next)}close\nsleep 4000\n"

        /**
         * The instance is turned on before the request, so this rewarded load can only be served
         * by it.
         */
        private fun rewarded(instance: String) =
            "${only(instance)}MyFyber.requestFyberRewarded\nsleep 4000\nMyQtActivity.showRewarded\nsleep 1000\nclick\nsleep 500\nclose\nsleep 1500\n"

        /** The banner served first (requested), then each next one at its refresh, 30 s on. */
        private fun banner(instance: String, first: Boolean) = only(instance) +
            (if (first) "MyFyber.requestFyberBanner\nsleep 4000\nMyQtActivity.showBannerAd true 10 20 320 50\n" else "wait 31000\nsleep 4000\n") +
            "sleep 1500\nclick\nsleep 1000\n"

        /**
         * Whichever test reads output first runs the whole script. The other tests only search the
         * text it left, so no test may depend on running first.
         */
        val output: String by lazy {
            val bytes = ByteArrayOutputStream()
            // Autoflush makes every line the host prints reach bytes before toString reads it.
            val out = PrintStream(bytes, true)
            QtHost.startStandIns(out)
            // Answering no fill for units 10011 and 10021 keeps bids out, so the interstitial and
            // rewarded come from the instance the fill lines turn on. cb_interstitial is on before
            // initAds because initAds requests the first interstitial, and the first
            // interstitial() shows that one.
            val input = "auction 10011 nofill\nauction 10021 nofill\n" + only("cb_interstitial") +
                "MyFyber.initAds\nsleep 6000\n" +
                "MyFyber.revokePersonalizedAdsPermission\nsleep 500\nMyFyber.setConsent true\nsleep 500\n" +
                interstitial("hyprmx_interstitial") + interstitial("1500153") + interstitial("is_interstitial") + interstitial("none") +
                rewarded("cb_rewarded") + rewarded("hyprmx_rewarded") + rewarded("1500253") + rewarded("is_rewarded") +
                banner("hyprmx_banner", true) + banner("1500353", false) + banner("is_banner", false) +
                // InMobi's bids beat the ironSource waterfall fill: its markup serves, then (1500155 off) its other bid's markup
                // gets no fill from InMobi and the waterfall's ironSource serves
                "auction 10011 auto\n" + only("is_interstitial") + "fill 1500155 on\nfill 1500156 on\nMyFyber.loadInterstitial\nsleep 5000\n" +
                "MyQtActivity.showInterstitial\nsleep 1000\nfill 1500155 off\nclose\nsleep 5000\n" +
                "MyQtActivity.showInterstitial\nsleep 1000\nclose\nsleep 1000\n"
            // The finally block restores the automatic answers and full fill even if the host
            // throws, so later classes in the same process see the default setup.
            try {
                QtHost(out).run(BufferedReader(StringReader(input)))
            } finally {
                AdServer.answer("10011", "auto")
                AdServer.answer("10021", "auto")
                StandInAds.setFill("all", true)
            }
            bytes.toString()
        }
    }

    @Test
    fun job1EachNetworkStartsWithItsNameAndVersion() {
        // Each name and version must match the text that onNetworkStarted prints.
        for (network in listOf("Chartboost,9.3.1", "HyprMX,6.2.3", "InMobi,10.6.2", "ironSource,7.5.1")) {
            assertTrue(output, output.contains("onNetworkStarted ($network)"))
        }
    }

    @Test
    fun job2EachNetworkServesTheInterstitialRewardedAndBanner() {
        // (instance, the ad the host clicks and closes, whether the SDK reports clicks: HyprMX's placements do not)
        for ((instance, ad, clicks) in listOf(Triple("cb_interstitial", "Chartboost interstitial cb_interstitial", true),
                Triple("hyprmx_interstitial", "HyprMX hyprmx_interstitial", false), Triple("1500153", "InMobi 1500153", true),
                Triple("is_interstitial", "ironSource interstitial is_interstitial", true))) {
            // The spread inserts the onAdClicked line only for networks whose SDK reports clicks,
            // so the sequence has six or seven entries. The double space in "Fyber  Interstitial"
            // is part of the expected text.
            assertInOrder(output, "> fill $instance on", "onAvailable -> Fyber Interstitial", "onShow -> Fyber  Interstitial", "clicked $ad",
                *listOfNotNull("onAdClicked -> Fyber  Interstitial".takeIf { clicks }).toTypedArray(), "closed $ad", "onHide -> Fyber  Interstitial")
        }
        for ((instance, ad, clicks) in listOf(Triple("cb_rewarded", "Chartboost rewarded cb_rewarded", true),
                Triple("hyprmx_rewarded", "HyprMX hyprmx_rewarded", false), Triple("1500253", "InMobi 1500253", true),
                Triple("is_rewarded", "ironSource rewarded is_rewarded", true))) {
            assertInOrder(output, "> fill $instance on", "onAvailable -> Fyber Rewarded", "onShow -> Fyber Rewarded", "clicked $ad",
                *listOfNotNull("onAdClicked -> Fyber Rewarded".takeIf { clicks }).toTypedArray(), "closed $ad",
                "onCompletion (true) -> Fyber  Rewarded", "setAdRewardedCompleted")
        }
        // each banner is placed in MyFyber's container: the host clicks the banner on screen
        assertInOrder(output, "> fill hyprmx_banner on", "onAdLoaded -> Fyber Banner", "onAdDisplayed -> Fyber Banner HyprMX")
        for ((instance, banner) in listOf("hyprmx_banner" to "HyprMX banner hyprmx_banner", "1500353" to "InMobi banner 1500353",
                "is_banner" to "ironSource banner is_banner")) {
            // substringBefore(' ') keeps the network name, for example "InMobi banner 1500353"
            // gives "InMobi".
            assertInOrder(output, "> fill $instance on", "onAdDisplayed -> Fyber Banner ${banner.substringBefore(' ')}", "clicked banner $banner",
                "onAdClicked -> Fyber Banner")
        }
    }

    @Test
    fun job3HyprMxsRewardedCompletesAndRewards() {
        assertInOrder(output, "> fill hyprmx_rewarded on", "log HyprMX: load hyprmx_rewarded", "onAvailable -> Fyber Rewarded",
            "log HyprMX: show hyprmx_rewarded", "closed HyprMX hyprmx_rewarded", "onCompletion (true) -> Fyber  Rewarded",
            "setAdRewardedCompleted")
    }

    @Test
    fun job4InMobiWinsTheAuctionWithItsMarkupAndItsNoFillGoesBackToTheWaterfall() {
        // The first winning price is 1.25 and the second is 1.2. The trailing space in "log
        // InMobi: load " matches the second load whatever instance it names.
        assertInOrder(output, "> auction 10011 auto", "-> 200 programmatic winner InMobi 1.25", "log InMobi: load 1500155 with markup of",
            "onAvailable -> Fyber Interstitial", "closed InMobi 1500155",
            "-> 200 programmatic winner InMobi 1.2", "log InMobi: load ", "onFetchError() triggered - NO_FILL",
            "Fetch failed for network: InMobi", "Waterfall fallback - Falling back to mediation winner",
            "onAvailable -> Fyber Interstitial", "closed ironSource interstitial is_interstitial")
    }

    @Test
    fun job5ConsentRevokedAndGrantedReachesEachStartedNetwork() {
        // This checks that both markers are present and in this order. Without it, substringAfter
        // and substringBefore would return the whole output when a marker is missing, and the
        // slices below would still pass.
        assertInOrder(output, "> MyFyber.revokePersonalizedAdsPermission", "> MyFyber.setConsent true")
        // The revoked slice runs from the revoke call to the grant. The granted slice runs from
        // the grant to the first interstitial show.
        val revoked = output.substringAfter("> MyFyber.revokePersonalizedAdsPermission").substringBefore("> MyFyber.setConsent true")
        val granted = output.substringAfter("> MyFyber.setConsent true").substringBefore("> MyQtActivity.showInterstitial")
        for (line in listOf("Chartboost: consent gdpr=NON_BEHAVIORAL", "HyprMX: consent CONSENT_DECLINED",
                "InMobi: consent {\"gdpr_consent_available\":false}", "ironSource: consent false")) {
            assertTrue(revoked, revoked.contains(line))
        }
        for (line in listOf("Chartboost: consent gdpr=BEHAVIORAL", "HyprMX: consent CONSENT_GIVEN",
                "InMobi: consent {\"gdpr_consent_available\":true}", "ironSource: consent true")) {
            assertTrue(granted, granted.contains(line))
        }
    }
}
