package com.fyber.fairbid.ads.banner;

/** Why a banner could not be shown. */
public class BannerError
{
    private final String errorMessage;

    public BannerError(String errorMessage)
    {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage()
    {
        return errorMessage;
    }
}
