// Stand-in for the InMobi SDK's banner: a plain green View laid out at the size its parent gives it. load() and
// load(markup) fill unless the host turned the placement id off (an empty markup, or one saying "nofill", gets no fill); shown on screen it
// raises displayed and impression; a click raises onAdClicked.
package com.inmobi.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.inmobi.ads.listeners.BannerAdEventListener;
import com.inmobi.sdk.InMobiSdk;

import org.qtproject.qt5.android.host.StandInAds;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

public class InMobiBanner extends View {
    private final long placementId;
    private BannerAdEventListener listener;
    private boolean loaded;

    public InMobiBanner(Context context, long placementId) {
        super(context);
        this.placementId = placementId;
        setBackgroundColor(Color.rgb(0x22, 0x99, 0x55));
        setContentDescription("InMobi banner " + placementId);
        setOnClickListener(v -> {
            if (listener != null) {
                listener.onAdClicked(this, Collections.emptyMap());
            }
        });
    }

    public void setListener(BannerAdEventListener listener) {
        this.listener = listener;
    }

    /**
     * Extras and auto refresh are only logged here; InMobi attaches extras to its requests and,
     * with auto refresh on, reloads the banner on an interval.
     */
    public void setExtras(Map<String, String> extras) {
        Log.d("InMobi", "extras " + placementId + " " + extras);
    }

    public void setEnableAutoRefresh(boolean enabled) {
        Log.d("InMobi", "auto refresh " + placementId + " " + enabled);
    }

    public void load() {
        Log.d("InMobi", "load banner " + placementId);
        answer(true);
    }

    public void load(byte[] markup) {
        Log.d("InMobi", "load banner " + placementId + " with markup of " + markup.length + " bytes");
        answer(markup.length > 0 && !new String(markup, StandardCharsets.UTF_8).contains("nofill"));
    }

    private void answer(boolean hasAd) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener == null) {
                return;
            }
            loaded = hasAd && InMobiSdk.isSDKInitialized() && StandInAds.fills(String.valueOf(placementId));
            if (loaded) {
                StandInAds.banner(this);
                listener.onAdLoadSucceeded(this, new AdMetaInfo());
            } else {
                listener.onAdLoadFailed(this, new InMobiAdRequestStatus(InMobiAdRequestStatus.StatusCode.NO_FILL, "No fill for " + placementId));
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (loaded && listener != null) {
            listener.onAdDisplayed(this);
            listener.onAdImpression(this);
        }
    }

    /**
     * destroy only drops the listener here; InMobi's destroy also releases the banner's ad
     * resources.
     */
    public void destroy() {
        listener = null;
    }
}
