// Stand-in for the marketplace bridge's auction parameters (device, app and ad-format data for an auction request).
package com.fyber.marketplace.fairbid.bridge;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.DisplayMetrics;

import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class MarketplaceAuctionParameters {

    public final String bundleId;
    public final String appVersion;
    public final boolean isLimitTrackingEnabled;
    public final List<Integer> supportedApis = Arrays.asList(3, 5, 7);
    public final List<Integer> supportedProtocols = Arrays.asList(2, 3, 5, 6);
    public final List<String> supportedMimes = Arrays.asList("text/html", "video/mp4");
    public final List<String> inputLanguages;
    public final int width;
    public final int height;
    public final String language;
    public final String deviceModel = Build.MODEL;
    public final String mobileCountryCode = null;
    public final String mobileNetworkCode = null;
    public final String network = "wifi";
    public final String latitudeLongitude = null;
    @Nullable
    public final Float verticalAccuracy = null;
    @Nullable
    public final Float horizontalAccuracy = null;
    @Nullable
    public final Long timeAccuracy = null;
    public final String carrier = null;
    public final int supportedTypesBitwise = 7;
    public final JSONObject marketplaceEntry = new JSONObject();

    MarketplaceAuctionParameters(Context context, String version, boolean childAudience) {
        String bundle = null;
        String appVer = null;
        int w = 0;
        int h = 0;
        if (context != null) {
            bundle = context.getPackageName();
            try {
                PackageInfo info = context.getPackageManager().getPackageInfo(bundle, 0);
                appVer = info.versionName;
            } catch (Exception e) {
                appVer = null;
            }
            DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            w = metrics.widthPixels;
            h = metrics.heightPixels;
        }
        bundleId = bundle;
        appVersion = appVer;
        width = w;
        height = h;
        isLimitTrackingEnabled = childAudience;
        language = Locale.getDefault().getLanguage();
        inputLanguages = Collections.singletonList(Locale.getDefault().toLanguageTag());
        try {
            marketplaceEntry.put("version", version);
            marketplaceEntry.put("child_audience", childAudience);
        } catch (JSONException e) {
            // the entry stays empty
        }
    }
}
