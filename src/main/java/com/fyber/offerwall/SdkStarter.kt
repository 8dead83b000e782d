package com.fyber.offerwall

import android.app.Activity
import android.content.Context
import com.fyber.fairbid.ads.FairBidListener
import com.fyber.fairbid.ads.mediation.MediationStartedListener
import com.fyber.fairbid.common.concurrency.ExecutorPool
import com.fyber.fairbid.internal.ContextReference
import com.fyber.fairbid.internal.FairBidState
import com.fyber.fairbid.internal.Logger
import com.fyber.fairbid.mediation.MediationManager
import com.fyber.fairbid.mediation.abstr.NetworkAdapter
import com.fyber.fairbid.mediation.config.MediationConfig
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean

/**
 * What the public API reaches before and at start, over the SDK's object graph ([SessionState]):
 * the context, the start state, the start options and mute setting, the privacy choices, the
 * configuration, and the start itself.
 */
object SdkStarter {
    /**
     * Each access reads SessionState.instance.value again, and nothing in this object caches the
     * graph.
     */
    private val state: SessionState
        get() = SessionState.instance.value

    @JvmStatic
    val contextReference: ContextReference
        get() = state.contextRef

    @JvmStatic
    val fairBidState: FairBidState
        get() = state.fairBidState

    internal val muteSettings: MuteSettings
        get() = state.muteSettings

    @JvmStatic
    val mediationConfig: MediationConfig
        get() = state.mediationConfig

    /** The listeners the app sets through the public API. */
    @JvmStatic
    val listenerHolder: AdListenerHolder
        get() = state.interstitialListenerHolder

    /** The adapters that started, which GDPR consent changes reach. */
    @JvmStatic
    val startedAdapters: MutableList<NetworkAdapter> = CopyOnWriteArrayList()

    /**
     * This makes sure the GDPR listener is added to the session's store once, even with concurrent
     * callers.
     */
    private val gdprListenerAdded = AtomicBoolean(false)

    /**
     * The store is created under this object's lock and is volatile, so other threads see the
     * store made before start.
     */
    @Volatile
    private var preStartStore: PrivacyStore? = null

    /**
     * The privacy store. Before the SDK has a context (consent may come before start) it is one
     * made from the first [context] given, over the same preferences.
     */
    @JvmStatic
    fun privacyStore(context: Context?): PrivacyStore {
        // Without an application context, one store is made under the lock and reused, so consent
        // calls before start share it. The context of later calls is ignored.
        if (contextReference.applicationContext == null) {
            return synchronized(this) { preStartStore ?: PrivacyStore(context).also { preStartStore = it } }
        }
        val store = state.privacyStore
        // Only the first caller after the context exists adds the listener. True maps to 1 and
        // false to 0, and startedAdapters is copy-on-write, so it can be iterated while executor
        // threads add adapters.
        if (gdprListenerAdded.compareAndSet(false, true)) {
            // a consent change reaches the started adapters
            store.gdprListeners.add(PrivacyStore.GdprConsentListener { consent ->
                startedAdapters.forEach { it.setGdprConsent(if (consent) 1 else 0) }
            })
        }
        return store
    }

    @JvmStatic
    fun setMuted(muted: Boolean) {
        // This only records the choice, and start passes the recorded value to the mute
        // controller.
        muteSettings.muted = muted
    }

    @JvmStatic
    fun isMuted(): Boolean = muteSettings.muted

    /**
     * Starts the SDK once: takes the context from [activity], keeps the options, applies the mute
     * setting, sends the start event and loads the configuration of [appId]; once it is loaded the
     * configured networks start (each reported to [listener]). A second start is ignored.
     */
    @JvmStatic
    fun start(appId: String, activity: Activity, logsEnabled: Boolean, autoRequesting: Boolean,
              listener: MediationStartedListener?): Boolean {
        // Logging is turned on first so the rest of the start can log. False leaves the current
        // setting as it is.
        if (logsEnabled) Logger.enableLogging(true)
        // The activity is attached before the start check, so even a repeated start updates the
        // context reference.
        contextReference.attach(activity)
        // When setStarting returns false, nothing below runs, and options, listeners and handlers
        // keep what the first start set.
        if (!fairBidState.setStarting()) {
            Logger.warn("FairBid - the SDK was already started")
            return false
        }
        // The graph is read once here, so every step of this start uses the same SessionState.
        val state = state
        muteSettings.label = appId
        muteSettings.enabledFlag.set(autoRequesting)
        // A mute choice recorded before start reaches the mute controller here.
        MediationComponents.instance.muteController().setMuted(muteSettings.muted)
        // This is called for its side effect: with the context attached, it reaches the session's
        // store and adds the GDPR listener.
        privacyStore(null)
        // the user session follows the app going to the background and coming back
        contextReference.backgroundSignal.listeners.add(SessionPauseListener(MediationManager.get()))
        val notifier = state.mediationStartNotifier
        // A FairBidListener goes to its own slot, and any other listener, or null, goes to
        // mediationStartedListener.
        if (listener is FairBidListener) notifier.fairBidListener = listener else notifier.mediationStartedListener = listener
        Logger.debug("FairBid - starting for app id $appId")
        // The crash handlers go in before the start event and the configuration load, so failures
        // in those are reported too.
        installCrashReports(state)
        state.adEventReporter.reportSdkStart()
        // the test suite's popup, once the networks' start outcomes are published
        com.fyber.fairbid.sdk.testsuite.bus.EventBus.registerReceiver(1, MediationStartCallback(state.testSuiteUtils, activity, state.mediationConfig))
        // start returns true without waiting, and onConfiguration runs on the SDK executor once
        // the load completes.
        state.mediationConfig.load(appId, state.executorService, state.urlParametersProvider.toQueryString()).addListener({ config, error ->
            onConfiguration(config, error, notifier)
        }, state.executorService)
        return true
    }

    /**
     * Crash reports: what a task of the SDK's executors throws, and what nothing catches on a
     * thread (then passed on to the app's previous handler), is reported as an uncaught exception
     * (saved until the SDK has started).
     */
    private fun installCrashReports(state: SessionState) {
        val reporter = state.adEventReporter
        // Passing true marks exceptions from the SDK's executors, while the thread handler below
        // passes false.
        ExecutorPool.uncaughtExceptionHandler = { reporter.reportUncaughtException(it, state.adapterPool, true, null) }
        // The previous handler is captured before it is replaced, so the app's handler still gets
        // the error. Without one, the stack trace is printed.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            reporter.reportUncaughtException(error, state.adapterPool, false, Runnable {
                if (previous != null) previous.uncaughtException(thread, error) else error.printStackTrace()
            })
        }
    }

    /**
     * The configuration's outcome: once loaded the configured networks start, each reported to
     * the listeners; without it ([error]: unreachable server, bad configuration) the start failure
     * is reported.
     */
    internal fun onConfiguration(config: ConfigResponseParser.FullConfig?, error: Throwable?, notifier: MediationStartNotifier) {
        val state = state
        // A non-null config counts as success whatever error holds, because error is read only
        // when config is null.
        if (config != null) {
            // The state becomes started first, so crash reports held until start can then be sent.
            fairBidState.setStarted()
            state.adEventReporter.sendSavedCrashReport()
            Logger.info("FairBid - configuration loaded: ${config.placements.size} placements, " +
                "${config.adapterConfigurations.size} networks")
            // Adapters are started before their list is read and their consent listeners are
            // attached.
            state.adapterPool.start(config.adapterConfigurations)
            val adapters = state.adapterPool.all
            adapters.forEach(::followConsent)
            notifier.notifyMediationStarted()
            state.adapterStatusRepository.publishCurrentState()
            state.adEventReporter.reportMediationStart(adapters, false)
            // The mediation-start future completes last, after the listeners and events.
            state.mediationManager.mediationStarted.set(true)
        } else {
            // Any error other than a ConfigLoadException, or none, gives status code -1.
            val statusCode = (error as? MediationConfig.ConfigLoadException)?.statusCode ?: -1
            val message = error?.message ?: "The configuration could not be loaded"
            Logger.error("FairBid - the SDK failed to start: $message")
            notifier.reportMediationFailed(statusCode, message)
            // A null error is replaced, so the future always fails with a throwable.
            state.mediationManager.mediationStarted.setException(error ?: MediationConfig.ConfigLoadException(statusCode, message))
            state.adEventReporter.reportSdkStartFail(statusCode, message)
        }
    }

    /** Once [adapter] has started it gets the stored GDPR consent, and later changes of it. */
    private fun followConsent(adapter: NetworkAdapter) {
        // This runs on the executor once the adapter's start settles. A false or null result keeps
        // the adapter out of startedAdapters.
        adapter.adapterStarted.addListener({ started, _ ->
            if (started == true) {
                startedAdapters.add(adapter)
                // A value of -1 is not passed on, and any other value goes to the adapter.
                PrivacyStore.toConsentValue(privacyStore(null).getGdprConsent()).takeIf { it != -1 }
                    ?.let { adapter.setGdprConsent(it) }
            }
        }, state.executorService)
    }
}
