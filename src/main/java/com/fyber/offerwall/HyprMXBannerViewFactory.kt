package com.fyber.offerwall

/** The factory HyprMX banners are made with; the banner builds its own view, so it holds nothing. */
internal class HyprMXBannerViewFactory
