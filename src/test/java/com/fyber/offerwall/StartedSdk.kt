package com.fyber.offerwall

import android.app.Activity
import android.os.Looper
import com.fyber.FairBid
import com.fyber.fairbid.ads.mediation.MediatedNetwork
import com.fyber.fairbid.ads.mediation.MediationStartedListener
import org.junit.Assert.assertTrue
import org.qtproject.qt5.android.host.AdServer
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Tests' SDK: started once for the whole test run (the object graph is one per process) for app
 * 120001 against the ad-server stand-in, as the app starts it.
 */
internal object StartedSdk {
    private val serverOutput = ByteArrayOutputStream()

    /** What the start listener heard: "started <network>" or "failed <network>: <reason>". */
    val networks: MutableList<String> = CopyOnWriteArrayList()

    val state: SessionState
        get() = SessionState.instance.value

    @Synchronized
    fun start(): StartedSdk {
        if (!state.fairBidState.isFairBidSdkStartedOrStarting()) {
            val base = AdServer.start(PrintStream(serverOutput, true))
            System.setProperty("fairbid.config.endpoint", "$base/config")
            System.setProperty("fairbid.events.endpoint", "$base/event")
            System.setProperty("fairbid.exchange.endpoint", "$base/auction")
            val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
            FairBid.configureForAppId("120001").withMediationStartedListener(object : MediationStartedListener {
                override fun onNetworkStarted(network: MediatedNetwork) {
                    networks.add("started ${network.name}")
                }

                override fun onNetworkFailedToStart(network: MediatedNetwork, errorMessage: String) {
                    networks.add("failed ${network.name}: $errorMessage")
                }
            }).start(activity)
        }
        return this
    }

    /** The stand-in's lines so far. */
    fun serverLog(): String = synchronized(serverOutput) { serverOutput.toString() }

    /** Runs the main looper until [done] holds (at most [timeoutMs]). */
    fun await(timeoutMs: Long = 10_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            assertTrue("timed out waiting", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }
}
