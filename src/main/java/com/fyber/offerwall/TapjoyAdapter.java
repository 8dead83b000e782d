/*
 * Connects the Tapjoy SDK to the mediation layer for rewarded and interstitial ads, in both
 * waterfall and programmatic mode. onInit reads sdk_key, applies privacy flags and starts an
 * asynchronous connect; TapjoyConnectListener then marks the adapter started and keeps Tapjoy
 * pointed at the foreground activity. performNetworkFetch wraps a future in a TapjoyCachedAd,
 * attaches a video or plain placement listener and requests content. That listener completes the
 * future, and after show() it feeds the AdDisplay streams. sdkKey and userToken are stored here
 * and reused for programmatic session info.
 */
package com.fyber.offerwall;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.fyber.fairbid.ads.RequestFailure;
import com.fyber.fairbid.ads.banner.BannerSize;
import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.lifecycle.AdDisplay;
import com.fyber.fairbid.common.lifecycle.DisplayResult;
import com.fyber.fairbid.common.lifecycle.FetchFailure;
import com.fyber.fairbid.common.lifecycle.FetchOptions;
import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.internal.ContextReference;
import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.internal.Utils;
import com.fyber.fairbid.mediation.Network;
import com.fyber.fairbid.mediation.abstr.AdapterException;
import com.fyber.fairbid.mediation.abstr.CachedAd;
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult;
import com.fyber.fairbid.mediation.abstr.FetchConstraintsWhileOnScreen;
import com.fyber.fairbid.mediation.abstr.NetworkAdapter;
import com.fyber.fairbid.mediation.display.NetworkModel;
import com.fyber.fairbid.mediation.pmn.ProgrammaticNetworkAdapter;
import com.fyber.fairbid.mediation.pmn.ProgrammaticSessionInfo;
import com.fyber.fairbid.mediation.request.MediationRequest;
import com.fyber.fairbid.sdk.R;
import com.fyber.fairbid.sdk.ads.PMNAd;
import com.fyber.fairbid.user.UserInfo;
import com.tapjoy.TJActionRequest;
import com.tapjoy.TJConnectListener;
import com.tapjoy.TJError;
import com.tapjoy.TJPlacement;
import com.tapjoy.TJPlacementListener;
import com.tapjoy.TJPrivacyPolicy;
import com.tapjoy.TJVideoListener;
import com.tapjoy.Tapjoy;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;

import org.json.JSONObject;

/**
 * isAdapterStartAsync returns true, so start only finishes when TapjoyConnectListener calls
 * setAdapterStarted or setAdapterFailedToStart.
 */
public final class TapjoyAdapter extends NetworkAdapter implements ProgrammaticNetworkAdapter {
    /**
     * Empty inner-class instance; the tapjoyHelper.getClass() calls below only return its class
     * and change no state.
     */
    public final TapjoyHelper tapjoyHelper;
    /**
     * Filled by onInit from the sdk_key configuration value and passed into
     * ProgrammaticSessionInfo; it is null until onInit reaches that step.
     */
    public String sdkKey;
    /**
     * Fetched lazily, both after a successful connect and on a session-info request. It stays null
     * while Tapjoy.getUserToken throws, so each of those paths tries again.
     */
    public String userToken;

    public TapjoyAdapter() {
        this.tapjoyHelper = new TapjoyHelper();
    }

    /**
     * Static access to the inherited UI executor for anonymous inner classes; this and
     * uiExecutorForDisplay return the same executor.
     */
    public static ExecutorService uiExecutorFor(final TapjoyAdapter adapter) {
        return adapter.uiThreadExecutorService;
    }

    public static ExecutorService uiExecutorForDisplay(final TapjoyAdapter adapter) {
        return adapter.uiThreadExecutorService;
    }

    @Override
    public final boolean areCredentialsAvailable() {
        // Credentials count as present when the sdk_key configuration entry is not empty.
        return !isConfigEmpty("sdk_key");
    }

    @Override
    public final List<String> getActivities() {
        return Arrays.asList("com.tapjoy.TJAdUnitActivity", "com.tapjoy.TJContentActivity");
    }

    @Override
    public final EnumSet<Constants.AdType> getAllAdTypeCapabilities() {
        return EnumSet.of(Constants.AdType.REWARDED, Constants.AdType.INTERSTITIAL);
    }

    @Override
    public final List<String> getCredentialsInfo() {
        return Collections.singletonList("SDK key: " + getConfiguration().getValue("sdk_key"));
    }

    @Override
    public final int getIconResource() {
        return R.drawable.fb_ic_network_tapjoy;
    }

    @Override
    public final int getInstanceNameResource() {
        return R.string.fb_ts_network_instance_placement_name;
    }

    @Override
    public final String getMarketingVersion() {
        this.tapjoyHelper.getClass();
        return Tapjoy.getVersion();
    }

    @Override
    public final Network getNetwork() {
        return Network.TAPJOY;
    }

    @Override
    public final List<String> getPermissions() {
        return Arrays.asList("android.permission.ACCESS_NETWORK_STATE", "android.permission.INTERNET");
    }

    @Override
    public final boolean isOnBoard() {
        this.tapjoyHelper.getClass();
        // Checks for the SDK by class name, so a missing Tapjoy library makes this return a result
        // rather than touching Tapjoy classes.
        return Utils.classExists("com.tapjoy.Tapjoy");
    }

    @Override
    public final SettableFuture<DisplayableFetchResult> performNetworkFetch(final FetchOptions fetchOptions) {
        // Rewarded fetches get the video listener, which tracks video completion for the reward;
        // every other ad type gets the plain listener.
        boolean rewarded;
        final SettableFuture fetchFuture = SettableFuture.create();
        if (fetchOptions.getAdType() == Constants.AdType.REWARDED) {
            rewarded = true;
        } else {
            rewarded = false;
        }
        final String networkInstanceId = fetchOptions.getNetworkInstanceId();
        final PMNAd pmnAd = fetchOptions.getPmnAd();
        // Fails at once with a configuration error if the SDK is not connected, for example when a
        // fetch comes before onConnectSuccess. The returned future is already set.
        if (!Tapjoy.isConnected()) {
            fetchFuture.set(new DisplayableFetchResult(new FetchFailure(RequestFailure.CONFIGURATION_ERROR, "Not connected to Tapjoy")));
            return fetchFuture;
        } else if (TextUtils.isEmpty(networkInstanceId)) {
            // An empty or null instance id also fails at once, because Tapjoy.getPlacement needs a
            // placement name.
            fetchFuture.set(new DisplayableFetchResult(new FetchFailure(RequestFailure.CONFIGURATION_ERROR, "No placement found.")));
            return fetchFuture;
        } else {
            // The cached ad owns the future. The listener passed to getPlacement completes it from
            // Tapjoy callbacks, so the future is returned unset here.
            final TapjoyCachedAd tapjoyCachedAd = new TapjoyCachedAd(fetchFuture, pmnAd, rewarded);
            TJPlacement placement = Tapjoy.getPlacement(networkInstanceId, rewarded ? new TapjoyVideoPlacementListener(tapjoyCachedAd) : new TapjoyPlacementListener(tapjoyCachedAd));
            placement.setMediationName("heyzap");
            placement.setAdapterVersion("1.0");
            // programmatic ads pass their "id" and "ext_data" from the markup as auction data
            HashMap auctionData = null;
            if (pmnAd != null) {
                JSONObject markupJson = null;
                // A markup that fails to parse is ignored, and the request goes ahead without
                // auction data.
                try {
                    markupJson = new JSONObject(pmnAd.getMarkup());
                } catch (Throwable ignored) {
                }
                if (markupJson != null) {
                    String markupId = markupJson.optString("id");
                    String extData = markupJson.optString("ext_data");
                    // optString returns an empty string for a missing key. So both id and ext_data
                    // must be present and non-empty; markup with only one of them sends no auction
                    // data.
                    if (!TextUtils.isEmpty(extData) && !TextUtils.isEmpty(markupId)) {
                        auctionData = new HashMap();
                        auctionData.put("id", markupId);
                        auctionData.put("ext_data", extData);
                    }
                }
            }
            if (auctionData != null) {
                placement.setAuctionData(auctionData);
            }
            // Content is requested last, after the listener and any auction data are attached to
            // the placement.
            placement.requestContent();
            return tapjoyCachedAd.fetchFuture;
        }
    }

    @Override
    public final void setCcpaString(final String ccpaString) {
        // The CCPA string is logged and then passed to Tapjoy's privacy policy unchanged.
        Logger.debug(String.format(Locale.ENGLISH, "Tapjoy SDK v%s called with CCPA String = %s", getMarketingVersion(), ccpaString));
        this.tapjoyHelper.getClass();
        Tapjoy.getPrivacyPolicy().setUSPrivacy(ccpaString);
    }

    @Override
    public final void setGdprConsent(final int gdprConsent) {
        Logger.debug(String.format(Locale.ENGLISH, "Tapjoy SDK v%s called with gdprConsent = %s", getMarketingVersion(), Integer.valueOf(gdprConsent)));
        this.tapjoyHelper.getClass();
        // A value of -1 returns early and leaves Tapjoy's consent untouched; any other value, such
        // as 1, is sent as the string "1".
        if (gdprConsent == -1) {
            return;
        }
        Tapjoy.getPrivacyPolicy().setUserConsent(Integer.toString(gdprConsent));
    }

    @Override
    public final FetchConstraintsWhileOnScreen programmaticFetchConstraintsWhileShowing() {
        return FetchConstraintsWhileOnScreen.NONE;
    }

    @Override
    public final ProgrammaticSessionInfo getProgrammaticSessionInfo(final NetworkModel networkModel, final MediationRequest mediationRequest) {
        // Tries the token again if the connect callback did not get one; if it still fails, the
        // session info carries a null token.
        if (this.userToken == null) {
            try {
                this.userToken = Tapjoy.getUserToken();
            } catch (final Throwable unused) {
            }
        }
        // An instance without an id gets no session info, and null is returned before any object
        // is built.
        if (TextUtils.isEmpty(networkModel.getInstanceId())) {
            return null;
        }
        return new ProgrammaticSessionInfo(networkModel.getName(), this.sdkKey, this.userToken);
    }

    @Override
    public final EnumSet<Constants.AdType> getAllProgrammaticAdTypeCapabilities() {
        return EnumSet.of(Constants.AdType.INTERSTITIAL, Constants.AdType.REWARDED);
    }

    @Override
    public final boolean supportsProgrammatic(final String instanceId, final MediationRequest mediationRequest) {
        final Constants.AdType adType = mediationRequest.getAdType();
        // Needs the ad type to be among the programmatic capabilities and the instance to be
        // flagged programmatic under this adapter's canonical name. For banner requests with an
        // MREC size, isMRECSupported must also hold.
        return this.getAllProgrammaticAdTypeCapabilities().contains(adType) && super.placementsHandler.isInstanceProgrammatic(this.getCanonicalName(), instanceId) && (adType != Constants.AdType.BANNER || mediationRequest.getInternalBannerOptions().getBannerSize() != BannerSize.MREC || this.isMRECSupported());
    }

    @Override
    public final String getMinimumSupportedVersion() {
        return "12.10.0";
    }

    @Override
    public final boolean isAdapterStartAsync() {
        // onInit only begins connecting; TapjoyConnectListener reports later whether the start
        // succeeded or failed.
        return true;
    }

    @Override
    public final void muteAdsOnStart(final boolean mute) {
    }

    @Override
    public final void onInit() throws AdapterException {
        // Tapjoy.connect and optOutAdvertisingID need an application context, so without one init
        // fails with UNKNOWN.
        final Context applicationContext = this.getContextReference().getApplicationContext();
        if (applicationContext == null) {
            throw new AdapterException(AdapterErrorCode.UNKNOWN, "There is no application context, something went wrong. Tapjoy will not be enabled for this session");
        }
        this.sdkKey = this.getConfiguration().getValue("sdk_key");
        if (TextUtils.isEmpty(this.sdkKey)) {
            throw new AdapterException(AdapterErrorCode.NOT_CONFIGURED, "No SDK Key for Tapjoy");
        }
        // For child users the below-consent-age flag is set before connect is called.
        if (UserInfo.isChild()) {
            final TJPrivacyPolicy privacyPolicy = Tapjoy.getPrivacyPolicy();
            Logger.debug("TapjoyAdapter - setting COPPA flag with the value of " + true);
            privacyPolicy.setBelowConsentAge(true);
        }
        // The advertising-ID opt-out is also applied before connecting, and only when the base
        // class flag disables it.
        if (super.isAdvertisingIdDisabled) {
            Tapjoy.optOutAdvertisingID(applicationContext, true);
        }
        // Connect options: logging is added, and Tapjoy debug mode turned on, only when the host
        // Logger is enabled; otherwise an empty table is passed.
        final Hashtable<String, String> hashtable = new Hashtable<>();
        if (Logger.isEnabled()) {
            hashtable.put("TJC_OPTION_ENABLE_LOGGING", "true");
            this.tapjoyHelper.getClass();
            Tapjoy.setDebugEnabled(true);
        }
        this.tapjoyHelper.getClass();
        // The connect is asynchronous; the adapter stays unstarted until one of
        // TapjoyConnectListener's callbacks runs.
        Tapjoy.connect(applicationContext, this.sdkKey, hashtable, this.new TapjoyConnectListener());
    }

    @Override
    public final void onStart() {
    }

    public final class TapjoyHelper
    {
    }

    public final class TapjoyConnectListener implements TJConnectListener
    {
        public final void onConnectFailure() {
            // A failed connect marks the adapter as failed to start, with a fixed exception
            // message.
            TapjoyAdapter.this.setAdapterFailedToStart(new Exception("Tapjoy SDK connection failed."));
        }

        public final void onConnectSuccess() {
            // Hands Tapjoy the foreground activity if one exists, before the adapter is marked
            // started.
            final Activity foregroundActivity = TapjoyAdapter.this.getContextReference().getForegroundActivity();
            if (foregroundActivity != null) {
                Tapjoy.setActivity(foregroundActivity);
            }
            TapjoyAdapter.this.setAdapterStarted();
            final ContextReference contextReference = TapjoyAdapter.this.getContextReference();
            // keep Tapjoy pointed at the current foreground activity
            final ContextReference.ActivityChangeListener listener = new ContextReference.ActivityChangeListener() {
                @Override
                public final void onActivityChanged(final ContextReference contextReference, final Activity activity) {
                    // Null activities are skipped, so Tapjoy keeps the last activity it was given;
                    // updates run on the UI executor rather than on the caller's thread.
                    if (activity != null) {
                        uiExecutorFor(TapjoyAdapter.this).submit(new Runnable() {
                            @Override
                            public final void run() {
                                Tapjoy.setActivity(activity);
                            }
                        });
                    }
                }
            };
            // The listener is registered only after a successful connect. Activity changes before
            // then are not forwarded, apart from the one set above.
            contextReference.listeners.add(listener);
            // First attempt at the user token; a throw leaves it null for
            // getProgrammaticSessionInfo to retry.
            if (TapjoyAdapter.this.userToken == null) {
                try {
                    TapjoyAdapter.this.userToken = Tapjoy.getUserToken();
                }
                catch (Throwable t) {}
            }
        }
    }

    /**
     * Per-fetch state: fetchFuture and pmnAd are set on creation, placement once content is ready,
     * and adDisplay on each show().
     */
    public final class TapjoyCachedAd implements CachedAd
    {
        public final SettableFuture fetchFuture;
        public final PMNAd pmnAd;
        
        public TapjoyCachedAd(final SettableFuture fetchFuture, final PMNAd pmnAd, final boolean rewardAd) {
            this.fetchFuture = fetchFuture;
            this.pmnAd = pmnAd;
        }

        /**
         * Runs on the UI executor. If there is no placement, or its content is not ready,
         * NOT_READY is sent on the display stream instead, for example when show() is called
         * before onContentReady.
         */
        private void showPlacement() {
            if (this.placement == null) {
                this.adDisplay.displayEventStream.sendEvent(DisplayResult.NOT_READY);
                Logger.error("Tapjoy ad is null. Load the ad first.");
                return;
            }
            if (!this.placement.isContentReady()) {
                this.adDisplay.displayEventStream.sendEvent(DisplayResult.NOT_READY);
                Logger.error("No content available for Tapjoy. Ad will not be displayed.");
                return;
            }
            this.placement.showContent();
        }

        @Override
        public final AdDisplay show() {
            // A fresh AdDisplay is made for each show and returned at once. Listener callbacks
            // such as onClick read owner.adDisplay, so they depend on show() having set it.
            this.adDisplay = AdDisplay.newBuilder().build();
            TapjoyAdapter.uiExecutorForDisplay(TapjoyAdapter.this).submit(new Runnable() {
                @Override public final void run() {
                    showPlacement();
                }
            });
            return this.adDisplay;
        }

        /**
         * Assigned in onContentReady before the fetch future is completed with this ad.
         */
        public TJPlacement placement;
        public AdDisplay adDisplay;

        @Override
        public final boolean isAvailable() {
            // Reads the placement set in onContentReady, so it is meant for use after a successful
            // fetch.
            return placement.isContentReady();
        }
    }

    public final class TapjoyVideoPlacementListener implements TJPlacementListener, TJVideoListener {
        /**
         * Set by onVideoComplete and read, then reset to false, in onContentDismiss, so every show
         * starts from false.
         */
        public boolean videoCompleted = false;

        public final TapjoyCachedAd owner;

        public TapjoyVideoPlacementListener(TapjoyCachedAd tapjoyCachedAd) {
            this.owner = tapjoyCachedAd;
        }

        @Override
        public final void onClick(final TJPlacement tjPlacement) {
            this.owner.adDisplay.clickEventStream.sendEvent(true);
        }

        @Override
        public final void onContentDismiss(final TJPlacement tjPlacement) {
            // The order matters: unregister as video listener, report the reward as whether the
            // video finished, reset the flag, then report the close.
            Tapjoy.setVideoListener(null);
            this.owner.adDisplay.rewardListener.set(videoCompleted);
            videoCompleted = false;
            this.owner.adDisplay.closeListener.set(true);
        }

        @Override
        public final void onContentReady(final TJPlacement tjPlacement) {
            // The placement is stored before the future completes, so a caller that shows right
            // after the fetch result can find it.
            this.owner.placement = tjPlacement;
            this.owner.fetchFuture.set(new DisplayableFetchResult(this.owner));
            Logger.debug("TapjoyAdapter: onContentReady called. PMN = " + this.owner.pmnAd);
        }

        @Override
        public final void onContentShow(final TJPlacement tjPlacement) {
            // Registers as Tapjoy's video listener only once content is on screen, so
            // onVideoComplete can set the reward flag for this show.
            Tapjoy.setVideoListener(this);
            this.owner.adDisplay.displayEventStream.sendEvent(DisplayResult.SUCCESS);
        }

        @Override
        public final void onRequestFailure(final TJPlacement tjPlacement, final TJError tjError) {
            this.owner.fetchFuture.set(new DisplayableFetchResult(new FetchFailure(RequestFailure.UNKNOWN, tjError.message)));
            Logger.debug("TapjoyAdapter: onRequestFailure called. PMN = " + this.owner.pmnAd);
        }

        @Override
        public final void onRequestSuccess(final TJPlacement tjPlacement) {
            // A successful request with no content counts as no fill. When content is available,
            // the future waits for onContentReady.
            if (!tjPlacement.isContentAvailable()) {
                this.owner.fetchFuture.set(new DisplayableFetchResult(new FetchFailure(RequestFailure.NO_FILL, "No content available")));
            }
        }

        @Override
        public final void onVideoStart() {
        }

        @Override
        public final void onVideoComplete() {
            videoCompleted = true;
        }

        @Override
        public final void onVideoError(final int statusCode) {
            // A video error is reported through the fetch future as an unknown failure.
            this.owner.fetchFuture.set(new DisplayableFetchResult(new FetchFailure(RequestFailure.UNKNOWN, "Video error")));
        }

        @Override
        public final void onRewardRequest(final TJPlacement tjPlacement, final TJActionRequest tjActionRequest, final String itemId, final int quantity) {
        }

        @Override
        public final void onPurchaseRequest(final TJPlacement tjPlacement, final TJActionRequest tjActionRequest, final String productId) {
        }
    }

    /**
     * Used for interstitials: fetch handling matches the video listener, but video progress is not
     * tracked and dismiss only reports the close.
     */
    public final class TapjoyPlacementListener implements TJPlacementListener
    {
        public final TapjoyCachedAd owner;
        
        public TapjoyPlacementListener(final TapjoyCachedAd owner) {
            this.owner = owner;
        }
        
        public final void onClick(final TJPlacement tjPlacement) {
            this.owner.adDisplay.clickEventStream.sendEvent(true);
        }
        
        public final void onContentDismiss(final TJPlacement tjPlacement) {
            this.owner.adDisplay.closeListener.set(true);
        }
        
        public final void onContentReady(final TJPlacement placement) {
            // As in the video listener, the placement is stored before the future reports this ad
            // as fetched.
            this.owner.placement = placement;
            this.owner.fetchFuture.set(new DisplayableFetchResult(this.owner));
        }
        
        public final void onContentShow(final TJPlacement tjPlacement) {
            this.owner.adDisplay.displayEventStream.sendEvent(DisplayResult.SUCCESS);
        }
        
        public final void onPurchaseRequest(final TJPlacement tjPlacement, final TJActionRequest tjActionRequest, final String productId) {
        }
        
        public final void onRequestFailure(final TJPlacement tjPlacement, final TJError tjError) {
            this.owner.fetchFuture.set(new DisplayableFetchResult(new FetchFailure(RequestFailure.UNKNOWN, tjError.message)));
        }
        
        public final void onRequestSuccess(final TJPlacement tjPlacement) {
            if (!tjPlacement.isContentAvailable()) {
                this.owner.fetchFuture.set(new DisplayableFetchResult(new FetchFailure(RequestFailure.NO_FILL, "No content available")));
            }
        }
        
        public final void onRewardRequest(final TJPlacement tjPlacement, final TJActionRequest tjActionRequest, final String itemId, final int quantity) {
        }
    }
}
