package com.fyber.offerwall

import android.content.Context
import com.fyber.fairbid.http.connection.HttpClient
import com.fyber.fairbid.http.responses.ResponseHandler
import com.fyber.fairbid.internal.Logger
import java.util.concurrent.Executor

/** Tells the configuration's active-user URL that the app's user is active again. */
object ActiveUserReporter {
    /** Requests [url] on [executor]; nothing is done without a URL or a context. */
    @JvmStatic
    fun report(url: String?, executor: Executor, context: Context?) {
        // An empty URL counts as no URL.
        if (url.isNullOrEmpty() || context == null) {
            return
        }
        // Fire and forget: the outcome is only logged. Nothing is retried or returned.
        HttpClient.createHttpConnectionBuilder(url)
            .withResponseHandler(object : ResponseHandler<Any> {
                override fun onSuccess(statusCode: Int, headers: Map<String, List<String>>, response: Any?) {
                    Logger.debug("ActiveUserReporter - active user reported ($statusCode)")
                }

                override fun onError(statusCode: Int, headers: Map<String, List<String>>, response: Any?, message: String?) {
                    Logger.debug("ActiveUserReporter - reporting the active user failed ($statusCode): $message")
                }
            })
            .build()
            .trigger(executor)
    }
}
