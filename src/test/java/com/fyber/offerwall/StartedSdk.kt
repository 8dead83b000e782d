package com.fyber.offerwall

import android.app.Activity
import android.os.Looper
import com.fyber.FairBid
import com.fyber.fairbid.ads.mediation.MediatedNetwork
import com.fyber.fairbid.ads.mediation.MediationStartedListener
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.mediation.Network
import org.junit.Assert.assertTrue
import org.qtproject.qt5.android.host.AdServer
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

/**
 * Tests' SDK: started once (the object graph is one per process) for app 120001 against the
 * ad-server stand-in, as the app starts it. Test classes using it name [OWN_SANDBOX] in their
 * `@Config(instrumentedPackages = ...)`: that gives them a Robolectric sandbox (class loader) of
 * their own, apart from the app-layer tests, which start the SDK without the stand-in.
 */
internal object StartedSdk {
    /** A package name (of no class) that gives the tests naming it a sandbox of their own. */
    const val OWN_SANDBOX = "com.fyber.offerwall.startedsdk"

    /**
     * Guarded by its own lock: serverLog synchronises on it, as ByteArrayOutputStream's own
     * methods do.
     */
    private val serverOutput = ByteArrayOutputStream()

    /** What the start listener heard: "started <network>" or "failed <network>: <reason>". */
    val networks: MutableList<String> = CopyOnWriteArrayList()

    val state: SessionState
        get() = SessionState.instance.value

    /**
     * Synchronized so that concurrent callers start the SDK only once.
     */
    @Synchronized
    fun start(): StartedSdk {
        // Later calls in the same process find the SDK started and return at once.
        if (!state.fairBidState.isFairBidSdkStartedOrStarting()) {
            val base = AdServer.start(PrintStream(serverOutput, true))
            // The SDK reads its endpoints from these properties, so they are set before start.
            System.setProperty("fairbid.config.endpoint", "$base/config")
            System.setProperty("fairbid.events.endpoint", "$base/event")
            System.setProperty("fairbid.exchange.endpoint", "$base/auction")
            val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
            FairBid.configureForAppId("120001").disableAutoRequesting().withMediationStartedListener(object : MediationStartedListener {
                override fun onNetworkStarted(network: MediatedNetwork) {
                    networks.add("started ${network.name}")
                }

                override fun onNetworkFailedToStart(network: MediatedNetwork, errorMessage: String) {
                    networks.add("failed ${network.name}: $errorMessage")
                }
            }).start(activity)
            // each configured network is reported before the test goes on (the main looper's
            // queue does not outlive a test)
            val config = await(state.mediationConfig.loadedFuture)
            // Counts the configured networks other than the marketplace, so start returns only
            // after each of them has been reported.
            await { networks.size >= config.adapterConfigurations.count { it.canonicalName != Network.FYBERMARKETPLACE.canonicalName } }
        }
        return this
    }

    /** The started SDK's object graph, once its configuration is loaded and its networks made. */
    fun state(): SessionState {
        // start() is a no-op when already started, so state() is safe to call from any test.
        start()
        await(state.mediationConfig.loadedFuture)
        await(state.adapterPool.adaptersFuture)
        return state
    }

    /** The stand-in's lines so far. */
    fun serverLog(): String = synchronized(serverOutput) { serverOutput.toString() }

    /** Runs the main looper until [done] holds (at most [timeoutMs]). */
    fun await(timeoutMs: Long = 30_000, done: () -> Boolean) {
        // The timeout is measured in wall time, not looper time.
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            // Fails the test with "timed out waiting" instead of looping forever.
            assertTrue("timed out waiting", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idle()
            // The short sleep lets background threads progress between looper runs.
            Thread.sleep(20)
        }
    }

    /**
     * Waits for [future], running the main looper meanwhile (the network stand-ins answer there)
     * after the first [holdMs] ms (networks answering late).
     */
    fun <T> await(future: SettableFuture<T>, holdMs: Long = 0): T {
        // During the hold the main looper is not run, so answers posted there wait.
        Thread.sleep(holdMs)
        await(30_000) { future.isDone }
        return future.get(1, TimeUnit.SECONDS)
    }
}
