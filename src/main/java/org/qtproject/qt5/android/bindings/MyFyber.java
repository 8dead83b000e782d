/*
 * Runs the FairBid ad SDK for the Qt activity: it starts the SDK, preloads interstitial and
 * rewarded ads, and lays a banner container over the window's root view. Nearly every step is
 * posted to the UI thread through MyQtActivity.m_instance, and all state sits in static fields
 * shared by the SDK listeners and the public calls. initAds creates the single instance, whose
 * constructor configures the SDK, requests an interstitial and, if one was already asked for,
 * builds the banner. Each ad type reports changes to Qt through updateQtAdStatus with its own code
 * (1 banner, 2 interstitial, 3 rewarded), and each shown ad's impression data goes to
 * adRevenuePaid for Firebase Analytics. Banner placement is stored by showFyberBannerAd and
 * applied by positionFyberBannerAd, which scales and translates the container.
 */
package org.qtproject.qt5.android.bindings;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.fyber.FairBid;
import com.fyber.fairbid.ads.Banner;
import com.fyber.fairbid.ads.ImpressionData;
import com.fyber.fairbid.ads.Interstitial;
import com.fyber.fairbid.ads.Rewarded;
import com.fyber.fairbid.ads.banner.BannerError;
import com.fyber.fairbid.ads.banner.BannerListener;
import com.fyber.fairbid.ads.banner.BannerOptions;
import com.fyber.fairbid.ads.interstitial.InterstitialListener;
import com.fyber.fairbid.ads.mediation.MediatedNetwork;
import com.fyber.fairbid.ads.mediation.MediationStartedListener;
import com.fyber.fairbid.ads.rewarded.RewardedListener;
import com.fyber.fairbid.user.UserInfo;
import com.google.firebase.analytics.FirebaseAnalytics;

// *************** Fyber ***************

public class MyFyber {
    /**
     * Set at the end of the constructor's UI-thread work; requestFyberBanner builds a banner only
     * once this is true.
     */
    public static boolean wasFyberInitialized = false;
    /**
     * Container the SDK banner is placed into. It is null until createAdBanner runs and again
     * after aboutToQuit, and the banner methods check it before touching the view.
     */
    public static FrameLayout bannerView;
    /**
     * Root view of the activity window, assigned in createAdBanner when that root is a ViewGroup;
     * the container is added to and removed from it.
     */
    private static ViewGroup viewGroup;
    /**
     * Replaced on every setUpMetrics call, which isPortrait also makes, so it reflects the display
     * as of the last such call.
     */
    public static DisplayMetrics outMetrics;
    public static Display display;
    /**
     * Set on the first banner onLoad; later loads take the hide-and-reshow path instead of
     * attaching the container again.
     */
    private static boolean wasAdBannerAddedToLayout = false;
    /**
     * Kept so aboutToQuit can remove the same listener instance that createAdBanner registered.
     */
    private static ViewTreeObserver.OnGlobalLayoutListener bannerLayoutListener = null;

    public static boolean wasFyberBannerReceived = false;
    private static boolean doShowBannerAd = false;
    /**
     * Requested placement in pixels, as last passed to showFyberBannerAd; X and Y become the
     * container's translation. The defaults sit one banner size beyond the top-left corner and
     * doShowBannerAd starts false, so no banner shows until the app asks for one.
     */
    private static float bannerX = -320f, bannerY = -50f, bannerWidth = 320f, bannerHeight = 50f;
    public static boolean isDeviceWithRoundedCorners = false;

    /**
     * Defaults used until setUpMetrics first runs; after that they hold the banner size derived
     * from the shorter screen side.
     */
    public static int finalAdWidth=320;
    public static int finalAdHeight=50;

    /**
     * Rendering SDK reported by the most recent banner impression, set in the banner's onShow.
     */
    public static String bannerRenderingSdk="";

    /**
     * Created only by initAds; the ad listeners report impressions through it.
     */
    public static MyFyber m_instance = null;

    /**
     * With consent checking on and consent not yet given, this only asks for consent and returns
     * without creating the instance, so a later call made after MyCMP.doInitAds_ConsentGiven
     * becomes true is needed to start ads. Repeat calls never create a second instance.
     */
    public static void initAds()
    {
        if(MyConstants.DO_CHECK_FOR_CONSENT && !MyCMP.doInitAds_ConsentGiven)
        {
            // request consent if it was not given yet
            MyCMP.getConsent();
        }

        if(!MyConstants.DO_CHECK_FOR_CONSENT || MyCMP.doInitAds_ConsentGiven) {
            if (m_instance == null)
                m_instance = new MyFyber();
        }
    }


    /**
     * Ad volume from the app. Any value below 0.01 mutes the SDK, both at start-up and in
     * setFyberAdVolume; for example 0.005 mutes and 0.5 unmutes.
     */
    public static float myVolume = 0.5f;

    /**
     * Reads the display and derives the banner size from the shorter side. For a 1080x2340 phone
     * the ratio 2340/1080 is about 2.17, above 1.7777778, so isDeviceWithRoundedCorners becomes
     * true. finalAdWidth = max(320, 1080) = 1080, and finalAdHeight = 1080 × 0.15625 = 168.75,
     * truncated to 168 (135 with the tablet factor 0.125). Neither value drops below 320 or 50.
     */
    public static void setUpMetrics()
    {
        display = MyQtActivity.m_instance.getWindowManager().getDefaultDisplay();

        outMetrics = new DisplayMetrics ();
        display.getMetrics(outMetrics);
        int screenMinSize=Math.min(outMetrics.widthPixels, outMetrics.heightPixels);
        float screenHtoWRatio=Math.max(outMetrics.widthPixels, outMetrics.heightPixels)*1.0f/(Math.min(outMetrics.widthPixels, outMetrics.heightPixels));
        isDeviceWithRoundedCorners=screenHtoWRatio>1.7777778f;
        finalAdWidth=Math.max(320, screenMinSize);
        finalAdHeight=Math.max(50, (int)(finalAdWidth*1.0f* (MyQtActivity.isTablet() ? 0.125f : 0.15625f)));
    }

    /**
     * Recomputes all metrics as a side effect. A square screen counts as landscape because the
     * comparison is strict.
     */
    public static boolean isPortrait() {
        setUpMetrics();
        return (outMetrics.heightPixels>outMetrics.widthPixels);
    }

    /**
     * The whole set-up runs on the UI thread. Because runOnUiThread executes at once when already
     * on that thread, setConsent applies its consent values before the SDK is configured below.
     */
    public MyFyber() {
        MyQtActivity.m_instance.runOnUiThread(new Runnable(){
            @Override
            public void run() {
                MyFyber.setUpMetrics();
                setConsent(true);

                // Only logs which mediated networks started or failed; start-up carries on either
                // way.
                MediationStartedListener mediationStartedListener = new MediationStartedListener() {
                    @Override
                    public void onNetworkStarted(MediatedNetwork mediatedNetwork) {
                        Log.d("Word Wizard: Android", String.format("onNetworkStarted (%s,%s)",mediatedNetwork.getName(),mediatedNetwork.getVersion()));
                    }

                    @Override
                    public void onNetworkFailedToStart(
                            MediatedNetwork mediatedNetwork,
                            String errorMessage
                    ) {
                        Log.d("Word Wizard: Android", String.format("onNetworkFailedToStart (%s,%s,%s)",mediatedNetwork.getName(),mediatedNetwork.getVersion(),errorMessage));
                    }

                };


                        //The application needs to be configured with the App ID...
                        FairBid.Settings.setMuted(myVolume < 0.01f);
                        // The SDK is configured with logging on and automatic requesting off. Ads
                        // are therefore fetched only by the explicit request and show calls in
                        // this class.
                        FairBid.configureForAppId("120001")
                                .enableLogs()
                                .disableAutoRequesting()
                                .withMediationStartedListener(mediationStartedListener)
                                .start(MyQtActivity.m_instance);

                        // Interstitial is requested to be preloaded at startup
                        createInterstitial();

                        // The banner is built here only if the activity already asked for one;
                        // otherwise requestFyberBanner builds it later, once wasFyberInitialized
                        // is true.
                        if (MyQtActivity.wasBannerRequested) {
                            createAdBanner();
                        }

                        wasFyberInitialized = true;
            }
        });
    }

    public static void requestPersonalizedAdsPermission() {
    }

    /**
     * Withdraws GDPR and LGPD consent through setConsent; no ad request or listener is changed.
     */
    public static void revokePersonalizedAdsPermission() {
        setConsent(false);
    }

    /**
     * Both consent calls run on the UI thread, and any exception they throw is swallowed without
     * logging.
     */
    public static void setConsent(final boolean allowConsent) {
        MyQtActivity.m_instance.runOnUiThread(new Runnable(){
            @Override
            public void run() {
                try {
                    if (allowConsent) {
                        UserInfo.setGdprConsent(true, MyQtActivity.m_instance);
                        UserInfo.setLgpdConsent(true, MyQtActivity.m_instance);
                    } else {
                        UserInfo.setGdprConsent(false, MyQtActivity.m_instance);

                        UserInfo.setLgpdConsent(false, MyQtActivity.m_instance);
                    }
                }
                catch (Throwable ex) {

                }
            }
        });
    }

    /**
     * Sends one ad_impression event to Firebase Analytics, but only when both
     * MyAnalytics.m_instance and its analytics object exist; otherwise the impression is only
     * written to the log. The placement type's internal code indexes the format names, so code 1
     * gives INTERSTITIAL.
     */
    public void adRevenuePaid(ImpressionData impressionData)
    {
        Log.d("Word Wizard: Android", "adRevenuePaid " + impressionData.toString());
        if ((MyAnalytics.m_instance != null) && (MyAnalytics.mFirebaseAnalytics != null)) {
            Bundle params = new Bundle();
            params.putString(FirebaseAnalytics.Param.AD_PLATFORM, "Fyber_FairBid");
            params.putString(FirebaseAnalytics.Param.AD_SOURCE, impressionData.getDemandSource());
            String AD_UNIT_NAMES[]={"BANNER","INTERSTITIAL","REWARDED"};
            params.putString(FirebaseAnalytics.Param.AD_FORMAT, AD_UNIT_NAMES[impressionData.getPlacementType().getInternalCode()]);
            params.putString(FirebaseAnalytics.Param.AD_UNIT_NAME, impressionData.getNetworkInstanceId());
            // Net payout is sent as the event value, paired with the currency the impression
            // reports.
            params.putDouble(FirebaseAnalytics.Param.VALUE, impressionData.getNetPayout());
            params.putString(FirebaseAnalytics.Param.CURRENCY, impressionData.getCurrency());
            MyAnalytics.mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.AD_IMPRESSION, params);
        }
    }


    // *********************INTERSTITIAL***********************
    private static InterstitialListener fyberInterstitialListener = null;
    /**
     * Counts consecutive interstitial no-fill results; onAvailable resets it to 0.
     */
    private static int mInterstitialAdRetries = 0;
    /**
     * Cap on automatic interstitial retries after no-fill; only the interstitial listener reads
     * it.
     */
    private static int allowedRetries = 3;
    public static boolean wasFyberInterstitialReceived = false;

    /**
     * Registers a fresh interstitial listener and requests an ad at once. showFyberInterstitial
     * checks for this listener, so calling this once marks interstitials as set up.
     */
    public static void createInterstitial()
    {
        MyQtActivity.m_instance.runOnUiThread(new Runnable(){
            @Override
            public void run() {
                fyberInterstitialListener = new InterstitialListener() {
                    @Override
                    public void onAvailable(final String placementId) {
                        Log.d("Word Wizard: Android", "onAvailable -> Fyber Interstitial");
                        mInterstitialAdRetries = 0;
                        wasFyberInterstitialReceived = true;

                        // Qt is notified with the interstitial code 2 on success as well as on
                        // no-fill.
                        MyQtActivity.updateQtAdStatus(2);
                    }

                    @Override
                    public void onUnavailable(String placementId) {
                        Log.d("Word Wizard: Android", "onUnavailable -> Fyber  Interstitial");

                        wasFyberInterstitialReceived = false;
                        MyQtActivity.updateQtAdStatus(2);

                        // The delay grows linearly: the first no-fill waits 60 s, the second 120 s
                        // and the third 180 s. On the fourth the counter reaches 4, which exceeds
                        // allowedRetries, so no timer starts. onTick is empty and only onFinish
                        // matters.
                        mInterstitialAdRetries++;
                        if (mInterstitialAdRetries > allowedRetries) return;
                        new CountDownTimer(mInterstitialAdRetries * 60000, mInterstitialAdRetries * 60000 - 5000 ) {
                            public void onTick(long millisUntilFinished) {
                            }
                            public void onFinish() {
                                loadInterstitial();
                            }
                        }.start();
                    }

                    @Override
                    public void onRequestStart(String placementId) {
                        Log.d("Word Wizard: Android", "onRequestStart -> Fyber  Interstitial");
                    }

                    @Override
                    public void onShowFailure(String placementId, ImpressionData impressionData) {
                        Log.d("Word Wizard: Android", String.format("onShowFailure (%s) -> Fyber  Interstitial",impressionData.getJsonString()));
                        // showFyberInterstitial cleared appHasFocus before showing; a failed show
                        // restores it and requests a fresh ad.
                        MyQtActivity.setAppProperty_Bool("appHasFocus", true);

                        loadInterstitial();
                    }

                    @Override
                    public void onShow(String placementId, ImpressionData impressionData) {
                        Log.d("Word Wizard: Android", "onShow -> Fyber  Interstitial");
                        // Each displayed interstitial is reported for revenue through the shared
                        // instance.
                        m_instance.adRevenuePaid(impressionData);
                    }

                    @Override
                    public void onClick(String placementId) {
                        Log.d("Word Wizard: Android", "onAdClicked -> Fyber  Interstitial");
                    }

                    @Override
                    public void onHide(String placementId) {
                        // Hiding restores focus and requests the next interstitial right away, so
                        // one is preloaded for the following show.
                        MyQtActivity.m_instance.runOnUiThread(new Runnable(){
                            @Override
                            public void run() {
                                Log.d("Word Wizard: Android", "onHide -> Fyber  Interstitial");
                                MyQtActivity.setAppProperty_Bool("appHasFocus", true);

                                loadInterstitial();
                            }
                        });
                    }
                };

                Interstitial.setInterstitialListener(fyberInterstitialListener);
                loadInterstitial();
            }
        });
    }

    /**
     * Clears the received flag before requesting, so Qt sees the ad as not ready until onAvailable
     * fires. The request uses the same placement ID as isAvailable and show.
     */
    public static void loadInterstitial()
    {
        MyQtActivity.m_instance.runOnUiThread(new Runnable(){
            @Override
            public void run() {
                wasFyberInterstitialReceived = false;
                Interstitial.request("1001");
                MyQtActivity.updateQtAdStatus(2);
            }
        });
    }

    /**
     * With no listener yet, this call only sets ads up and shows nothing. It goes through initAds
     * when the instance is missing, because the constructor calls createInterstitial, and through
     * createInterstitial otherwise. Once a listener exists, the ad is shown only if the SDK
     * reports it available, and appHasFocus is cleared first.
     */
    public static void showFyberInterstitial() {
        if (fyberInterstitialListener == null) {
            if (m_instance == null) initAds();
            else createInterstitial();
        } else {
            MyQtActivity.m_instance.runOnUiThread(new Runnable(){
                @Override
                public void run() {
                    Log.d("Word Wizard: Android", "showFyberInterstitialAd");
                    if (Interstitial.isAvailable("1001")) {
                        MyQtActivity.setAppProperty_Bool("appHasFocus", false);
                        Interstitial.show("1001", MyQtActivity.m_instance);
                    } else {
                        Log.d("Word Wizard: Android", "Interstitial ad was not ready to be shown. -> Fyber Interstitial");
                    }
                }
            });
        }
    }
    // ****************************************************

    public static void requestFyberRewarded() {
        // The first call creates the rewarded listener, which loads an ad itself; later calls only
        // request another ad.
        Log.d("Word Wizard: Android", "requestFyberRewarded -> Fyber Rewarded");
        if (fyberRewardedAdListener == null) {
            createRewarded();
        } else {
            loadRewarded();
        }
    }



    // ************************REWARDED*****************************
    private static int mRewardedAdRetries = 0;
    /**
     * True only after onAvailable; each request, no-fill, failed show and hide sets it back to
     * false.
     */
    public static boolean wasFyberRewardedReceived = false;


    /**
     * Null until createRewarded runs; requestFyberRewarded uses it to choose between creating and
     * reloading.
     */
    private static RewardedListener fyberRewardedAdListener = null;
    /**
     * Unlike the interstitial listener, this one has no retry timer. After a no-fill it only
     * reports status 3 and waits for the next requestFyberRewarded call.
     */
    public static  void createRewarded()
    {
        Log.d("Word Wizard: Android", "createRewarded -> Fyber Rewarded");
        MyQtActivity.m_instance.runOnUiThread(new Runnable(){
            @Override
            public void run() {
                fyberRewardedAdListener = new RewardedListener() {

                    @Override
                    public void onAvailable(String placementId) {
                        Log.d("Word Wizard: Android", "onAvailable -> Fyber Rewarded");
                        mRewardedAdRetries = 0;
                        wasFyberRewardedReceived = true;

                        MyQtActivity.updateQtAdStatus(3);
                    }

                    @Override
                    public void onUnavailable(String placementId) {
                        Log.d("Word Wizard: Android", "onUnavailable -> Fyber  Rewarded");

                        wasFyberRewardedReceived = false;
                        MyQtActivity.updateQtAdStatus(3);
                    }

                    @Override
                    public void onShowFailure(String placementId, ImpressionData impressionData) {
                        Log.d("Word Wizard: Android", String.format("onShowFailure (%s) -> Fyber  Rewarded",impressionData.toString()));
                        MyQtActivity.setAppProperty_Bool("appHasFocus", true);
                        // A failed show restores focus and marks the ad unavailable, but does not
                        // request another one.
                        wasFyberRewardedReceived = false;
                        MyQtActivity.updateQtAdStatus(3);
                    }

                    @Override
                    public void onShow(String placementId, ImpressionData impressionData) {
                        Log.d("Word Wizard: Android", "onShow -> Fyber Rewarded");
                        m_instance.adRevenuePaid(impressionData);
                    }

                    @Override
                    public void onClick(String placementId) {
                        // A click sets appHasFocus false; onHide sets it back to true.
                        MyQtActivity.m_instance.runOnUiThread(new Runnable(){
                            @Override
                            public void run() {
                                Log.d("Word Wizard: Android", "onAdClicked -> Fyber Rewarded");
                                MyQtActivity.setAppProperty_Bool("appHasFocus", false);
                            }
                        });
                    }

                    @Override
                    public void onHide(String placementId) {
                        MyQtActivity.m_instance.runOnUiThread(new Runnable(){
                            @Override
                            public void run() {
                                Log.d("Word Wizard: Android", "onAdHidden -> Fyber Rewarded");
                                MyQtActivity.setAppProperty_Bool("appHasFocus", true);

                                // After hiding, the ad is marked used up; a new one is requested
                                // only by the next requestFyberRewarded call.
                                wasFyberRewardedReceived = false;
                                MyQtActivity.updateQtAdStatus(3);
                            }
                        });
                    }

                    @Override
                    public void onRequestStart(String placementId) {
                        Log.d("Word Wizard: Android", "onRequestStart -> Fyber Rewarded");
                    }

                    @Override
                    public void onCompletion(String placementId, boolean userRewarded) {
                        MyQtActivity.m_instance.runOnUiThread(new Runnable(){
                            @Override
                            public void run() {
                                Log.d("Word Wizard: Android", String.format("onCompletion (%s) -> Fyber  Rewarded",userRewarded));
                                // The reward is granted only when the SDK reports userRewarded as
                                // true; otherwise the completion is only logged.
                                if (userRewarded) {
                                    // the user completed the video and gets the reward
                                    MyQtActivity.setAdRewardedCompleted();
                                }
                            }
                        });
                    }

                };

                Rewarded.setRewardedListener(fyberRewardedAdListener);
                loadRewarded();
            }
        });
    }

    /**
     * Requests a rewarded ad and reports status 3 with the flag cleared, so the ad counts as not
     * ready until onAvailable.
     */
    public static void loadRewarded()
    {
        MyQtActivity.m_instance.runOnUiThread(new Runnable(){
            @Override
            public void run() {
                Rewarded.request("1002");
                wasFyberRewardedReceived = false;
                MyQtActivity.updateQtAdStatus(3);
            }
        });
    }


    /**
     * Shows only when the SDK reports the placement available. Otherwise it just logs and requests
     * nothing.
     */
    public static void showFyberRewarded() {
        MyQtActivity.m_instance.runOnUiThread(new Runnable(){
            @Override
            public void run() {
                Log.d("Word Wizard: Android", "showFyberRewarded");
                if (Rewarded.isAvailable("1002")) {
                    MyQtActivity.setAppProperty_Bool("appHasFocus", false);
                    Rewarded.show("1002", MyQtActivity.m_instance);
                } else {
                    Log.d("Word Wizard: Android", "Rewarded ad was not ready to be shown. -> Fyber Rewarded");
                }
            }
        });
    }

    // *********************************************************************************************

    public static void setFyberAdVolume(float volume){
        // The value is stored before posting, so it also applies if the SDK starts later, when the
        // constructor mutes from myVolume.
        myVolume =volume;
        MyQtActivity.m_instance.runOnUiThread(new Runnable(){
            @Override
            public void run() {                        try
                {
                    FairBid.Settings.setMuted (myVolume<0.01f);
                    Log.d("Word Wizard: Android", "Fyber-> setAppVolume: "+myVolume );
                }
                catch(Throwable ex) {
                    Log.d("Word Wizard: Android", "Fyber-> Failed to setFyberAdVolume ", ex);
                }
            }
        });
    }



    //***********************BANNER******************************
    private static int mBannerViewRetries = 0;
    /**
     * Builds the banner only when none exists and the SDK has started; repeat calls while a
     * container exists do nothing.
     */
    public static void requestFyberBanner() {
        if ((bannerView == null) && wasFyberInitialized) {
            createAdBanner();
        }
    }

    /**
     * Builds the container, hands it to the SDK banner, installs the banner listener and a layout
     * listener, then resets the received state. Every later placement goes through the stored
     * fields and positionFyberBannerAd.
     */
    public static void createAdBanner()
    {
        MyQtActivity.m_instance.runOnUiThread(new Runnable(){
            @Override
            public void run() {
                                /* Creation code */
                bannerView = new FrameLayout(MyQtActivity.m_instance);

                // Clipping is turned off so scaled banner content is not cut to the container
                // bounds, and descendants are kept from taking focus.
                bannerView.setClipChildren(false);
                bannerView.setClipToPadding(false);
                bannerView.setPaddingRelative(0, 0, 0, 0);
                bannerView.setDescendantFocusability(FrameLayout.FOCUS_BLOCK_DESCENDANTS);
                // Tablets in portrait get a fixed size scaled by max(1.1, density/1.75). With the
                // default 320x50 at density 2.0 the factor is about 1.143, giving 365x57; at
                // density 1.5 the factor stays 1.1, giving 352x55. Other devices let the content
                // set the size.
                if (isPortrait() && MyQtActivity.isTablet())
                    bannerView.setLayoutParams(new ViewGroup.LayoutParams((int)(bannerWidth*Math.max(1.1f, outMetrics.density/1.75f)), (int)(bannerHeight*Math.max(1.1f, outMetrics.density/1.75f))));
                else
                    bannerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                // adaptive banners only for tablets in portrait
                Banner.show("1003",
                        new BannerOptions()
                                .placeInContainer(bannerView)
                                .setAdaptive(isPortrait() && MyQtActivity.isTablet()),
                        MyQtActivity.m_instance);

                Banner.setBannerListener(new BannerListener() {
                    @Override
                    public void onLoad(final String placementId) {
                        MyQtActivity.m_instance.runOnUiThread(new Runnable(){
                            @Override
                            public void run() {

                                // Ratio of the computed ad size handed to Qt; for 1080x168 it is
                                // about 0.156.
                                float heightToWidthRatio=(finalAdHeight*1.0f)/(finalAdWidth*1.0f);
                		        MyQtActivity.setAppProperty_Float("onlineBanner_HtoW_Ratio", heightToWidthRatio );
                                Log.d("Word Wizard: Android", String.format("Screen Size { Width: %d, Height: %d, Density: %f} AdSize { finalAdWidth: %d, finalAdHeight: %d, Width: %d, Height: %d, H/W:%f}", outMetrics.widthPixels, outMetrics.heightPixels, outMetrics.density, finalAdWidth, finalAdHeight, finalAdWidth, finalAdHeight, heightToWidthRatio));

                                Log.d("Word Wizard: Android", "onAdLoaded -> Fyber Banner");
                                mBannerViewRetries = 0;
                                wasFyberBannerReceived = true;

                                MyQtActivity.updateQtAdStatus(1);

                                // After the first load, a reload is forced through a hide then
                                // re-show cycle. The hide runs at about 10 ms and the re-show at
                                // about 105 ms. The requested state is copied into the saved locals
                                // first, because the hide call overwrites the stored bannerX,
                                // bannerY, bannerWidth, bannerHeight and doShowBannerAd with
                                // off-screen values.
                                if (wasAdBannerAddedToLayout) {
                                    //switches the visibility to false with a delay
                                    boolean savedShowBannerAd=doShowBannerAd;
                                    float savedBannerX=bannerX;
                                    float savedBannerY=bannerY;
                                    float savedBannerWidth=bannerWidth;
                                    float savedBannerHeight=bannerHeight;
                                    new CountDownTimer(10, 5) {
                                        public void onTick(long millisUntilFinished) {
                                        }

                                        public void onFinish() {
                                            showFyberBannerAd(false, -320f, -50f, 320f, 50f);
                                        }
                                    }.start();

                                    //restores the visibility with a delay
                                    new CountDownTimer(105, 95) {
                                        public void onTick(long millisUntilFinished) {
                                        }

                                        public void onFinish() {
                                            MyFyber.showFyberBannerAd(savedShowBannerAd, savedBannerX, savedBannerY, savedBannerWidth, savedBannerHeight);
                                        }
                                    }.start();

                                } else {
                                    // On the first load the container joins the root view, and the
                                    // state stored by earlier showFyberBannerAd calls is applied.
                                    // With the defaults, that keeps it hidden beyond the corner.
                                    wasAdBannerAddedToLayout = true;
                                    if (viewGroup != null)
                                        viewGroup.addView(bannerView);
                                    MyFyber.showFyberBannerAd(doShowBannerAd, bannerX, bannerY, bannerWidth, bannerHeight);
                                }
                            }
                        });
                    }

                    @Override
                    public void onError(String placementId, BannerError bannerError) {
                        // An error marks the banner not received and reports status 1; no retry is
                        // scheduled here.
                        wasFyberBannerReceived = false;
                        MyQtActivity.updateQtAdStatus(1);

                        Log.d("Word Wizard: Android", String.format("onAdDisplayFailed (%s) -> Fyber  Banner",bannerError.getErrorMessage()));
                    }

                    @Override
                    public void onRequestStart(String placementId) {
                    }

                    @Override
                    public void onShow(String placementId, ImpressionData impressionData) {
                        // Each impression records the rendering SDK, reports revenue and
                        // re-applies the stored position and scale.
                        bannerRenderingSdk = impressionData.getRenderingSdk();
                        Log.d("Word Wizard: Android", "onAdDisplayed -> Fyber Banner "+impressionData.getRenderingSdk());
                        m_instance.adRevenuePaid(impressionData);
                        positionFyberBannerAd();
                    }

                    @Override
                    public void onClick(String placementId) {
                        Log.d("Word Wizard: Android", "onAdClicked -> Fyber Banner");
                    }
                });

                // The container is attached as a child of the window's root view. If that root is
                // not a ViewGroup, viewGroup stays null and no layout listener is added.
                View decorView = MyQtActivity.m_instance.getWindow().getDecorView();
                View rootView = decorView.getRootView();
                if (rootView instanceof ViewGroup){
                    viewGroup = (ViewGroup)rootView;
                    // Every layout pass of the container repositions it, so scale and offsets
                    // follow the size the banner content actually measured.
                    bannerView.getViewTreeObserver().addOnGlobalLayoutListener (bannerLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            if (bannerView != null){
                                Log.d("Word Wizard: Android", "-- Fyber -- BANNER SIZE ----- Height: "+finalAdHeight+" Width:"+finalAdWidth);

                                positionFyberBannerAd();
                            }
                        }
                    });
                }

                loadAdBanner();
            }
        });
    }

    /**
     * Does nothing once aboutToQuit has cleared bannerView; otherwise it clears the flag that
     * onLoad sets and notifies Qt with code 1.
     */
    public static void loadAdBanner()
    {
        MyQtActivity.m_instance.runOnUiThread(new Runnable(){
            @Override
            public void run() {
                if (bannerView == null) return;

                wasFyberBannerReceived = false;
                MyQtActivity.updateQtAdStatus(1);
            }
        });
    }


    /**
     * Stores the requested state even when hiding, so a later onLoad or layout pass reuses it;
     * calls made before createAdBanner are dropped entirely. The parameters shadow the static
     * fields, which is why the MyFyber prefix is needed.
     */
    public static void showFyberBannerAd(boolean showAd, float bannerX, float bannerY, float bannerWidth, float bannerHeight)
    {
        Log.d("Word Wizard: Android", "Fyber - Positioning Ad( " + bannerX + "," + bannerY + ") - (" + bannerWidth + "," + bannerHeight + ")");
        if(bannerView !=null) {
            MyFyber.doShowBannerAd = showAd;
            MyFyber.bannerX = bannerX;
            MyFyber.bannerY = bannerY;
            MyFyber.bannerWidth = bannerWidth;
            MyFyber.bannerHeight = bannerHeight;

            if (showAd)
            {
                // Removing and then re-adding moves the container to the end of the root's child
                // list, so it is drawn above siblings added after it. Both tasks are queued in
                // order, or run at once on the UI thread, so removal always comes first.
                MyQtActivity.m_instance.runOnUiThread(new Runnable(){
                     @Override
                     public void run() {
                          if ((bannerView != null) && (viewGroup != null) && (viewGroup.indexOfChild(bannerView) >= 0)) {
                                  viewGroup.removeView(bannerView);
                          }
                     }
                });

                MyQtActivity.m_instance.runOnUiThread(new Runnable(){
                    @Override
                    public void run() {
                        if (bannerView != null) {
                            if (viewGroup != null && viewGroup.indexOfChild(bannerView) < 0)
                                viewGroup.addView(bannerView);
                            positionFyberBannerAd();
                        }

                    }
                });
            }
            else
            {
                // Hiding skips the re-attach and goes straight to positioning, which hides the
                // banner.
                positionFyberBannerAd();
            }
        }
    }


    /**
     * Applies the stored state on the UI thread. When shown, the banner is sized, scaled to fit
     * the requested box, centred in it and shown; when hidden, it is hidden once.
     */
    private static void positionFyberBannerAd(){
        MyQtActivity.m_instance.runOnUiThread(new Runnable(){
            @Override
            public void run() {
                if (bannerView != null) {
                    // Scaling about the top-left corner keeps the translation measured from that
                    // corner.
                    bannerView.setPivotX(0);
                    bannerView.setPivotY(0);
                }
            if (bannerView != null) {

                if (doShowBannerAd) {
                    if (isPortrait() && MyQtActivity.isTablet()) {
                        bannerView.getLayoutParams().width = (int) (bannerWidth * Math.max(1.1f, outMetrics.density / 1.75f));
                        bannerView.getLayoutParams().height = (int) (bannerHeight * Math.max(1.1f, outMetrics.density / 1.75f));
                    } else {
                        bannerView.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                        bannerView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    }
                    // Refreshes outMetrics and finalAdWidth before they feed the scale below; the
                    // return value is ignored.
                    isPortrait();

                    // Only shrinks the measured container to fit the requested box, never enlarges
                    // it. For a requested 600x100, finalAdWidth 1080 and a measured 1080x168,
                    // width gives 600/1080 ≈ 0.556 and height 100/168 ≈ 0.595, so myScale ≈ 0.556.
                    // Before the first layout the measured sizes are 0, the float divisions give
                    // infinity, and myScale stays 1.
                    float myScale = Math.min(1.0f, Math.min(Math.min(bannerWidth, finalAdWidth) / bannerView.getWidth(), bannerHeight / bannerView.getHeight()));
                    Log.d("Word Wizard: Android", "bannerView.getWidth():" + bannerView.getWidth() + " bannerView.getHeight():" + bannerView.getHeight());
                    Log.d("Word Wizard: Android", "MyFyber.bannerWidth:" + MyFyber.bannerWidth + " MyFyber.bannerHeight:" + MyFyber.bannerHeight);

                    Log.d("Word Wizard: Android", "myScale:" + myScale);

                    // Scaled size relative to the requested box; in the example width gives 1.0
                    // and height 168 × 0.556 / 100 ≈ 0.93.
                    MyQtActivity.setAppProperty_Float("onlineBanner_W_Scale", (bannerView.getWidth() * myScale / bannerWidth));
                    MyQtActivity.setAppProperty_Float("onlineBanner_H_Scale", (bannerView.getHeight() * myScale / bannerHeight));

                    bannerView.setScaleX(myScale);
                    bannerView.setScaleY(myScale);

                    // Centres the scaled banner inside the box, with the offset clamped at 0 so an
                    // oversized banner starts at the box's corner. In the example X gains 0 and Y
                    // gains (100 − 93.3) / 2 ≈ 3.3.
                    bannerView.setTranslationX(bannerX + Math.max(0, (bannerWidth - bannerView.getWidth()* myScale) / 2));
                    bannerView.setTranslationY(bannerY + Math.max(0, (bannerHeight - bannerView.getHeight()* myScale) / 2));

                    bannerView.setVisibility(View.VISIBLE);
                    bannerView.invalidate();

                    // Banner.show is called again on every reposition while shown, with the same
                    // placement and container as in createAdBanner.
                    Banner.show("1003",
                            new BannerOptions()
                                    .placeInContainer(bannerView)
                                    .setAdaptive(isPortrait() && MyQtActivity.isTablet()),
                            MyQtActivity.m_instance);
                }
                else
                {
                    // The visibility check means Banner.hide runs only on the first hide after the
                    // banner was shown.
                    if (bannerView.getVisibility()!= View.INVISIBLE) {
                        Banner.hide("1003");
                        bannerView.setVisibility(View.INVISIBLE);

                        Log.d("Word Wizard: Android", "Banner.hide -> Fyber Banner");
                    }
                }
            }
            }
        });
    }

    /**
     * Tears down only the banner, on the UI thread; the interstitial and rewarded listeners are
     * left in place.
     */
    public static void aboutToQuit() {
        MyQtActivity.m_instance.runOnUiThread(new Runnable(){
            @Override
            public void run() {
                if (bannerView != null)
                {
                    bannerView.setVisibility(View.INVISIBLE);
                    bannerView.invalidate();

                    // The view is detached before the SDK banner is destroyed. Setting bannerView
                    // to null afterwards makes every later banner call do nothing until
                    // requestFyberBanner builds a new container, which adds its own layout listener.
                    bannerView.getViewTreeObserver().removeOnGlobalLayoutListener(bannerLayoutListener);
                    if ((viewGroup != null) && viewGroup.indexOfChild(bannerView)>=0) {
                        viewGroup.removeView(bannerView);
                        viewGroup.invalidate();
                    }
                    Banner.destroy("1003");
                    bannerView = null;
                    Log.d("Word Wizard: Android", "MyFyber.bannerView.destroy() - DONE ");
                }
            }
        });
    }


    /**
     * These lifecycle hooks are empty, so pausing, resuming or stopping the activity changes no ad
     * state here.
     */
    public static void onPause() {
    }
    public static void onResume() {
    }
    public static void onStop() {
    }

}


// ****************************************
