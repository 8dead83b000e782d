package com.fyber.fairbid.adtransparency.interceptors

/** What a network's ad showed, as captured for ad-transparency reports. */
class MetadataReport(val webviewInterceptorContent: String?, val loadInterceptorContent: String?) {
    /** The ad markup ([adm]) a network loaded, as its interceptor captured it from the ad object. */
    constructor(classLoader: ClassLoader?, adm: String) : this(webviewInterceptorContent = null, loadInterceptorContent = adm)

    /**
     * Null and empty strings both count as missing. A report is empty only when both of its fields
     * are missing.
     */
    fun isEmpty(): Boolean = webviewInterceptorContent.isNullOrEmpty() && loadInterceptorContent.isNullOrEmpty()
}
