package com.fyber;

import android.app.Activity;

import com.fyber.fairbid.ads.mediation.MediationStartedListener;
import com.fyber.offerwall.SdkStarter;

import java.lang.ref.WeakReference;

/**
 * The ad SDK's entry: {@code configureForAppId(appId)}, optional start options, then {@code start(activity)},
 * which hands them to the SDK's start ({@link SdkStarter}).
 */
public class FairBid
{
    /**
     * The builder passed to start most recently; every start call replaces it.
     */
    private static FairBid started;

    private final String appId;
    private boolean logsEnabled = false;
    private boolean autoRequesting = true;
    private MediationStartedListener mediationStartedListener;
    /**
     * A weak reference, so holding this builder does not keep the activity from being collected.
     */
    private WeakReference<Activity> activity;

    private FairBid(String appId)
    {
        this.appId = appId;
    }

    /**
     * Each call makes a new builder, and options set on an earlier builder do not carry over.
     */
    public static FairBid configureForAppId(String appId)
    {
        return new FairBid(appId);
    }

    public FairBid enableLogs()
    {
        logsEnabled = true;
        return this;
    }

    public FairBid disableAutoRequesting()
    {
        autoRequesting = false;
        return this;
    }

    public FairBid withMediationStartedListener(MediationStartedListener listener)
    {
        mediationStartedListener = listener;
        return this;
    }

    public void start(Activity activity)
    {
        this.activity = new WeakReference<>(activity);
        started = this;
        // The options are read at this point, so builder calls made after start do not reach the
        // SDK.
        SdkStarter.start(appId, activity, logsEnabled, autoRequesting, mediationStartedListener);
    }

    /** Whether the SDK has started (its configuration loaded). */
    public static boolean hasStarted()
    {
        return SdkStarter.getFairBidState().hasStarted();
    }

    /** The version of the plugin the SDK runs in, if any (none: a native app). */
    public static String getSdkPluginVersion()
    {
        return null;
    }

    public static class Settings
    {
        /** Mutes or unmutes ads; it may be set before or after the start. */
        public static void setMuted(boolean mute)
        {
            SdkStarter.setMuted(mute);
        }
    }
}
