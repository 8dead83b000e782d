// Stand-in for the Meta Audience Network SDK's bidder token: one token made for the app's run.
package com.facebook.ads;

import android.content.Context;

import java.util.UUID;

public final class BidderTokenProvider {
    private static final String TOKEN = "meta-" + UUID.randomUUID();

    private BidderTokenProvider() {
    }

    public static String getBidderToken(Context context) {
        return TOKEN;
    }
}
