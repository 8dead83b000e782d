package com.fyber.fairbid.adtransparency.interceptors

/** What a network's ad showed, as captured for ad-transparency reports. */
class MetadataReport(val webviewInterceptorContent: String?, val loadInterceptorContent: String?) {
    fun isEmpty(): Boolean = webviewInterceptorContent.isNullOrEmpty() && loadInterceptorContent.isNullOrEmpty()
}
