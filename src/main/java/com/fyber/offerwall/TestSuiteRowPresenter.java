package com.fyber.offerwall;

import android.view.View;

import com.fyber.fairbid.sdk.R;

/**
 * One instance row of a network screen: its buttons drive the row's cached ad, and {@link #update} shows the ad's
 * state (loading, loaded). {@link RowsAdapter} binds the row's views.
 */
public abstract class TestSuiteRowPresenter<T> {
    /**
     * The ad this row's buttons act on. It is fixed for the row's life.
     */
    public final T cachedAd;
    public View rootView;
    public View loadButton;
    public View destroyButton;
    public View statusView;
    public View progressView;

    protected TestSuiteRowPresenter(T cachedAd) {
        this.cachedAd = cachedAd;
    }

    public abstract void attach();

    public abstract void detach();

    public abstract void update(T cachedAd);

    /**
     * Sets the enabled flag and the background drawable together, so a disabled button also looks
     * disabled.
     */
    public void setButtonEnabled(View button, boolean enabled) {
        button.setEnabled(enabled);
        button.setBackgroundResource(enabled ? R.drawable.fb_ts_button_background_default
                : R.drawable.fb_ts_button_background_disabled);
    }
}
