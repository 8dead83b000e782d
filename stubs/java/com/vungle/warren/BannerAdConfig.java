// Stand-in for the Vungle SDK's banner settings (com.vungle.warren.BannerAdConfig).
package com.vungle.warren;

public class BannerAdConfig extends AdConfig {
    final AdSize adSize;

    public BannerAdConfig(AdSize adSize) {
        this.adSize = adSize;
    }
}
