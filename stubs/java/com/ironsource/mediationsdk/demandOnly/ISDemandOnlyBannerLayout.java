// Stand-in for the ironSource SDK's demand-only banner layout: a FrameLayout that holds, once loaded, a plain
// yellow banner View of its size (dp); a click on it raises onBannerAdClicked, showing it onBannerAdShown.
package com.ironsource.mediationsdk.demandOnly;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import com.ironsource.mediationsdk.ISBannerSize;
import com.ironsource.mediationsdk.logger.IronSourceError;

import org.qtproject.qt5.android.host.StandInAds;

public class ISDemandOnlyBannerLayout extends FrameLayout {
    private final ISBannerSize size;
    private ISDemandOnlyBannerListener listener;
    private View bannerView;

    public ISDemandOnlyBannerLayout(Activity activity, ISBannerSize size) {
        super(activity);
        this.size = size;
    }

    public void setBannerDemandOnlyListener(ISDemandOnlyBannerListener listener) {
        this.listener = listener;
    }

    public View getBannerView() {
        return bannerView;
    }

    public ISBannerSize getSize() {
        return size;
    }

    /** Called by IronSource's banner loads. */
    public void load(String instanceId, String adm) {
        Log.d("ironSource", "load banner " + instanceId);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!StandInAds.fills(instanceId) || (adm != null && adm.isEmpty())) {
                if (listener != null) {
                    listener.onBannerAdLoadFailed(instanceId, new IronSourceError(509, "No fill for " + instanceId));
                }
                return;
            }
            float density = getResources().getDisplayMetrics().density;
            View view = new View(getContext()) {
                @Override
                protected void onAttachedToWindow() {
                    super.onAttachedToWindow();
                    if (listener != null) {
                        listener.onBannerAdShown(instanceId);
                    }
                }
            };
            view.setBackgroundColor(Color.rgb(0xdd, 0xbb, 0x22));
            view.setContentDescription("ironSource banner " + instanceId);
            view.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onBannerAdClicked(instanceId);
                }
            });
            removeAllViews();
            addView(view, new LayoutParams(Math.round(size.getWidth() * density), Math.round(size.getHeight() * density)));
            bannerView = view;
            StandInAds.banner(view);
            if (listener != null) {
                listener.onBannerAdLoaded(instanceId);
            }
        });
    }
}
