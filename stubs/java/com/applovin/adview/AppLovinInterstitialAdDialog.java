// Stand-in for the AppLovin SDK's interstitial (com.applovin.adview.AppLovinInterstitialAdDialog): shows a loaded ad,
// displayed at once, until the host closes it.
package com.applovin.adview;

import android.util.Log;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;

import org.qtproject.qt5.android.host.StandInAds;

public final class AppLovinInterstitialAdDialog {

    private AppLovinAdClickListener clickListener;
    private AppLovinAdDisplayListener displayListener;

    AppLovinInterstitialAdDialog() {
    }

    public void setAdClickListener(AppLovinAdClickListener listener) {
        clickListener = listener;
    }

    public void setAdDisplayListener(AppLovinAdDisplayListener listener) {
        displayListener = listener;
    }

    public void showAndRender(AppLovinAd ad) {
        if (ad == null) {
            Log.d("AppLovinSdk", "showAndRender: no ad");
            return;
        }
        displayListener.adDisplayed(ad);
        StandInAds.showFullscreen("AppLovin interstitial", () -> clickListener.adClicked(ad), () -> displayListener.adHidden(ad));
    }
}
