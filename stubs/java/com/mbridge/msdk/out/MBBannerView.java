// Stand-in for the Mintegral SDK's banner (com.mbridge.msdk.out.MBBannerView): a plain purple View of the asked size.
// A load fills unless the unit id contains "nofill" or the host turned it off; shown on screen it logs its impression,
// a tap is its click.
package com.mbridge.msdk.out;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.mbridge.msdk.system.MBridgeSDK;

import org.qtproject.qt5.android.host.StandInAds;

public class MBBannerView extends View {
    private BannerSize size = new BannerSize(4, 0, 0);
    private String unitId;
    private MBridgeIds ids;
    private BannerAdListener listener;

    public MBBannerView(Context context) {
        super(context);
        setBackgroundColor(Color.rgb(0x7b, 0x3f, 0xbf));
        setOnClickListener(v -> {
            if (listener != null) {
                listener.onClick(ids);
            }
        });
    }

    /**
     * The placement id is ignored in this stub, while the Mintegral SDK sends it with the unit id
     * when it requests an ad.
     */
    public void init(BannerSize size, String placementId, String unitId) {
        this.size = size;
        this.unitId = unitId;
        ids = new MBridgeIds(unitId);
        float density = getResources().getDisplayMetrics().density;
        setLayoutParams(new ViewGroup.LayoutParams(Math.round(size.width * density), Math.round(size.height * density)));
        setContentDescription("Mintegral banner " + unitId);
    }

    public void setBannerAdListener(BannerAdListener listener) {
        this.listener = listener;
    }

    public void load() {
        loadFromBid(null);
    }

    public void loadFromBid(String bidToken) {
        Log.d(MBridgeSDK.TAG, "load banner " + unitId + (bidToken == null ? "" : " from bid"));
        MBridgeSDK.MAIN.post(() -> {
            if (listener == null) {
                return;
            }
            if (StandInAds.fills(unitId) && (bidToken == null || !bidToken.isEmpty())) {
                listener.onLoadSuccessed(ids);
            } else {
                listener.onLoadFailed(ids, "no ads available for " + unitId);
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        StandInAds.banner(this);
        if (listener != null) {
            listener.onLogImpression(ids);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension(resolveSize(Math.round(size.width * density), widthMeasureSpec),
                resolveSize(Math.round(size.height * density), heightMeasureSpec));
    }

    public void release() {
        listener = null;
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }
}
