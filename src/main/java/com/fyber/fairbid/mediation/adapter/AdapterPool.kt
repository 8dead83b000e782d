package com.fyber.fairbid.mediation.adapter

import android.content.pm.PackageManager
import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.common.lifecycle.FetchResult
import com.fyber.fairbid.internal.ContextReference
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.internal.Utils
import com.fyber.fairbid.mediation.LocationProvider
import com.fyber.fairbid.mediation.abstr.AdapterException
import com.fyber.fairbid.mediation.abstr.NetworkAdapter
import com.fyber.fairbid.mediation.config.MediationConfig
import com.fyber.offerwall.AdImageReporter
import com.fyber.offerwall.AdapterErrorCode
import com.fyber.offerwall.MainThreadExecutor
import com.fyber.offerwall.MediationComponents
import com.fyber.offerwall.MediationStartNotifier
import com.fyber.offerwall.MuteSettings
import com.fyber.offerwall.NetworkAdapterStatus
import com.fyber.offerwall.NetworkRegistry
import com.fyber.offerwall.NotStartedReason
import com.fyber.offerwall.ScreenUtils
import com.fyber.offerwall.SdkRegistry
import com.fyber.offerwall.ServiceLocator
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ScheduledThreadPoolExecutor

/**
 * The adapters of the configured networks: made from the configuration ([start]), each started
 * once, and looked up by network name by the requests.
 */
class AdapterPool internal constructor(
    private val contextReference: ContextReference,
    private val executorService: ScheduledThreadPoolExecutor,
    private val mainThreadExecutor: MainThreadExecutor,
    private val locationProvider: LocationProvider,
    private val clockHelper: Utils.ClockHelper,
    private val fetchResultFactory: FetchResult.Factory,
    private val screenUtils: ScreenUtils,
    private val mediationStartNotifier: MediationStartNotifier,
    private val adImageReporter: AdImageReporter,
    private val utils: Utils,
    private val networkRegistry: NetworkRegistry,
    private val mediationConfig: MediationConfig,
    private val startOptions: MuteSettings
) {
    /** The adapters made, by lower-case network name. */
    private val adapters = ConcurrentHashMap<String, NetworkAdapter>()

    /** Why each network that did not start did not, by network name. */
    val startFailures: MutableMap<String, NotStartedReason> = ConcurrentHashMap()

    /** Completed with the adapters made once [start] has made them. */
    val adaptersFuture: SettableFuture<List<NetworkAdapter>> = SettableFuture.create()

    /** Every adapter made. */
    val all: List<NetworkAdapter>
        get() = adapters.values.toList()

    /**
     * Makes and starts the adapter of each configured network. A network whose adapter is not in
     * the build, and each adapter that fails to start, is reported with its reason through the
     * start notifier; each started one gets the mute setting.
     */
    fun start(configurations: List<AdapterConfiguration>) {
        // A null label is passed on to every adapter as an empty app id.
        val appId = startOptions.label ?: ""
        val made = ArrayList<NetworkAdapter>()
        for (configuration in configurations) {
            val name = configuration.canonicalName
            // Null when the network's adapter is not in the build.
            val adapter = networkRegistry.createAdapter(name, contextReference, appId)
            if (adapter == null) {
                Logger.info("AdapterPool - $name: ${AdapterErrorCode.ADAPTER_NOT_FOUND.description}")
                // This is keyed by the configured name as written, while the adapters map is keyed
                // in lower case. getStartFailureReason therefore falls back to a case-insensitive
                // match.
                startFailures[name] = NotStartedReason(AdapterErrorCode.ADAPTER_NOT_FOUND.description)
                mediationStartNotifier.reportAdapterNotFound(name)
                continue
            }
            adapter.init(configuration, contextReference, executorService, screenUtils)
            adapter.setAdImageReporter(adImageReporter)
            adapter.setPlacementsHandler(SdkRegistry.placementsHandler)
            // The adapter is stored before it starts, so lookups find it while it is still
            // starting. With a duplicate name, the later adapter replaces the earlier one here,
            // but both stay in `made` and are started.
            adapters[name.lowercase()] = adapter
            made.add(adapter)
            // The outcome is handled on executorService, so startFailures and the notifier may be
            // updated after start has returned.
            adapter.adapterStarted.addListener({ started, error ->
                if (started == true) {
                    // Only adapters that started are put under mute control.
                    MediationComponents.instance.muteController().register(adapter)
                    Logger.info("AdapterPool - ${adapter.marketingName} started")
                    mediationStartNotifier.reportAdapterStarted(adapter)
                } else {
                    // A null error, or one that is not an AdapterException, is reported as
                    // START_FAILED. The error's own message is preferred over the reason's
                    // description.
                    val reason = (error as? AdapterException)?.reason ?: AdapterErrorCode.START_FAILED
                    val message = error?.message ?: reason.description
                    Logger.info("AdapterPool - ${adapter.marketingName} failed to start: $message")
                    // The key is the adapter's canonicalName, which may differ in case from the
                    // configured name.
                    startFailures[adapter.canonicalName] = NotStartedReason(message)
                    mediationStartNotifier.reportAdapterFailed(adapter, reason)
                }
            }, executorService)
            adapter.start()
        }
        // Statuses are taken as soon as each start has been called. isStarted and started show
        // only the adapters that had finished by then; the adapterStarted future is passed on for
        // later results.
        ServiceLocator.instance.getAdapterStatusRepository().setStatuses(made.map(::statusOf))
        // Set even when no adapter could be made, so waiters always get a list, possibly an empty
        // one.
        adaptersFuture.set(made)
    }

    /** What [adapter] has of what it needs (SDK, credentials, permissions, activities) and whether it started. */
    private fun statusOf(adapter: NetworkAdapter): NetworkAdapterStatus {
        // With no application context, no activity counts as declared, and every required
        // permission counts as missing.
        val context = contextReference.applicationContext
        val declaredActivities = context?.let {
            it.packageManager.getPackageInfo(it.packageName, PackageManager.GET_ACTIVITIES).activities
                ?.map { info -> info.name }
        }.orEmpty()
        // Read once here, so the status reports this value however often isBelowMinimumVersion is
        // called.
        val belowMinimum = adapter.isIntegratedVersionBelowMinimum()
        return NetworkAdapterStatus(
            isEnabled = true,
            isStarted = if (adapter.adapterStarted.getOrDefault(false)) 1 else 0,
            network = adapter.network,
            adapterDisabledReason = adapter.adapterDisabledReason,
            instanceNameResource = adapter.instanceNameResource,
            name = adapter.marketingName,
            sdkVersion = { adapter.marketingVersionSafely },
            isSdkSupported = adapter.adapterDisabledReason == null,
            missingPermissions = adapter.permissions.orEmpty().filter {
                context?.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED
            },
            missingActivities = adapter.activities.orEmpty().filterNot { it in declaredActivities },
            hasRequiredCredentials = adapter.areCredentialsAvailable(),
            credentialsInfo = adapter.credentialsInfo.orEmpty(),
            isMissingGoogleConfiguration = false,
            started = adapter.adapterStarted.getOrDefault(false),
            adapterStarted = adapter.adapterStarted,
            hasFlagP = false,
            isCustomIntegration = false,
            minimumSupportedVersion = adapter.minimumSupportedVersion,
            isBelowMinimumVersion = { belowMinimum },
            hasFlagT = false
        )
    }

    /** The adapter of network [name], or null when none was made; [logIfMissing] logs its absence. */
    @JvmOverloads
    fun getAdapter(name: String, logIfMissing: Boolean = false): NetworkAdapter? =
        adapters[name.lowercase()].also {
            // Null when no adapter was made under that name in any letter case.
            if (it == null && logIfMissing) Logger.debug("AdapterPool - no adapter for \"$name\"")
        }

    fun getNetworkAdapter(name: String, logIfMissing: Boolean): NetworkAdapter? = getAdapter(name, logIfMissing)

    /** The adapter of network [name] unless its start has failed. */
    fun getNetworkAdapterForStartedNetwork(name: String, logIfMissing: Boolean): NetworkAdapter? =
        getAdapter(name, logIfMissing)?.takeUnless { startFailures.containsKey(it.canonicalName) }

    /** Why network [name] did not start. */
    fun getStartFailureReason(name: String): NotStartedReason =
        startFailures[name] ?: startFailures.entries.firstOrNull { it.key.equals(name, ignoreCase = true) }?.value
        ?: NotStartedReason(AdapterErrorCode.UNKNOWN.description)
}
