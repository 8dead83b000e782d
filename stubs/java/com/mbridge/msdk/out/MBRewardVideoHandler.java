// Stand-in for the Mintegral SDK's rewarded video (com.mbridge.msdk.out.MBRewardVideoHandler). A load fills unless the
// unit id contains "nofill" or the host turned it off; a show raises the impression at once, the click and the close
// (video complete, with the reward) when the host says so.
package com.mbridge.msdk.out;

import android.content.Context;
import android.util.Log;

import com.mbridge.msdk.system.MBridgeSDK;

import org.qtproject.qt5.android.host.StandInAds;

public class MBRewardVideoHandler {
    final String unitId;
    private final MBridgeIds ids;
    private RewardVideoListener listener;
    private boolean loaded;

    public MBRewardVideoHandler(Context context, String placementId, String unitId) {
        this.unitId = unitId;
        ids = new MBridgeIds(unitId);
    }

    public void setRewardVideoListener(RewardVideoListener listener) {
        this.listener = listener;
    }

    /** 1: muted, 2: with sound. */
    public void playVideoMute(int mute) {
        // Only logs the value, unlike the real handler, which applies the mute setting to
        // playback.
        Log.d(MBridgeSDK.TAG, "rewarded " + unitId + " mute " + mute);
    }

    public void load() {
        load(null);
    }

    public boolean isReady() {
        return loaded;
    }

    public void show() {
        Log.d(MBridgeSDK.TAG, "show rewarded " + unitId);
        if (!loaded) {
            MBridgeSDK.MAIN.post(() -> listener.onShowFail(ids, unitId + " is not loaded"));
            return;
        }
        loaded = false;
        MBridgeSDK.MAIN.post(() -> {
            listener.onAdShow(ids);
            StandInAds.showFullscreen("Mintegral rewarded " + unitId, () -> listener.onVideoAdClicked(ids), () -> {
                listener.onVideoComplete(ids);
                listener.onAdClose(ids, new RewardInfo(true));
            });
        });
    }

    void load(String bidToken) {
        Log.d(MBridgeSDK.TAG, "load rewarded " + unitId + (bidToken == null ? "" : " from bid"));
        MBridgeSDK.MAIN.post(() -> {
            if (StandInAds.fills(unitId) && (bidToken == null || !bidToken.isEmpty())) {
                loaded = true;
                listener.onLoadSuccess(ids);
                listener.onVideoLoadSuccess(ids);
            } else {
                listener.onVideoLoadFail(ids, "no ads available for " + unitId);
            }
        });
    }
}
