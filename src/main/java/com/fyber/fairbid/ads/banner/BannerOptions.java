package com.fyber.fairbid.ads.banner;

import android.view.ViewGroup;

/** How a banner is shown: the container it is placed in, and whether its size adapts to the container. */
public class BannerOptions
{
    private ViewGroup container;
    private boolean adaptive = false;

    public BannerOptions placeInContainer(ViewGroup viewGroup)
    {
        container = viewGroup;
        return this;
    }

    public BannerOptions setAdaptive(boolean isAdaptive)
    {
        adaptive = isAdaptive;
        return this;
    }
}
