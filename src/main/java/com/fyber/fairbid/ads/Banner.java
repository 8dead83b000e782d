/*
 * Banner's static calls first turn the string placement id into an integer through placementId.
 * That helper logs and returns null for anything not a number, so a bad id makes show, hide and
 * destroy do nothing. show builds a banner MediationRequest with the options' internal settings
 * and hands it, with the activity, to the mediation manager. hide and destroy go to the session's
 * mediation loader, and the listener is kept in the session's listener holder.
 */
package com.fyber.fairbid.ads;

import android.app.Activity;
import com.fyber.fairbid.internal.Logger;

import com.fyber.fairbid.ads.banner.BannerListener;
import com.fyber.fairbid.ads.banner.BannerOptions;
import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.mediation.MediationManager;
import com.fyber.fairbid.mediation.request.MediationRequest;
import com.fyber.offerwall.SessionState;

/**
 * Banner ads by placement id: shown in the options' container (requested and loaded on the
 * first show), hidden and destroyed through the SDK's banner loader; callbacks reach the listener
 * set here.
 */
public final class Banner
{
    private Banner() {}

    public static void setBannerListener(BannerListener bannerListener)
    {
        // The banner listener has its own bannerListener slot in the same holder that keeps the
        // interstitial listener.
        SessionState.Companion.getInstance().getValue().getInterstitialListenerHolder().bannerListener.set(bannerListener);
    }

    public static void show(String placementId, BannerOptions options, Activity activity)
    {
        Integer id = placementId(placementId);
        if (id == null) return;
        // The options must not be null, since getInternalOptions is called on them unchecked.
        MediationRequest request = new MediationRequest(Constants.AdType.BANNER, id);
        request.setInternalBannerOptions(options.getInternalOptions());
        MediationManager.get().showBanner(activity, request);
    }

    public static void hide(String placementId)
    {
        Integer id = placementId(placementId);
        if (id == null) return;
        SessionState.Companion.getInstance().getValue().getMediationLoader().hideBanner(id);
    }

    public static void destroy(String placementId)
    {
        Integer id = placementId(placementId);
        if (id == null) return;
        SessionState.Companion.getInstance().getValue().getMediationLoader().destroyBanner(id);
    }

    private static Integer placementId(String placementId)
    {
        try
        {
            // Integer.valueOf accepts a leading sign, so "-5" passes as -5. Text such as "12a", or
            // a number beyond the int range, throws and is logged.
            return Integer.valueOf(placementId);
        }
        catch (NumberFormatException e)
        {
            Logger.error("Banner - the placement id \"" + placementId + "\" is not a number");
            return null;
        }
    }
}
