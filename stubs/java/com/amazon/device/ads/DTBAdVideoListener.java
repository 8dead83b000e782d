// Stand-in for the Amazon APS SDK's video listener (com.amazon.device.ads.DTBAdVideoListener): told when a rewarded
// video played to its end.
package com.amazon.device.ads;

import android.view.View;

public interface DTBAdVideoListener {
    void onVideoCompleted(View view);
}
