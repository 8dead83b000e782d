// Stand-in for the Mintegral SDK's bid interstitial (com.mbridge.msdk.newinterstitial.out.MBBidInterstitialVideoHandler):
// loads the winning bid's token, otherwise as MBNewInterstitialHandler.
package com.mbridge.msdk.newinterstitial.out;

import android.content.Context;

public class MBBidInterstitialVideoHandler extends MBNewInterstitialHandler {

    public MBBidInterstitialVideoHandler(Context context, String placementId, String unitId) {
        super(context, placementId, unitId);
    }

    public void loadFromBid(String bidToken) {
        load(bidToken);
    }

    public boolean isBidReady() {
        return isReady();
    }

    public void showFromBid() {
        show();
    }
}
