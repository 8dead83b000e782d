// Stand-in for the Amazon APS SDK's banner view (com.amazon.device.ads.DTBAdView): loads the banner of a bid (no fill
// when the bid info contains "nofill" or the host turned it off); a plain amber View, as large as its minimum size.
package com.amazon.device.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import org.qtproject.qt5.android.host.StandInAds;

public class DTBAdView extends View {

    private DTBAdBannerListener listener;

    public DTBAdView(Context context, DTBAdBannerListener listener) {
        super(context);
        this.listener = listener;
        setBackgroundColor(Color.rgb(0xe6, 0x8a, 0x00));
        setContentDescription("Amazon banner");
        setOnClickListener(v -> {
            if (this.listener != null) {
                this.listener.onAdClicked(this);
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(resolveSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    public void fetchAd(String bidInfo) {
        Log.d("AmazonAPS", "fetch banner " + bidInfo);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener == null) {
                return;
            }
            if (StandInAds.fills(bidInfo)) {
                StandInAds.banner(this);
                listener.onAdLoaded(this);
            } else {
                listener.onAdFailed(this);
            }
        });
    }

    public void destroy() {
        listener = null;
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }
}
