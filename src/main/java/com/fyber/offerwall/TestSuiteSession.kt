/*
 * Builds the test suite's view of the mediation placements and tells the UI when it is ready.
 * Creating the single instance registers a placements listener that runs on the background
 * executor. Each full update is rebuilt into NamedEntry objects with their ad units and instances.
 * The first update also snapshots the adapter pool and completes ready, and runWhenReady then
 * posts message 2 to the event-bus main-thread handler.
 */
package com.fyber.offerwall

import android.os.Handler
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.Network
import com.fyber.fairbid.mediation.abstr.NetworkAdapter
import com.fyber.fairbid.mediation.adapter.AdapterPool
import com.fyber.fairbid.sdk.R
import com.fyber.fairbid.sdk.placements.PlacementsHandler
import com.fyber.fairbid.sdk.testsuite.bus.EventBus
import java.util.concurrent.ScheduledThreadPoolExecutor

/**
 * The test suite's current session.
 */
internal class TestSuiteSession {
    companion object {
        /**
         * The instance and its listener registration are created once, on the first getInstance
         * call.
         */
        private val session by lazy { TestSuiteSession() }

        @JvmStatic
        @Synchronized
        fun getInstance(): TestSuiteSession {
            return session
        }
    }

    private val placementsHandler: PlacementsHandler =
        SdkRegistry.placementsHandler
    private val adapterPool: AdapterPool =
        SdkRegistry.adapterPool
    private val mainThreadHandler: Handler =
        EventBus.eventBusMainThread
    private val executor: ScheduledThreadPoolExecutor =
        SdkRegistry.backgroundExecutor
    var adapters: List<NetworkAdapter> = emptyList()
    private val ready: SettableFuture<Void> = SettableFuture.create()
    var placements: List<NamedEntry> = emptyList()

    private fun onPlacementsChanged(placementChangeEvent: PlacementsHandler.PlacementChangeEvent) {
        // Events without all variants are dropped, so placements never reflect a partial set.
        if (!placementChangeEvent.allVariants) return

        val placements = ArrayList<NamedEntry>()
        for (placement in placementChangeEvent.placements.values) {
            val adUnits = placement.adUnits.map { adUnit ->
                val instances =
                    adUnit.networks.map { instance ->
                        Logger.debug("trying to get adapter for instance with network name: ${instance.name}")
                        // A null adapter is allowed and falls back to the warning icon.
                        val adapter = synchronized(adapterPool) {
                            adapterPool.getAdapter(instance.name, true)
                        }
                        val iconRes = adapter?.getIconResource() ?: R.drawable.fb_ic_warning
                        TestSuiteNetworkInstance(
                            instance.instanceId,
                            instance.name,
                            iconRes,
                            instance.pricingValue,
                            instance.cpm,
                            instance.bidCeiling,
                            when {
                                // Any non-zero status gives IDLE; only zero gives NOT_REQUESTED.
                                instance.status != 0 -> RequestStatus.IDLE
                                else -> RequestStatus.NOT_REQUESTED
                            },
                            when (InstanceKinds.indexOf(instance.instanceKind)) {
                                // An index outside 0..3 throws, aborting the rebuild for this
                                // event.
                                0 -> InstanceType.TRADITIONAL
                                1 -> InstanceType.PROGRAMMATIC
                                2 -> InstanceType.MARKETPLACE
                                3 -> InstanceType.NON_TRADITIONAL
                                else -> throw NoWhenBranchMatchedException()
                            }
                        )
                    }.groupBy { it.instanceType }
                // Example: kinds 0, 0, 1 give two waterfall and two programmatic instances, the
                // second being the appended marketplace entry with zero prices.
                TestSuiteAdUnit(
                    id = adUnit.id,
                    name = adUnit.name,
                    waterfallInstances = instances[InstanceType.TRADITIONAL] ?: emptyList(),
                    programmaticInstances = instances[InstanceType.PROGRAMMATIC].orEmpty() + TestSuiteNetworkInstance(
                        placement.name,
                        Network.FYBERMARKETPLACE.canonicalName,
                        R.drawable.fb_dt_turbine,
                        0.0,
                        0.0,
                        0.0,
                        RequestStatus.IDLE,
                        InstanceType.MARKETPLACE
                    ),
                    nonTraditionalInstances = instances[InstanceType.NON_TRADITIONAL] ?: emptyList()
                )
            }
            placements.add(
                NamedEntry(
                    name = placement.name,
                    placementId = placement.id,
                    adType = placement.adType,
                    adUnits = adUnits,
                    isMrec = placement.isMrec
                )
            )
        }
        this.placements = placements

        // Only the first update fills adapters and completes ready, firing listeners queued by
        // runWhenReady; later updates just resend the message.
        if (ready.isDone) {
            runWhenReady()
        } else {
            this.adapters = adapterPool.all
            ready.set(null)
        }
    }

    fun runWhenReady() {
        val sendReadyMessage = Runnable {
            sendPlacementsReadyMessage()
        }

        // If ready is done, the message is sent on the calling thread; otherwise it is sent on the
        // executor once ready completes.
        if (ready.isDone) sendReadyMessage.run()
        else ready.addListener(
            sendReadyMessage,
            executor
        )
    }

    fun findPlacement(name: String?): NamedEntry? {
        // On repeated names, the first match wins.
        name ?: return null

        return placements.firstOrNull { it.name == name }
    }

    private fun sendPlacementsReadyMessage() {
        mainThreadHandler.sendMessage(mainThreadHandler.obtainMessage(2))
    }

    /**
     * Property initializers run in textual order, so placementsHandler and executor are assigned
     * before this registration.
     */
    init {
        placementsHandler.addPlacementsListener(executor, ::onPlacementsChanged)
    }
}
