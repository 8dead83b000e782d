// Stand-in for the Vungle SDK's banner entry point (com.vungle.warren.Banners): loads as Vungle's do; a loaded banner
// is taken once as a VungleBanner view.
package com.vungle.warren;

public final class Banners {
    private Banners() {
    }

    public static void loadBanner(String placementId, BannerAdConfig config, LoadAdCallback callback) {
        Vungle.load(placementId, null, callback);
    }

    public static void loadBanner(String placementId, String markup, BannerAdConfig config, LoadAdCallback callback) {
        Vungle.load(placementId, markup, callback);
    }

    public static VungleBanner getBanner(String placementId, BannerAdConfig config, PlayAdCallback callback) {
        return getBanner(placementId, null, config, callback);
    }

    public static VungleBanner getBanner(String placementId, String markup, BannerAdConfig config, PlayAdCallback callback) {
        return Vungle.take(placementId, markup) ? new VungleBanner(Vungle.context, placementId, config.adSize, callback) : null;
    }
}
