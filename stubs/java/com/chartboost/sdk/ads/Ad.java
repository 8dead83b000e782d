// Stand-in for the Chartboost SDK's full-screen ad base: cache() loads the location (fills unless the host
// turned it off or it contains "nofill"); show() raises shown and impression at once, then click and dismiss
// when the host says so.
package com.chartboost.sdk.ads;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.chartboost.sdk.callbacks.InterstitialCallback;
import com.chartboost.sdk.events.CacheError;
import com.chartboost.sdk.events.CacheEvent;
import com.chartboost.sdk.events.ClickEvent;
import com.chartboost.sdk.events.DismissEvent;
import com.chartboost.sdk.events.ImpressionEvent;
import com.chartboost.sdk.events.ShowError;
import com.chartboost.sdk.events.ShowEvent;

import org.qtproject.qt5.android.host.StandInAds;

public abstract class Ad {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final String location;
    private final InterstitialCallback callback;
    private boolean cached;

    Ad(String location, InterstitialCallback callback) {
        this.location = location;
        this.callback = callback;
    }

    public String getLocation() {
        return location;
    }

    public boolean isCached() {
        return cached;
    }

    public void cache() {
        Log.d("Chartboost", "cache " + kind() + " " + location);
        MAIN.post(() -> {
            cached = StandInAds.fills(location);
            callback.onAdLoaded(new CacheEvent(this), cached ? null : new CacheError(CacheError.Code.NO_AD_FOUND));
        });
    }

    public void show() {
        Log.d("Chartboost", "show " + kind() + " " + location);
        MAIN.post(() -> {
            ShowEvent event = new ShowEvent(this);
            if (!cached) {
                callback.onAdShown(event, new ShowError(ShowError.Code.NO_CACHED_AD));
                return;
            }
            cached = false;
            callback.onAdRequestedToShow(event);
            callback.onAdShown(event, null);
            callback.onImpressionRecorded(new ImpressionEvent(this));
            StandInAds.showFullscreen("Chartboost " + kind() + " " + location,
                    () -> MAIN.post(() -> callback.onAdClicked(new ClickEvent(this), null)),
                    () -> MAIN.post(() -> {
                        beforeDismiss();
                        callback.onAdDismiss(new DismissEvent(this));
                    }));
        });
    }

    abstract String kind();

    void beforeDismiss() {
    }
}
