// Stand-in for the Vungle SDK's banner view (com.vungle.warren.VungleBanner): a plain green View of the asked size;
// rendering it is its start and impression, a tap its click.
package com.vungle.warren;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import org.qtproject.qt5.android.host.StandInAds;

public class VungleBanner extends View {
    private final String placementId;
    private final AdConfig.AdSize size;
    private final PlayAdCallback callback;
    private boolean lifeCycleManagementDisabled;

    VungleBanner(Context context, String placementId, AdConfig.AdSize size, PlayAdCallback callback) {
        super(context);
        this.placementId = placementId;
        this.size = size;
        this.callback = callback;
        float density = context.getResources().getDisplayMetrics().density;
        setLayoutParams(new ViewGroup.LayoutParams(Math.round(size.width * density), Math.round(size.height * density)));
        setBackgroundColor(Color.rgb(0x2a, 0x9d, 0x5c));
        setContentDescription("Vungle banner " + placementId);
        setOnClickListener(v -> callback.onAdClick(placementId));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension(resolveSize(Math.round(size.width * density), widthMeasureSpec),
                resolveSize(Math.round(size.height * density), heightMeasureSpec));
    }

    public void renderAd() {
        StandInAds.banner(this);
        callback.onAdStart(placementId);
        callback.onAdViewed(placementId);
    }

    public void disableLifeCycleManagement(boolean disable) {
        // The flag is stored but never read here, so playback ignores it; in the Vungle SDK,
        // disabling lifecycle management leaves the app to drive playback through setAdVisibility.
        lifeCycleManagementDisabled = disable;
    }

    public void destroyAd() {
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }
}
