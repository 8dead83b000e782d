package com.fyber.fairbid.http.responses

import org.json.JSONObject
import java.io.InputStream

/** A [ResponseHandler] of JSON bodies; an empty body gives null. */
interface JsonObjectResponseHandler : ResponseHandler<JSONObject> {
    override fun process(statusCode: Int, contentType: String?, inputStream: InputStream): JSONObject? {
        // Reads the whole body as UTF-8 whatever contentType says. Invalid JSON throws
        // JSONException, which the client reports through onError.
        val text = inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
        return if (text.isBlank()) null else JSONObject(text)
    }
}
