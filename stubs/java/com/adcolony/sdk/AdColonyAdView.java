// Stand-in for the AdColony SDK's banner view (com.adcolony.sdk.AdColonyAdView): a plain purple View of the size asked.
package com.adcolony.sdk;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import org.qtproject.qt5.android.host.StandInAds;

public class AdColonyAdView extends View {

    private final AdColonyAdSize size;

    AdColonyAdView(Context context, String zoneId, AdColonyAdSize size, AdColonyAdViewListener listener) {
        super(context);
        this.size = size;
        float density = context.getResources().getDisplayMetrics().density;
        setLayoutParams(new ViewGroup.LayoutParams(Math.round(size.getWidth() * density), Math.round(size.getHeight() * density)));
        setBackgroundColor(Color.rgb(0x88, 0x33, 0xaa));
        setContentDescription("AdColony banner " + zoneId);
        setOnClickListener(v -> listener.onClicked(this));
        StandInAds.banner(this);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension(resolveSize(Math.round(size.getWidth() * density), widthMeasureSpec),
                resolveSize(Math.round(size.getHeight() * density), heightMeasureSpec));
    }

    public AdColonyAdSize getAdSize() {
        return size;
    }

    /**
     * Only detaches the view from its parent here, while the SDK's destroy also releases the
     * loaded ad.
     */
    public boolean destroy() {
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
        return true;
    }
}
