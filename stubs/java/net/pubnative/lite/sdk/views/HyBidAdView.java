// Stand-in for the HyBid SDK's banner view (net.pubnative.lite.sdk.views.HyBidAdView): a plain pink View of the asked
// size. A zone load fills unless the zone id contains "nofill" or the host turned it off; a markup render fills when
// there is markup. On screen it tells its impression; a tap is its click.
package net.pubnative.lite.sdk.views;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import net.pubnative.lite.sdk.HyBid;
import net.pubnative.lite.sdk.HyBidError;
import net.pubnative.lite.sdk.models.AdSize;
import net.pubnative.lite.sdk.models.ImpressionTrackingMethod;

import org.qtproject.qt5.android.host.StandInAds;

public class HyBidAdView extends View {
    public interface Listener {
        void onAdLoaded();

        void onAdLoadFailed(Throwable error);

        void onAdImpression();

        void onAdClick();
    }

    private AdSize adSize = AdSize.SIZE_320x50;
    private Listener listener;

    public HyBidAdView(Context context) {
        super(context);
        setBackgroundColor(Color.rgb(0xd6, 0x33, 0x6c));
        setOnClickListener(v -> {
            if (listener != null) {
                listener.onAdClick();
            }
        });
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setMediation(boolean isMediation) {
    }

    public void setMediationVendor(String vendor) {
    }

    /**
     * Ignored here: the impression always fires on attach to a window, whereas in HyBid
     * AD_VIEWABLE waits until the banner is actually viewable.
     */
    public void setTrackingMethod(ImpressionTrackingMethod method) {
    }

    /**
     * The app token is only ignored here, and fill rests on the zone id alone; HyBid sends the
     * token with its ad request.
     */
    public void load(String appToken, String zoneId, Listener listener) {
        Log.d(HyBid.TAG, "load banner zone " + zoneId);
        loaded(listener, "zone " + zoneId, StandInAds.fills(zoneId));
    }

    public void renderAd(String markup, Listener listener) {
        Log.d(HyBid.TAG, "render banner markup");
        loaded(listener, "markup", markup != null && !markup.isEmpty());
    }

    private void loaded(Listener listener, String what, boolean fills) {
        this.listener = listener;
        float density = getResources().getDisplayMetrics().density;
        setLayoutParams(new ViewGroup.LayoutParams(Math.round(adSize.getWidth() * density), Math.round(adSize.getHeight() * density)));
        setContentDescription("HyBid banner " + what);
        HyBid.MAIN.post(() -> {
            if (!HyBid.isInitialized()) {
                listener.onAdLoadFailed(new HyBidError(HyBidError.Code.NOT_INITIALISED, "HyBid is not started"));
            } else if (fills) {
                listener.onAdLoaded();
            } else {
                listener.onAdLoadFailed(new HyBidError(HyBidError.Code.NO_FILL, "No fill for " + what));
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        StandInAds.banner(this);
        if (listener != null) {
            listener.onAdImpression();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension(resolveSize(Math.round(adSize.getWidth() * density), widthMeasureSpec),
                resolveSize(Math.round(adSize.getHeight() * density), heightMeasureSpec));
    }

    public void destroy() {
        listener = null;
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }
}
