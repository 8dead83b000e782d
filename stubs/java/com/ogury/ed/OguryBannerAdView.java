// Stand-in for the Ogury SDK's banner view: a plain coloured View of the asked size.
package com.ogury.ed;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import org.qtproject.qt5.android.host.StandInAds;

public class OguryBannerAdView extends View {
    private String adUnit;
    private OguryBannerAdSize adSize = OguryBannerAdSize.SMALL_BANNER_320x50;
    private OguryBannerAdListener listener;

    public OguryBannerAdView(Context context) {
        super(context);
        // This stub paints a flat yellow block of the asked size, while the Ogury SDK's banner
        // view renders the served ad creative.
        setBackgroundColor(Color.rgb(0xf2, 0xc5, 0x00));
        setOnClickListener(v -> {
            if (listener != null) {
                listener.onAdClicked();
            }
        });
    }

    public void setAdUnit(String adUnit) {
        this.adUnit = adUnit;
        setContentDescription("Ogury banner " + adUnit);
    }

    public void setAdSize(OguryBannerAdSize adSize) {
        this.adSize = adSize;
    }

    public OguryBannerAdSize getAdSize() {
        return adSize;
    }

    public void setListener(OguryBannerAdListener listener) {
        this.listener = listener;
    }

    /** Keeps the asked size when the parent lays it out with wrap_content. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension(resolveSize(Math.round(adSize.getWidth() * density), widthMeasureSpec),
                resolveSize(Math.round(adSize.getHeight() * density), heightMeasureSpec));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (listener != null) {
            listener.onAdDisplayed();
        }
    }

    public void loadAd() {
        float density = getResources().getDisplayMetrics().density;
        setLayoutParams(new ViewGroup.LayoutParams(Math.round(adSize.getWidth() * density), Math.round(adSize.getHeight() * density)));
        OguryStandIn.load("banner", adUnit, () -> {
            StandInAds.banner(this);
            listener.onAdLoaded();
        }, error -> listener.onAdError(error));
    }

    public void destroy() {
        listener = null;
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }
}
