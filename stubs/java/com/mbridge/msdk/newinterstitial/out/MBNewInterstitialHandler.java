// Stand-in for the Mintegral SDK's interstitial (com.mbridge.msdk.newinterstitial.out.MBNewInterstitialHandler). A load
// fills unless the unit id contains "nofill" or the host turned it off; a show raises the impression at once, the
// click and the close when the host says so.
package com.mbridge.msdk.newinterstitial.out;

import android.content.Context;
import android.util.Log;

import com.mbridge.msdk.out.MBridgeIds;
import com.mbridge.msdk.out.RewardInfo;
import com.mbridge.msdk.system.MBridgeSDK;

import org.qtproject.qt5.android.host.StandInAds;

public class MBNewInterstitialHandler {
    final String unitId;
    private final MBridgeIds ids;
    private NewInterstitialListener listener;
    private boolean loaded;

    public MBNewInterstitialHandler(Context context, String placementId, String unitId) {
        this.unitId = unitId;
        ids = new MBridgeIds(unitId);
    }

    public void setInterstitialVideoListener(NewInterstitialListener listener) {
        this.listener = listener;
    }

    /** 1: muted, 2: with sound. */
    public void playVideoMute(int mute) {
        // This only logs in this stub, while in the Mintegral SDK the value sets whether the video
        // plays muted.
        Log.d(MBridgeSDK.TAG, "interstitial " + unitId + " mute " + mute);
    }

    public void load() {
        load(null);
    }

    public boolean isReady() {
        return loaded;
    }

    public void show() {
        Log.d(MBridgeSDK.TAG, "show interstitial " + unitId);
        if (!loaded) {
            MBridgeSDK.MAIN.post(() -> listener.onShowFail(ids, unitId + " is not loaded"));
            return;
        }
        loaded = false;
        MBridgeSDK.MAIN.post(() -> {
            listener.onAdShow(ids);
            StandInAds.showFullscreen("Mintegral interstitial " + unitId, () -> listener.onAdClicked(ids), () -> {
                listener.onVideoComplete(ids);
                listener.onAdClose(ids, new RewardInfo(false));
            });
        });
    }

    void load(String bidToken) {
        Log.d(MBridgeSDK.TAG, "load interstitial " + unitId + (bidToken == null ? "" : " from bid"));
        MBridgeSDK.MAIN.post(() -> {
            if (StandInAds.fills(unitId) && (bidToken == null || !bidToken.isEmpty())) {
                loaded = true;
                listener.onLoadCampaignSuccess(ids);
                listener.onResourceLoadSuccess(ids);
            } else {
                listener.onResourceLoadFail(ids, "no ads available for " + unitId);
            }
        });
    }
}
