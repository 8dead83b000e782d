/*
 * Turns a metadata report's interceptor contents into JSON objects keyed by interceptor name.
 * Absent contents are left out, so the map may be empty.
 */
package com.fyber.offerwall

import com.fyber.fairbid.adtransparency.interceptors.MetadataReport
import org.json.JSONObject

class MetadataReportSource(val metadataReport: MetadataReport) : InterceptorReportSource {

    override fun toMap(): Map<String, JSONObject> {
        val reports = mutableMapOf<String, JSONObject>()

        // JSONObject throws JSONException when the string is not a valid JSON object.
        metadataReport.webviewInterceptorContent?.let { reports["webview_interceptor"] = JSONObject(it) }
        metadataReport.loadInterceptorContent?.let { reports["load_interceptor"] = JSONObject(it) }

        return reports
    }

}
