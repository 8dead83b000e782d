// Stand-in for the Mintegral SDK's bidding helper (com.mbridge.msdk.mbbid.out.BidManager): the bidder token, one per
// run.
package com.mbridge.msdk.mbbid.out;

import android.content.Context;

import java.util.UUID;

public final class BidManager {
    private static final String BUYER_UID = "mbridge-" + UUID.randomUUID();

    private BidManager() {
    }

    public static String getBuyerUid(Context context) {
        return BUYER_UID;
    }
}
