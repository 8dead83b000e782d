package com.fyber.fairbid.mediation.abstr;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.fyber.fairbid.adtransparency.interceptors.AbstractInterceptor;
import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.lifecycle.AdDisplay;
import com.fyber.fairbid.common.lifecycle.DisplayResult;
import com.fyber.fairbid.common.lifecycle.FetchFailure;
import com.fyber.fairbid.common.lifecycle.FetchOptions;
import com.fyber.fairbid.common.lifecycle.FetchResult;
import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.internal.ContextReference;
import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.internal.Utils;
import com.fyber.fairbid.mediation.Network;
import com.fyber.fairbid.mediation.adapter.AdapterConfiguration;
import com.fyber.offerwall.AdapterDisabledReason;
import com.fyber.offerwall.FetchHandle;
import com.fyber.offerwall.ScreenUtils;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The base of every network adapter: it is {@link #init}ialised with the SDK's services and its
 * configuration, {@link #start}ed ({@link #onInit} then {@link #onStart}; {@link #adapterStarted}
 * tells the outcome), {@link #fetch}es ads through {@link #performNetworkFetch}, and keeps each
 * loaded ad by (ad type, instance) until it is {@link #show}n.
 */
public abstract class NetworkAdapter {
    public abstract Network getNetwork();
    public abstract int getIconResource();
    public abstract String getMarketingVersion();
    public abstract List<String> getPermissions();
    public abstract List<String> getActivities();
    public abstract List<String> getCredentialsInfo();
    public abstract boolean areCredentialsAvailable();
    public abstract String getMinimumSupportedVersion();
    public abstract boolean isOnBoard();
    public abstract EnumSet<Constants.AdType> getAllAdTypeCapabilities();
    public abstract void muteAdsOnStart(boolean muteAds);
    public abstract void setGdprConsent(int hasConsent);

    /** Checks what the network needs; throws an {@link AdapterException} when it cannot start. */
    protected abstract void onInit() throws AdapterException;

    /** Starts the network's SDK; async adapters complete {@link #adapterStarted} themselves. */
    protected abstract void onStart();

    protected abstract SettableFuture<DisplayableFetchResult> performNetworkFetch(FetchOptions fetchOptions);

    public int getInstanceNameResource() { return 0; }
    public boolean isAdapterStartAsync() { return false; }
    public boolean shouldStartOnInit() { return false; }
    public boolean isMRECSupported() { return false; }
    public void cpraOptOut(boolean optOut) { }
    /** Forgets the CCPA string given to the network. */
    public void clearCcpaString() { }
    public boolean hasTestMode() { return false; }
    public kotlin.Pair<String, Boolean> getTestModeInfo() { return null; }
    public void setTestMode(boolean testMode) { }
    /** Test mode on or off from now on (the test suite's toggle). */
    public void setTestModePersistently(boolean testMode) { setTestMode(testMode); }
    public AdapterDisabledReason getAdapterDisabledReason() { return null; }
    /** The interceptor that captures the network's ad content, if it has one. */
    public AbstractInterceptor getInterceptor() { return null; }
    /** The ad-transparency settings of the loaded configuration. */
    public com.fyber.fairbid.sdk.configs.adtransparency.AdTransparencyConfiguration getAdTransparencyConfiguration() {
        return com.fyber.offerwall.AdTransparency.getConfiguration();
    }

    /** Whether the configuration asks for the metadata of this network's ads of {@code adType}. */
    public boolean isAdTransparencyEnabledFor(Constants.AdType adType) {
        return com.fyber.offerwall.AdTransparency.getConfiguration().getMetadata().forNetworkAndFormat(getNetwork(), adType);
    }
    public EnumSet<Constants.AdType> getAllProgrammaticAdTypeCapabilities() { return EnumSet.noneOf(Constants.AdType.class); }
    public boolean isFetchSupported(FetchOptions fetchOptions) { return getAllAdTypeCapabilities().contains(fetchOptions.getAdType()); }

    public final String getCanonicalName() { return getNetwork().getCanonicalName(); }

    public final String getMarketingName() { return getNetwork().getMarketingName(); }

    /** True once the network's SDK started; false, or failed, when it could not. */
    public final SettableFuture<Boolean> adapterStarted = SettableFuture.create();

    /**
     * Built once, on the first call after init, and reused after that.
     */
    private SettableFuture<Boolean> timeoutConstrainedAdapterStartedFuture;
    private com.fyber.offerwall.OnScreenAdTracker onScreenAdTracker;

    /**
     * {@link #adapterStarted}, or a timeout failure when the network has not started within its
     * {@code start_timeout} setting (seconds, 10 when unset).
     */
    public synchronized SettableFuture<Boolean> getTimeoutConstrainedAdapterStartedFuture() {
        if (timeoutConstrainedAdapterStartedFuture == null) {
            // Before init there is no executor for a timeout. The plain future is returned and
            // nothing is cached, so a call after init still gets the timed one.
            if (executorService == null) {
                return adapterStarted;
            }
            long timeout = 10;
            String setting = configuration == null ? null : configuration.getValue("start_timeout");
            // Only a digit string counts: "15" gives 15 seconds, while "1.5", "-3" or an empty
            // value keep 10.
            if (setting != null && setting.matches("\\d+")) {
                timeout = Long.parseLong(setting);
            }
            // The timeout counts from this first call, not from start.
            timeoutConstrainedAdapterStartedFuture = adapterStarted.withTimeout(executorService, timeout, TimeUnit.SECONDS);
        }
        return timeoutConstrainedAdapterStartedFuture;
    }

    /** Which ads on screen keep this network from fetching a programmatic ad meanwhile. */
    public FetchConstraintsWhileOnScreen programmaticFetchConstraintsWhileShowing() { return FetchConstraintsWhileOnScreen.NONE; }

    /** The instance id to bid with in test mode, or null to keep the configured one. */
    public String provideTestModePmnInstanceId(Constants.AdType adType, String instanceId) { return null; }

    /** The models of this network whose ads are on screen. */
    public synchronized com.fyber.offerwall.OnScreenAdTracker getOnScreenAdTracker() {
        // Created on first use, with the executor set at that moment.
        if (onScreenAdTracker == null) {
            onScreenAdTracker = new com.fyber.offerwall.OnScreenAdTracker(executorService, getCanonicalName());
        }
        return onScreenAdTracker;
    }

    /** The adapter's own preferences. */
    public static final class AdapterStore {
        public final SharedPreferences sharedPreferences;

        AdapterStore(Context context, String name) {
            // One private preferences file per network, named after its canonical name.
            sharedPreferences = context.getSharedPreferences("fairbid_adapter_" + name, Context.MODE_PRIVATE);
        }
    }

    protected ContextReference contextReference;
    protected ScheduledExecutorService executorService;
    protected ScreenUtils screenUtils;
    /**
     * Posts to the main looper and never shuts down.
     */
    protected final ExecutorService uiThreadExecutorService = new UiThreadExecutorService();
    protected AdapterStore adapterStore;
    protected com.fyber.offerwall.AdImageReporter adImageReporter;
    /** The device checks (Amazon device, emulator). */
    protected final Utils genericUtils = new Utils();
    /** The configuration's placements (which instances are programmatic); set by {@link #init}. */
    protected com.fyber.fairbid.sdk.placements.PlacementsHandler placementsHandler;
    /** The device's location, for networks that take it. */
    protected com.fyber.fairbid.mediation.LocationProvider locationProvider = new com.fyber.fairbid.mediation.LocationProvider();
    private AdapterConfiguration configuration;
    private final FetchResult.Factory fetchResultFactory = new FetchResult.Factory(new Utils.ClockHelper());
    /**
     * Keyed by ad type and instance. Concurrent because fills are stored on the executor while
     * show and isReady may run on other threads.
     */
    private final Map<String, CachedAd> cachedAds = new ConcurrentHashMap<>();

    /** Set when the app limits ad tracking. */
    protected volatile boolean isAdvertisingIdDisabled;

    public void init(AdapterConfiguration configuration, ContextReference contextReference,
                     ScheduledExecutorService executorService, ScreenUtils screenUtils) {
        // A non-null configuration from here on makes isInitialized true.
        this.configuration = configuration;
        this.contextReference = contextReference;
        this.executorService = executorService;
        this.screenUtils = screenUtils;
        Context context = contextReference.getApplicationContext();
        // Without an application context, adapterStore stays null and the location provider keeps
        // no context.
        if (context != null) {
            adapterStore = new AdapterStore(context, getCanonicalName());
            locationProvider = new com.fyber.fairbid.mediation.LocationProvider(context);
        }
    }

    public AdapterConfiguration getConfiguration() { return configuration; }

    /** Hands the adapter the SDK's placements (which instances bid programmatically). */
    public void setPlacementsHandler(com.fyber.fairbid.sdk.placements.PlacementsHandler placementsHandler) { this.placementsHandler = placementsHandler; }

    /** Hands the adapter the reporter of its ads' screenshots. */
    public void setAdImageReporter(com.fyber.offerwall.AdImageReporter adImageReporter) { this.adImageReporter = adImageReporter; }

    /**
     * Takes the screenshots of a shown ad that the configuration asks for, for this network and
     * {@code adType}: of the activity in the foreground after the impression and, for a full-screen
     * ad, after each click ({@link #fullscreenAdClickedAction}).
     */
    protected AdDisplay reportAdImages(final Constants.AdType adType, final AdDisplay display, Object showRequest) {
        // Without a reporter or a placement show request, the display is returned untouched.
        if (adImageReporter == null || !(showRequest instanceof com.fyber.offerwall.ShowRequest)) {
            return display;
        }
        final com.fyber.offerwall.ShowRequest placementShow = (com.fyber.offerwall.ShowRequest) showRequest;
        // The policy is read when the ad displays, so it follows the configuration in force then.
        display.adDisplayedListener.addListener((displayed, error) -> {
            com.fyber.fairbid.sdk.configs.adtransparency.AdTransparencyConfiguration.ScreenshotsConfiguration.Policy policy =
                    getAdTransparencyConfiguration().getScreenshots().policyFor(getNetwork(), adType);
            com.fyber.offerwall.ScreenshotFormat format = com.fyber.offerwall.ScreenshotFormat.Companion.fromExtension(policy.getFormat());
            // A screenshot needs a confirmed display, an enabled policy and a known format.
            if (Boolean.TRUE.equals(displayed) && policy.getEnabled() && format != null) {
                adImageReporter.scheduleForegroundScreenshot(contextReference, this, adType, format,
                        policy.getQuality(), policy.getSize(), placementShow, policy.getDelayMillis());
            }
        }, executorService);
        // Clicks on a banner take no screenshot.
        if (adType != Constants.AdType.BANNER) {
            display.clickEventStream.addListener(clicked -> fullscreenAdClickedAction(adType, placementShow), executorService);
        }
        return display;
    }

    /** After a click on this network's full-screen ad: a screenshot of the activity on screen, if the configuration asks for it. */
    public void fullscreenAdClickedAction(Constants.AdType adType, com.fyber.offerwall.ShowRequest placementShow) {
        com.fyber.fairbid.sdk.configs.adtransparency.AdTransparencyConfiguration.ScreenshotsConfiguration.Policy policy =
                getAdTransparencyConfiguration().getScreenshots().policyFor(getNetwork(), adType);
        com.fyber.offerwall.ScreenshotFormat format = com.fyber.offerwall.ScreenshotFormat.Companion.fromExtension(policy.getFormat());
        android.app.Activity activity = contextReference.getForegroundActivity();
        // Nothing happens without an activity in the foreground.
        if (policy.getEnabled() && format != null && activity != null) {
            adImageReporter.scheduleActivityScreenshot(activity, this, adType, format,
                    policy.getQuality(), policy.getSize(), placementShow, policy.getDelayMillis());
        }
    }

    /**
     * Whether the network SDK's version is below {@link #getMinimumSupportedVersion} (compared
     * number by number); UNKNOWN when the version cannot be read.
     */
    public com.fyber.offerwall.TriState isIntegratedVersionBelowMinimum() {
        String version = getMarketingVersionSafely();
        // "?" is what getMarketingVersionSafely gives when the version cannot be read.
        if ("?".equals(version)) {
            return com.fyber.offerwall.TriState.UNDEFINED;
        }
        String[] installed = version.split("\\.");
        String[] minimum = getMinimumSupportedVersion().split("\\.");
        // Missing parts count as 0, and each part keeps only its leading digits. "8.3b" against
        // "8.4" compares 8.3 with 8.4 and gives TRUE; "9.0" against "9" is equal.
        for (int i = 0; i < Math.max(installed.length, minimum.length); i++) {
            int a = i < installed.length ? parseLeadingInt(installed[i]) : 0;
            int b = i < minimum.length ? parseLeadingInt(minimum[i]) : 0;
            if (a != b) {
                return a < b ? com.fyber.offerwall.TriState.TRUE : com.fyber.offerwall.TriState.FALSE;
            }
        }
        // Equal versions are not below the minimum.
        return com.fyber.offerwall.TriState.FALSE;
    }

    private static int parseLeadingInt(String part) {
        int end = 0;
        while (end < part.length() && Character.isDigit(part.charAt(end))) {
            end++;
        }
        // "12rc1" gives 12. A part without leading digits, such as "rc1" or "", gives 0.
        return end == 0 ? 0 : Integer.parseInt(part.substring(0, end));
    }

    /** Whether {@link #init} has run. */
    public boolean isInitialized() { return configuration != null; }

    /** The network SDK's version, or "?" when it cannot be read. */
    public String getMarketingVersionSafely() {
        try {
            String version = getMarketingVersion();
            return version == null ? "?" : version;
        } catch (RuntimeException | LinkageError e) {
            return "?";
        }
    }

    public ContextReference getContextReference() { return contextReference; }

    public boolean isAdvertisingIdDisabled() { return isAdvertisingIdDisabled; }

    public void setAdvertisingIdDisabled(boolean disabled) { isAdvertisingIdDisabled = disabled; }

    /** The device's identifiers (the advertising id). */
    protected com.fyber.offerwall.AdRequestContext getIdUtils() {
        return com.fyber.offerwall.SessionState.Companion.getInstance().getValue().getAdRequestContext();
    }

    /** Whether the configuration lacks {@code key} (or has it empty). */
    public boolean isConfigEmpty(String key) {
        // Only valid after init, since configuration is null before it.
        String value = configuration.getValue(key);
        return value == null || value.isEmpty();
    }

    /** An adapter that starts asynchronously ({@link #isAdapterStartAsync}) tells it started. */
    protected void setAdapterStarted() { adapterStarted.set(true); }

    /** An adapter that starts asynchronously tells why it did not start. */
    protected void setAdapterFailedToStart(Exception e) { adapterStarted.setException(e); }

    /** The US privacy (CCPA) string for networks that take it. */
    public void setCcpaString(String ccpaString) { }

    /**
     * Whether {@code instanceId} may bid for {@code request} (for programmatic adapters): a
     * programmatic ad type and instance, and for an MREC banner MREC support.
     */
    public boolean supportsProgrammatic(String instanceId, com.fyber.fairbid.mediation.request.MediationRequest request) {
        Constants.AdType adType = request.getAdType();
        // placementsHandler must have been set first.
        return getAllProgrammaticAdTypeCapabilities().contains(adType) && placementsHandler.isInstanceProgrammatic(getCanonicalName(), instanceId)
                && (adType != Constants.AdType.BANNER || request.getInternalBannerOptions().getBannerSize() != com.fyber.fairbid.ads.banner.BannerSize.MREC || isMRECSupported());
    }

    /** Starts the adapter; its outcome completes {@link #adapterStarted}. */
    public void start() {
        try {
            // onStart runs only if onInit threw nothing; an AdapterException skips it.
            onInit();
            onStart();
            // Async adapters call setAdapterStarted or setAdapterFailedToStart themselves.
            if (!isAdapterStartAsync()) {
                adapterStarted.set(true);
            }
        } catch (AdapterException e) {
            // An AdapterException goes to the future without a log. Other runtime exceptions are
            // logged as well.
            adapterStarted.setException(e);
        } catch (RuntimeException e) {
            Logger.error("NetworkAdapter - " + getCanonicalName() + " failed to start", e);
            adapterStarted.setException(e);
        }
    }

    private static String key(Constants.AdType adType, String instanceId) {
        // Ad type, then instance id, joined by '/'. The same instance id under another ad type is
        // a separate entry.
        return adType + "/" + instanceId;
    }

    /** Fetches an ad; the handle's future gives the outcome, and a fill is kept for {@link #show}. */
    public FetchHandle fetch(final FetchOptions fetchOptions) {
        // The fetch's start time, taken before the cache check.
        final FetchHandle handle = new FetchHandle(System.currentTimeMillis());
        final String key = key(fetchOptions.getAdType(), fetchOptions.getNetworkInstanceId());
        CachedAd cached = cachedAds.get(key);
        // An available kept ad answers at once, marked retried, with no network call.
        // shouldDiscardCache forces a new fetch.
        if (!fetchOptions.shouldDiscardCache() && cached != null && cached.isAvailable()) {
            handle.setRetried(true);
            handle.getFuture().set(fetchResultFactory.createSuccess());
            return handle;
        }
        final SettableFuture<DisplayableFetchResult> result;
        try {
            // A network fetch that throws becomes an UNKNOWN failure instead of escaping to the
            // caller.
            result = performNetworkFetch(fetchOptions);
        } catch (RuntimeException e) {
            Logger.error("NetworkAdapter - " + getCanonicalName() + " fetch failed", e);
            handle.getFuture().set(fetchResultFactory.createFailure(FetchFailure.UNKNOWN));
            return handle;
        }
        result.addListener((fetched, error) -> {
            // A null result, as on an error, counts as no fill.
            CachedAd cachedAd = fetched == null ? null : fetched.getCachedAd();
            if (cachedAd != null) {
                // A fill replaces any ad kept for the same key.
                cachedAds.put(key, cachedAd);
                handle.getFuture().set(fetchResultFactory.createSuccess());
            } else {
                FetchFailure failure = fetched == null ? null : fetched.getFetchFailure();
                // A missing failure reason becomes UNKNOWN.
                handle.getFuture().set(fetchResultFactory.createFailure(failure == null ? FetchFailure.UNKNOWN : failure));
            }
        }, executorService);
        return handle;
    }

    public boolean isReady(Constants.AdType adType, String instanceId) {
        CachedAd cachedAd = cachedAds.get(key(adType, instanceId));
        return cachedAd != null && cachedAd.isAvailable();
    }

    /** Shows the ad kept for (ad type, instance), which is then dropped. */
    public AdDisplay show(Constants.AdType adType, String instanceId, Object showRequest) {
        // Removed before showing, so one kept ad is shown at most once.
        CachedAd cachedAd = cachedAds.remove(key(adType, instanceId));
        // An unavailable kept ad is dropped all the same.
        if (cachedAd == null || !cachedAd.isAvailable()) {
            AdDisplay display = AdDisplay.newBuilder().build();
            // The caller gets a display that reports NOT_READY rather than null.
            display.displayEventStream.sendEvent(DisplayResult.NOT_READY);
            return display;
        }
        return reportAdImages(adType, cachedAd.show(), showRequest);
    }

    @Override
    public String toString() {
        return "NetworkAdapter{" + getCanonicalName() + "}";
    }

    /** Runs work on the UI thread. */
    private static final class UiThreadExecutorService extends AbstractExecutorService {
        private final Handler handler = new Handler(Looper.getMainLooper());

        @Override public void execute(Runnable command) { handler.post(command); }
        /**
         * Shutdown does nothing; the executor keeps taking work.
         */
        @Override public void shutdown() { }
        @Override public List<Runnable> shutdownNow() { return new ArrayList<>(); }
        @Override public boolean isShutdown() { return false; }
        @Override public boolean isTerminated() { return false; }
        @Override public boolean awaitTermination(long timeout, TimeUnit unit) { return false; }
    }
}
