/*
 * Holds an auction HTTP response's status code, headers and JSON body; the public constructor
 * takes the status code first.
 */
package com.fyber.offerwall

import org.json.JSONObject

data class AuctionRequestResponse private constructor(
    val headers: Map<String, String>,
    val response: JSONObject,
    val statusCode: Int
) {
    constructor(statusCode: Int, headers: Map<String, String>, response: JSONObject) :
        this(headers, response, statusCode)
}
