package com.fyber.offerwall

/** The helper behind the Google ad requests the GAM and AdMob adapters build (GamAdapter's buildAdRequest). */
internal object RequestBuilderHelper
