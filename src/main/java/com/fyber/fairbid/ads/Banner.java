package com.fyber.fairbid.ads;

import android.app.Activity;

import com.fyber.offerwall.SdkStarter;

import com.fyber.fairbid.ads.banner.BannerListener;
import com.fyber.fairbid.ads.banner.BannerOptions;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Banner ads by placement id. For now it keeps the listener and, per placement, the options it was
 * last shown with until it is hidden or destroyed; no banner is loaded yet.
 */
public final class Banner
{
    private static BannerListener listener;
    private static final Map<String, BannerOptions> shown = new ConcurrentHashMap<>();

    private Banner() {}

    public static void setBannerListener(BannerListener bannerListener)
    {
        listener = bannerListener;
        SdkStarter.getListenerHolder().bannerListener.set(bannerListener);
    }

    public static void show(String placementId, BannerOptions options, Activity activity)
    {
        shown.put(placementId, options);
    }

    public static void hide(String placementId)
    {
        shown.remove(placementId);
    }

    public static void destroy(String placementId)
    {
        shown.remove(placementId);
    }
}
