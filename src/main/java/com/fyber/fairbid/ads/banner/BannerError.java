/*
 * Holds a banner failure's message and its RequestFailure kind; the one-argument constructor sets
 * the kind to UNKNOWN.
 */
package com.fyber.fairbid.ads.banner;

/** Why a banner could not be shown. */
public class BannerError
{
    private final String errorMessage;
    private final com.fyber.fairbid.ads.RequestFailure failure;

    public BannerError(String errorMessage)
    {
        this(errorMessage, com.fyber.fairbid.ads.RequestFailure.UNKNOWN);
    }

    /**
     * Neither argument is checked, so either getter may return null.
     */
    public BannerError(String errorMessage, com.fyber.fairbid.ads.RequestFailure failure)
    {
        this.errorMessage = errorMessage;
        this.failure = failure;
    }

    public com.fyber.fairbid.ads.RequestFailure getFailure()
    {
        return failure;
    }

    public String getErrorMessage()
    {
        return errorMessage;
    }
}
