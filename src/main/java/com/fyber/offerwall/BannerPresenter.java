/*
 * Presents a test-suite row for a banner ad. attach registers an observer on the observable and
 * wires the load and destroy buttons, and each notification re-runs update. update toggles the
 * progress indicator, moves the banner's view into the row's placeholder and enables exactly one
 * of the two buttons. bannerContainer is shared by the click handlers, update and detach: update
 * looks it up again each time and detach empties it and drops it. detach also removes the
 * observer, so calls to attach and detach are meant to be paired.
 */
package com.fyber.offerwall;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.fyber.fairbid.common.banner.BannerWrapper;
import com.fyber.fairbid.sdk.R;

import java.util.Observer;

public final class BannerPresenter extends TestSuiteRowPresenter<TestSuiteBannerObservable> {

    public FrameLayout bannerContainer;

    /**
     * The cast assumes only TestSuiteBannerObservable instances notify this observer.
     */
    public final Observer adObserver = (o, arg) -> {
        // The cast holds only while this observer is registered on TestSuiteBannerObservable
        // instances, as attach does.
        final TestSuiteBannerObservable cachedBannerAd = ((TestSuiteBannerObservable) o);
        update(cachedBannerAd);
    };

    public BannerPresenter(TestSuiteBannerObservable cachedAd) {
        super(cachedAd);
    }

    @Override
    public final void attach() {
        // Registers the adObserver field itself, so deleteObserver in detach matches the same
        // instance.
        cachedAd.addObserver(adObserver);
        loadButton.setOnClickListener(v -> {
            // Clears any banner shown so far before a new load fills the placeholder.
            if (null != bannerContainer) {
                bannerContainer.removeAllViews();
            }
            cachedAd
                    .loadBanner((ViewGroup) rootView
                            .findViewById(R.id.banner_placeholder));
        });

        destroyButton.setOnClickListener(v -> {
            if (null != bannerContainer) {
                bannerContainer.removeAllViews();
            }
            cachedAd.destroyBanner(true);
        });

    }

    @Override
    public final void detach() {
        if (null != bannerContainer) {
            bannerContainer.removeAllViews();
        }
        // After this a click only clears views once update has looked the placeholder up again.
        bannerContainer = null;
        cachedAd.deleteObserver(adObserver);
    }

    @Override
    public final void update(TestSuiteBannerObservable cachedBannerAd) {
        // Without a root view there is nothing to draw, so the notification is ignored.
        if (null == rootView) {
            return;
        }

        bannerContainer = rootView.findViewById(R.id.banner_placeholder);

        if (cachedBannerAd.isLoading()) {
            statusView.setVisibility(View.INVISIBLE);
            progressView.setVisibility(View.VISIBLE);
        } else {
            statusView.setVisibility(View.VISIBLE);
            progressView.setVisibility(View.INVISIBLE);
        }

        final BannerWrapper banner = cachedBannerAd.getBanner();
        if (banner != null) {
            if (null != bannerContainer) {
                bannerContainer.removeAllViews();
                View realBannerView = banner.getRealBannerView();
                // A View can have only one parent, and addView throws IllegalStateException if the
                // banner is still attached elsewhere, so it is detached first.
                ViewParent parent = realBannerView.getParent();
                if (parent != null) {
                    ((ViewGroup) parent).removeView(realBannerView);
                }
                // Sized to the banner's own ad width and height and centred in the frame.
                final FrameLayout.LayoutParams layoutParams
                        = new FrameLayout.LayoutParams(banner.getAdWidth(), banner.getAdHeight());
                layoutParams.gravity = Gravity.CENTER;
                bannerContainer.addView(realBannerView, layoutParams);
            }

            // With a banner shown, only destroy is enabled; this is skipped while destroyButton is
            // null.
            if (null != destroyButton) {
                setButtonEnabled(destroyButton, true);
                setButtonEnabled(loadButton, false);
            }

        } else {
            // With no banner, load is enabled again and destroy disabled.
            if (null != destroyButton) {
                setButtonEnabled(destroyButton, false);
                setButtonEnabled(loadButton, true);
            }
        }
    }
}
