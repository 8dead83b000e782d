package com.fyber.offerwall

/**
 * One analytics event: its [eventType], when it happened and its sections, sent to the event
 * collector as [toMap].
 */
data class AnalyticsEvent(
    val eventType: EventType,
    val timestamp: Long,
    val sessionParams: Map<String, Any?>,
    val params: MutableMap<String, Any?> = HashMap(),
    var instanceParams: InterceptorReportSource? = null,
    var privacyParams: InterceptorReportSource? = null,
    var requestData: AdRequestData? = null,
    var auctionData: AttributionHeaders? = null,
    var frameworkInfo: FrameworkInfo? = null,
    var installMetrics: Map<String, Any?>? = null,
    var adapterStatuses: List<AdapterStatus>? = null
) {
    /** The custom parameters of a show, sent as "custom_parameters". */
    var customParams: CustomParamsHolder? = null

    /** The shown ad's metadata reports, sent as "metadata". */
    var metadata: Map<String, Any?>? = null

    /**
     * The order is fixed: event id and timestamp, then the session fields, then each optional
     * section only when it is set, and params last.
     */
    fun toMap(): Map<String, Any?> {
        val map = LinkedHashMap<String, Any?>()
        map["event_id"] = eventType.code
        map["timestamp"] = timestamp
        // Session fields are merged at the top level. A session key named "event_id" or
        // "timestamp" overwrites those values.
        map.putAll(sessionParams)
        instanceParams?.let { map["network_info"] = it.toMap() }
        privacyParams?.let { map["privacy"] = it.toMap() }
        requestData?.let { map["request_data"] = it.toMap() }
        auctionData?.let { map["auction_data"] = it.toMap() }
        frameworkInfo?.let { map["framework_info"] = it.toMap() }
        installMetrics?.let { map["install_metrics"] = it }
        adapterStatuses?.let { map["networks"] = it.map(AdapterStatus::toParams) }
        customParams?.let { map["custom_parameters"] = it.toMap() }
        metadata?.let { map["metadata"] = it }
        // params is always present, even when it is empty.
        map["params"] = params
        return map
    }

    /** Makes events of a type with the session's common fields filled in. */
    interface Factory {
        fun create(eventType: EventType): AnalyticsEvent
    }
}
