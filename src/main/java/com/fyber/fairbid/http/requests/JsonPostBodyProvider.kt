package com.fyber.fairbid.http.requests

import org.json.JSONObject

/** A JSON request body. */
class JsonPostBodyProvider(private val json: JSONObject) : PostBodyProvider {
    override val contentType: String = "application/json"

    /**
     * Encoded as UTF-8 on every call, though contentType names no charset.
     */
    override fun getBody(): ByteArray = json.toString().toByteArray(Charsets.UTF_8)
}

/** The body of a POST request. */
interface PostBodyProvider {
    val contentType: String
    fun getBody(): ByteArray
}

/** The User-Agent header of a request. */
fun interface UserAgentProvider {
    fun getUserAgent(): String?
}
