// Stand-in for Google Mobile Ads' banner view (com.google.android.gms.ads.AdView): a load that fills (StandInAds.fills
// on the ad unit; a programmatic ad string must not be empty) shows a plain View of the size asked inside it, green for
// Ad Manager ad units ("/network/unit") and teal for AdMob's; the impression is raised when it is first on screen.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import org.qtproject.qt5.android.host.StandInAds;

public class AdView extends FrameLayout {

    private AdSize adSize;
    private String adUnitId;
    private AdListener adListener;
    private boolean impressed = true;

    public AdView(Context context) {
        super(context);
    }

    public AdSize getAdSize() {
        return adSize;
    }

    /**
     * Can be set again here; Google Mobile Ads throws IllegalStateException on a second setAdSize.
     */
    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public AdListener getAdListener() {
        return adListener;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        // A null ad unit id fails here with NullPointerException, and a null ad size only inside
        // the posted load; Google Mobile Ads throws IllegalStateException from loadAd when either
        // is unset.
        boolean adManager = adUnitId.startsWith("/");
        String what = (adManager ? "Google Ad Manager" : "AdMob") + " banner " + adUnitId;
        Log.d(MobileAds.TAG, "load " + what + " " + adSize + request);
        new Handler(Looper.getMainLooper()).post(() -> {
            String adString = request.getAdString();
            if (!StandInAds.fills(adUnitId) || (adString != null && adString.isEmpty())) {
                if (adListener != null) {
                    adListener.onAdFailedToLoad(new LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No fill for " + adUnitId));
                }
                return;
            }
            removeAllViews();
            View ad = new View(getContext());
            ad.setBackgroundColor(adManager ? Color.rgb(0x22, 0xaa, 0x44) : Color.rgb(0x11, 0x99, 0x99));
            ad.setContentDescription(what);
            ad.setOnClickListener(v -> {
                if (adListener != null) {
                    adListener.onAdClicked();
                }
            });
            addView(ad, new LayoutParams(adSize.getWidthInPixels(getContext()), adSize.getHeightInPixels(getContext())));
            StandInAds.banner(ad);
            impressed = false;
            if (adListener != null) {
                adListener.onAdLoaded();
            }
            if (isShown()) {
                impress();
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        new Handler(Looper.getMainLooper()).post(this::impress);
    }

    private void impress() {
        if (!impressed && isShown() && adListener != null) {
            impressed = true;
            adListener.onAdImpression();
        }
    }

    public void destroy() {
        removeAllViews();
        adListener = null;
    }
}
