package com.fyber.fairbid.ads.banner;

import android.view.ViewGroup;

import com.fyber.fairbid.ads.banner.internal.InternalBannerOptions;

/** How a banner is shown: the container it is placed in, and whether its size adapts to the container. */
public class BannerOptions
{
    private ViewGroup container;
    private boolean adaptive = false;
    /**
     * Every setter also writes here, because the banner loader reads these internal options rather
     * than the fields above.
     */
    private final InternalBannerOptions internalOptions = new InternalBannerOptions();

    public BannerOptions placeInContainer(ViewGroup viewGroup)
    {
        container = viewGroup;
        internalOptions.setContainer(viewGroup);
        return this;
    }

    public BannerOptions withSize(BannerSize size)
    {
        // The size goes to the internal options only. If withSize is never called, the size stays
        // SMART.
        internalOptions.setBannerSize(size);
        return this;
    }

    public BannerOptions setAdaptive(boolean isAdaptive)
    {
        adaptive = isAdaptive;
        internalOptions.setAdaptive(isAdaptive);
        return this;
    }

    /** The options as the SDK's banner loader reads them. */
    public InternalBannerOptions getInternalOptions()
    {
        return internalOptions;
    }
}
