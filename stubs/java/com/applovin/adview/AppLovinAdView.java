// Stand-in for the AppLovin SDK's banner view (com.applovin.adview.AppLovinAdView): loads a zone's banner (no fill,
// 204, when the zone id contains "nofill" or the host turned it off); a plain green View of the asked size.
package com.applovin.adview;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinSdk;

import org.qtproject.qt5.android.host.StandInAds;

public class AppLovinAdView extends View {

    private final AppLovinAdSize size;
    private final String zoneId;
    private AppLovinAdLoadListener loadListener;
    private AppLovinAdClickListener clickListener;
    private AppLovinAdDisplayListener displayListener;
    private AppLovinAd ad;

    /**
     * The sdk argument is ignored here, while AppLovin's own view loads its ads through that SDK
     * instance.
     */
    public AppLovinAdView(AppLovinSdk sdk, AppLovinAdSize size, String zoneId, Activity activity) {
        super(activity);
        this.size = size;
        this.zoneId = zoneId;
        setBackgroundColor(Color.rgb(0x1e, 0xa0, 0x5a));
        setContentDescription("AppLovin banner " + zoneId);
        setOnClickListener(v -> {
            if (clickListener != null && ad != null) {
                clickListener.adClicked(ad);
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension(resolveSize(Math.round(size.getWidth() * density), widthMeasureSpec),
                resolveSize(Math.round(size.getHeight() * density), heightMeasureSpec));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (displayListener != null && ad != null) {
            displayListener.adDisplayed(ad);
        }
    }

    public void setAdLoadListener(AppLovinAdLoadListener listener) {
        loadListener = listener;
    }

    public void setAdClickListener(AppLovinAdClickListener listener) {
        clickListener = listener;
    }

    public void setAdDisplayListener(AppLovinAdDisplayListener listener) {
        displayListener = listener;
    }

    /**
     * No ad server is asked: StandInAds.fills(zoneId) decides the answer, which is posted to the
     * main looper, and a miss reports 204 as AppLovin's no-fill code does.
     */
    public void loadNextAd() {
        Log.d("AppLovinSdk", "load banner zone " + zoneId);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!StandInAds.fills(zoneId)) {
                loadListener.failedToReceiveAd(204);
                return;
            }
            ad = new AppLovinAd(zoneId);
            StandInAds.banner(this);
            loadListener.adReceived(ad);
        });
    }
}
