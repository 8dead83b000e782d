package com.fyber.fairbid.ads.offerwall.user;

/** The user's ethnicity as the offer wall's user data gives it. */
public enum Ethnicity {
    /**
     * OTHER is for any value that is not one of the four named ones.
     */
    ASIAN, BLACK, HISPANIC, WHITE, OTHER
}
