// Stand-in for the HyBid SDK's rewarded ad (net.pubnative.lite.sdk.rewarded.HyBidRewardedAd). A zone load fills unless
// the zone id contains "nofill" or the host turned it off; a markup load fills when there is markup. A show opens it at
// once; the click, and the reward then the close, come when the host says so.
package net.pubnative.lite.sdk.rewarded;

import android.content.Context;
import android.util.Log;

import net.pubnative.lite.sdk.HyBid;
import net.pubnative.lite.sdk.HyBidError;

import org.qtproject.qt5.android.host.StandInAds;

public class HyBidRewardedAd {
    public interface Listener {
        void onRewardedLoaded();

        void onRewardedLoadFailed(Throwable error);

        void onRewardedOpened();

        void onRewardedClosed();

        void onRewardedClick();

        void onReward();
    }

    private final String zoneId;
    private final Listener listener;
    private boolean ready;

    public HyBidRewardedAd(Context context, String zoneId, Listener listener) {
        this.zoneId = zoneId;
        this.listener = listener;
    }

    public void load() {
        Log.d(HyBid.TAG, "load rewarded zone " + zoneId);
        loaded(StandInAds.fills(zoneId));
    }

    public void prepareCustomMarkup(String markup) {
        Log.d(HyBid.TAG, "load rewarded markup for zone " + zoneId);
        loaded(markup != null && !markup.isEmpty());
    }

    private void loaded(boolean fills) {
        HyBid.MAIN.post(() -> {
            if (!HyBid.isInitialized()) {
                listener.onRewardedLoadFailed(new HyBidError(HyBidError.Code.NOT_INITIALISED, "HyBid is not started"));
            } else if (fills) {
                ready = true;
                listener.onRewardedLoaded();
            } else {
                listener.onRewardedLoadFailed(new HyBidError(HyBidError.Code.NO_FILL, "No fill for zone " + zoneId));
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void show() {
        Log.d(HyBid.TAG, "show rewarded zone " + zoneId);
        ready = false;
        HyBid.MAIN.post(() -> {
            listener.onRewardedOpened();
            StandInAds.showFullscreen("HyBid rewarded " + zoneId, listener::onRewardedClick, () -> {
                listener.onReward();
                listener.onRewardedClosed();
            });
        });
    }
}
