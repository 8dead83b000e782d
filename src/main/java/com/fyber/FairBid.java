package com.fyber;

import android.app.Activity;

import com.fyber.fairbid.ads.mediation.MediationStartedListener;

import java.lang.ref.WeakReference;

/**
 * The ad SDK's entry: {@code configureForAppId(appId)}, optional start options, then {@code start(activity)}.
 * For now it keeps the start options it is given and the activity it was started with; the SDK's
 * internals take them up from here.
 */
public class FairBid
{
    private static FairBid started;

    private final String appId;
    private boolean logsEnabled = false;
    private boolean autoRequesting = true;
    private MediationStartedListener mediationStartedListener;
    private WeakReference<Activity> activity;

    private FairBid(String appId)
    {
        this.appId = appId;
    }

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
    }

    public static class Settings
    {
        private static boolean muted = false;

        /** Mutes or unmutes ads; it may be set before or after the start. */
        public static void setMuted(boolean mute)
        {
            muted = mute;
        }
    }
}
