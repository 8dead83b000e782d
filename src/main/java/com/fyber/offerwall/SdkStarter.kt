package com.fyber.offerwall

import android.app.Activity
import android.content.Context
import com.fyber.fairbid.ads.mediation.MediationStartedListener
import com.fyber.fairbid.common.concurrency.ExecutorPool
import com.fyber.fairbid.internal.Constants
import com.fyber.fairbid.internal.ContextReference
import com.fyber.fairbid.internal.FairBidState
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.internal.Utils
import com.fyber.fairbid.mediation.abstr.NetworkAdapter
import com.fyber.fairbid.mediation.adapter.AdapterConfiguration
import com.fyber.fairbid.mediation.config.MediationConfig
import java.util.concurrent.CopyOnWriteArrayList

/**
 * What the public API reaches before and at start: the context, the start state, the start
 * options and mute setting ([muteSettings]), the privacy choices and the configuration. The
 * rest of the object graph (SessionState) is still parked.
 */
object SdkStarter {
    @JvmStatic
    val contextReference = ContextReference()

    @JvmStatic
    val fairBidState = FairBidState(SdkVersion(Constants.MINIMUM_SUPPORTED_SDK_VERSION), Utils())

    internal val muteSettings = MuteSettings(fairBidState)

    @JvmStatic
    val mediationConfig = MediationConfig()

    /** The listeners the app sets through the public API. */
    @JvmStatic
    val listenerHolder = InterstitialListenerHolder()

    @Volatile
    private var privacyStore: PrivacyStore? = null

    /** The adapters that started, which settings (mute, GDPR consent) reach. */
    @JvmStatic
    val startedAdapters: MutableList<NetworkAdapter> = CopyOnWriteArrayList()

    /** The privacy store, made from [context] when none exists yet (consent may come before start). */
    @JvmStatic
    @Synchronized
    fun privacyStore(context: Context?): PrivacyStore =
        privacyStore ?: PrivacyStore(context ?: contextReference.applicationContext).also { store ->
            privacyStore = store
            // a consent change reaches the started adapters
            store.gdprListeners.add(PrivacyStore.GdprConsentListener { consent ->
                startedAdapters.forEach { it.setGdprConsent(if (consent) 1 else 0) }
            })
        }

    @JvmStatic
    fun setMuted(muted: Boolean) {
        muteSettings.muted = muted
    }

    @JvmStatic
    fun isMuted(): Boolean = muteSettings.muted

    /**
     * Starts the SDK once: takes the context from [activity], keeps the options, applies the mute
     * setting and loads the configuration of [appId]. A second start is ignored.
     */
    @JvmStatic
    fun start(appId: String, activity: Activity, logsEnabled: Boolean, autoRequesting: Boolean,
              listener: MediationStartedListener?): Boolean {
        if (logsEnabled) Logger.enableLogging(true)
        contextReference.attach(activity)
        if (!fairBidState.setStarting()) {
            Logger.warn("FairBid - the SDK was already started")
            return false
        }
        muteSettings.label = appId
        muteSettings.enabledFlag.set(autoRequesting)
        MediationComponents.instance.muteController().setMuted(muteSettings.muted)
        Logger.debug("FairBid - starting for app id $appId")
        mediationConfig.load(appId, ExecutorPool.getInstance()).addListener({ config, error ->
            if (config != null) {
                fairBidState.setStarted()
                startAdapters(config.adapterConfigurations, appId)
                Logger.info("FairBid - configuration loaded: ${config.placements.size} placements, " +
                    "${config.adapterConfigurations.size} networks")
            } else {
                Logger.error("FairBid - the SDK failed to start: ${error?.message}")
            }
        }, ExecutorPool.getInstance())
        return true
    }

    /** Starts the adapter of each configured network that has one in the build. */
    private fun startAdapters(configurations: List<AdapterConfiguration>, appId: String) {
        val registry = NetworkRegistry(contextReference.applicationContext)
        for (configuration in configurations) {
            val adapter = registry.createAdapter(configuration.canonicalName, contextReference, appId)
            if (adapter == null) {
                Logger.info("FairBid - ${configuration.canonicalName}: ${AdapterErrorCode.ADAPTER_NOT_FOUND.description}")
                continue
            }
            startAdapter(adapter, configuration)
        }
    }

    /**
     * Starts [adapter]; once started it gets the mute setting and the stored GDPR consent, and
     * later changes of both.
     */
    internal fun startAdapter(adapter: NetworkAdapter, configuration: AdapterConfiguration) {
        adapter.init(configuration, contextReference, ExecutorPool.getInstance(), ScreenUtils(contextReference.applicationContext!!))
        adapter.start()
        adapter.adapterStarted.addListener({ started, error ->
            if (started == true) {
                startedAdapters.add(adapter)
                MediationComponents.instance.muteController().register(adapter)
                PrivacyStore.toConsentValue(privacyStore(null).getGdprConsent()).takeIf { it != -1 }
                    ?.let { adapter.setGdprConsent(it) }
                Logger.info("FairBid - ${adapter.marketingName} started")
            } else {
                Logger.info("FairBid - ${adapter.marketingName} failed to start: ${error?.message}")
            }
        }, ExecutorPool.getInstance())
    }
}
