// Stand-in for the Pangle SDK's banner: a plain coloured View of the asked size.
package com.bytedance.sdk.openadsdk.api.banner;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import com.bytedance.sdk.openadsdk.api.PangleAd;
import com.bytedance.sdk.openadsdk.api.PangleStandIn;
import com.bytedance.sdk.openadsdk.api.init.PAGSdk;

import org.qtproject.qt5.android.host.StandInAds;

public class PAGBannerAd implements PangleAd {
    private final View view;
    private PAGBannerAdInteractionListener listener;

    private PAGBannerAd(String slotId, PAGBannerSize size) {
        view = new View(PAGSdk.getContext()) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                float density = getResources().getDisplayMetrics().density;
                setMeasuredDimension(resolveSize(Math.round(size.getWidth() * density), widthMeasureSpec),
                        resolveSize(Math.round(size.getHeight() * density), heightMeasureSpec));
            }

            @Override
            protected void onAttachedToWindow() {
                super.onAttachedToWindow();
                if (listener != null) {
                    listener.onAdShowed();
                }
            }
        };
        float density = view.getResources().getDisplayMetrics().density;
        view.setLayoutParams(new ViewGroup.LayoutParams(Math.round(size.getWidth() * density), Math.round(size.getHeight() * density)));
        view.setBackgroundColor(Color.rgb(0xff, 0x4f, 0x8b));
        view.setContentDescription("Pangle banner " + slotId);
        view.setOnClickListener(v -> {
            if (listener != null) {
                listener.onAdClicked();
            }
        });
    }

    public static void loadAd(String slotId, PAGBannerRequest request, PAGBannerAdLoadListener listener) {
        // No ad request is made: PangleStandIn.load decides fill from the slot id and the
        // request's ad string alone, where Pangle asks its ad server.
        PangleStandIn.load("banner", slotId, request.adString, () -> {
            PAGBannerAd ad = new PAGBannerAd(slotId, request.size);
            StandInAds.banner(ad.view);
            listener.onAdLoaded(ad);
        }, listener::onError);
    }

    public View getBannerView() {
        return view;
    }

    public void setAdInteractionListener(PAGBannerAdInteractionListener listener) {
        this.listener = listener;
    }

    public void destroy() {
        listener = null;
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }
}
