// Stand-in for the myTarget SDK's banner view: a plain coloured View of the asked size.
package com.my.target.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import org.qtproject.qt5.android.host.StandInAds;

public class MyTargetView extends View {
    public interface MyTargetViewListener {
        void onLoad(MyTargetView view);

        void onNoAd(String reason, MyTargetView view);

        void onShow(MyTargetView view);

        void onClick(MyTargetView view);
    }

    public enum AdSize {
        /**
         * This stub has only two sizes, while the myTarget SDK also offers ADSIZE_300x250.
         */
        ADSIZE_320x50(320, 50),
        ADSIZE_728x90(728, 90);

        private final int width;
        private final int height;

        AdSize(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }
    }

    private int slotId;
    private AdSize adSize = AdSize.ADSIZE_320x50;
    private MyTargetViewListener listener;

    public MyTargetView(Context context) {
        super(context);
        setBackgroundColor(Color.rgb(0xe3, 0x1e, 0x24));
        setOnClickListener(v -> {
            if (listener != null) {
                listener.onClick(this);
            }
        });
    }

    public void setSlotId(int slotId) {
        this.slotId = slotId;
        setContentDescription("myTarget banner " + slotId);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public AdSize getAdSize() {
        return adSize;
    }

    /**
     * The body is empty in this stub, so the flag does nothing, while in the myTarget SDK it turns
     * automatic ad rotation on or off.
     */
    public void setRefreshAd(boolean refresh) {
    }

    public void setListener(MyTargetViewListener listener) {
        this.listener = listener;
    }

    /** Keeps the asked size when the parent lays it out with wrap_content. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension(resolveSize(Math.round(adSize.getWidth() * density), widthMeasureSpec),
                resolveSize(Math.round(adSize.getHeight() * density), heightMeasureSpec));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (listener != null) {
            listener.onShow(this);
        }
    }

    public void load() {
        float density = getResources().getDisplayMetrics().density;
        setLayoutParams(new ViewGroup.LayoutParams(Math.round(adSize.getWidth() * density), Math.round(adSize.getHeight() * density)));
        MyTargetStandIn.load("banner " + adSize, slotId, null, () -> {
            StandInAds.banner(this);
            if (listener != null) {
                listener.onLoad(this);
            }
        }, reason -> {
            if (listener != null) {
                listener.onNoAd(reason, this);
            }
        });
    }

    public void destroy() {
        listener = null;
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }
}
