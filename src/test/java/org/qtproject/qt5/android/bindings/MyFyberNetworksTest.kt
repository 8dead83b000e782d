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
 * Vungle, Mintegral and Verve (HyBid) from the app's calls, as the Qt side makes them: one run of the host (the SDK
 * starts once per process) whose output each test reads for its job. Before each network's turn the host turns off
 * every other instance of the ad unit.
 */
@RunWith(RobolectricTestRunner::class)
class MyFyberNetworksTest {
    /**
     * One shared run, built on first read, because the SDK starts once per process.
     */
    companion object {
        /** Shows the interstitial loaded, turning the next instance on before the close (whose reload it serves). */
        private fun interstitial(next: String) =
            "MyQtActivity.showInterstitial\nsleep 1000\nclick\nsleep 500\n${StandInInstances.only("10011", next)}close\nsleep 6000\n"

        /**
         * The rewarded is shown 12 s after the request.
         */
        private fun rewarded(instance: String) =
            "${StandInInstances.only("10021", instance)}MyFyber.requestFyberRewarded\nsleep 12000\nMyQtActivity.showRewarded\nsleep 1000\nclick\nsleep 500\nclose\nsleep 1500\n"

        private fun banner(instance: String) =
            "${StandInInstances.only("10031", instance)}MyFyber.aboutToQuit\nsleep 500\nMyFyber.requestFyberBanner\nsleep 8000\n" +
                // MyFyber hides and shows a reloaded banner again on its own timers: they run first
                "wait 200\nMyQtActivity.showBannerAd true 10 20 320 50\nsleep 1500\nclick\nsleep 1000\n"

        val output: String by lazy {
            val bytes = ByteArrayOutputStream()
            val out = PrintStream(bytes, true)
            QtHost.startStandIns(out)
            // Vungle's interstitial is on before initAds, which requests the first interstitial.
            // The 12 s sleep follows initAds, while every network starts.
            val input = "auction 10011 nofill\nauction 10021 nofill\n" + StandInInstances.only("10011", "Vungle_Interstitial") +
                "MyFyber.initAds\nsleep 12000\n" +
                "MyFyber.revokePersonalizedAdsPermission\nsleep 500\nMyFyber.setConsent true\nsleep 500\n" +
                // the interstitial again, should the one asked for at the start (while every network starts) have run out of time
                "MyFyber.loadInterstitial\nsleep 8000\n" +
                interstitial("Mintegral_Interstitial") + interstitial("none") +
                rewarded("Vungle_Rewarded") + rewarded("Mintegral_Rewarded") + rewarded("Verve_Rewarded") +
                banner("Vungle_Banner") + banner("Mintegral_Banner") + banner("Verve_Banner") +
                // auctions the ad server answers: the networks bid
                "auction 10011 auto\nauction 10021 auto\nMyFyber.loadInterstitial\nsleep 11000\nMyFyber.requestFyberRewarded\nsleep 11000\n"
            // The finally block restores the automatic answers and turns on every instance of the
            // listed ad units, even if the run throws.
            try {
                QtHost(out).run(BufferedReader(StringReader(input)))
            } finally {
                AdServer.answer("10011", "auto")
                AdServer.answer("10021", "auto")
                StandInInstances.adUnits.values.flatten().forEach { StandInAds.setFill(it, true) }
            }
            bytes.toString()
        }
    }

    @Test
    fun job1EachNetworkStartsWithItsNameAndVersion() {
        for (network in listOf("Vungle,6.12.1", "Mintegral,16.5.21", "Verve,2.21.0")) {
            assertTrue(output, output.contains("onNetworkStarted ($network)"))
        }
    }

    @Test
    fun job2EachNetworkServesTheInterstitialRewardedAndBanner() {
        // These sequences have no fill line to anchor them, because the first interstitial is
        // loaded during initAds.
        for (ad in listOf("Vungle ad Vungle_Interstitial", "Mintegral interstitial Mintegral_Interstitial")) {
            assertInOrder(output, "onAvailable -> Fyber Interstitial", "onShow -> Fyber  Interstitial", "clicked $ad",
                "onAdClicked -> Fyber  Interstitial", "closed $ad", "onHide -> Fyber  Interstitial")
        }
        for (ad in listOf("Vungle ad Vungle_Rewarded", "Mintegral rewarded Mintegral_Rewarded", "HyBid rewarded Verve_Rewarded")) {
            assertInOrder(output, "onAvailable -> Fyber Rewarded", "onShow -> Fyber Rewarded", "clicked $ad",
                "onAdClicked -> Fyber Rewarded", "closed $ad", "onCompletion (true) -> Fyber  Rewarded", "setAdRewardedCompleted")
        }
        for (banner in listOf("Vungle banner Vungle_Banner", "Mintegral banner Mintegral_Banner", "HyBid banner zone Verve_Banner")) {
            assertInOrder(output, "onAdLoaded -> Fyber Banner", "onAdDisplayed -> Fyber Banner", "clicked banner $banner",
                "onAdClicked -> Fyber Banner")
        }
    }

    @Test
    fun job3EachNetworkBidsInTheAuctions() {
        // Unit 10011 lists Vungle and Mintegral as bidders. Rewarded unit 10021 also lists Verve.
        assertInOrder(output, "> auction 10011 auto", "unit=10011", "Vungle:Vungle_Interstitial,Mintegral:Mintegral_Interstitial")
        assertInOrder(output, "> auction 10021 auto", "unit=10021", "Vungle:Vungle_Rewarded,Mintegral:Mintegral_Rewarded,Verve:Verve_Rewarded")
    }

    @Test
    fun job4ConsentRevokedAndGrantedReachesEachStartedSdk() {
        // Each SDK must log the opt-out after the revoke call and the opt-in only after setConsent
        // true.
        assertInOrder(output, "> MyFyber.revokePersonalizedAdsPermission", "log Vungle: GDPR consent OPTED_OUT",
            "> MyFyber.setConsent true", "log Vungle: GDPR consent OPTED_IN")
        assertInOrder(output, "> MyFyber.revokePersonalizedAdsPermission", "log Mintegral: GDPR consent 0",
            "> MyFyber.setConsent true", "log Mintegral: GDPR consent 1")
        assertInOrder(output, "> MyFyber.revokePersonalizedAdsPermission", "log HyBid: GDPR consent denied",
            "> MyFyber.setConsent true", "log HyBid: GDPR consent granted")
    }
}
