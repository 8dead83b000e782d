package com.fyber.fairbid.mediation.config

import com.fyber.fairbid.common.concurrency.SettableFuture
import com.fyber.fairbid.http.connection.HttpClient
import com.fyber.fairbid.http.responses.JsonObjectResponseHandler
import com.fyber.fairbid.internal.Logger
import com.fyber.offerwall.SdkConfiguration
import com.fyber.offerwall.ConfigResponseParser
import org.json.JSONException
import org.json.JSONObject
import java.net.URLEncoder
import java.util.concurrent.Executor

/**
 * The mediation configuration: fetched from the configuration server ([load]) and kept here
 * once parsed. Calls that need it wait on [loadedFuture].
 */
class MediationConfig {
    /**
     * These fields are written on the thread that handles the response and read from others.
     */
    @Volatile
    var sdkConfiguration: SdkConfiguration = SdkConfiguration()
        private set

    @Volatile
    var exchangeData: Map<String, Any?> = emptyMap()
        private set

    @Volatile
    var isTestSuitePopupEnabled: Boolean = false
        private set

    @Volatile
    var fullConfig: ConfigResponseParser.FullConfig? = null
        private set

    /** Completed with the parsed configuration, or failed with a [ConfigLoadException]. */
    val loadedFuture: SettableFuture<ConfigResponseParser.FullConfig> = SettableFuture.create()

    val isLoaded: Boolean
        get() = fullConfig != null

    /** Why the configuration could not be had; [statusCode] -1 when the server did not answer. */
    class ConfigLoadException(val statusCode: Int, message: String) : Exception(message)

    /** Keeps [config] and releases those waiting for it. */
    fun setConfig(config: ConfigResponseParser.FullConfig) {
        sdkConfiguration = config.sdkConfig
        exchangeData = config.exchangeData
        isTestSuitePopupEnabled = config.testSuitePopupEnabled
        /**
         * This sets a process-wide setting, not one held by this instance.
         */
        com.fyber.offerwall.AdTransparency.configuration = config.adTransparencyConfiguration
        /**
         * fullConfig is written after the other fields. A reader that sees isLoaded true therefore
         * also sees them.
         */
        fullConfig = config
        /**
         * The future is completed last, so waiters find every field already set.
         */
        loadedFuture.set(config)
    }

    /**
     * Fetches (GET `<endpoint>?<query>`: the app id and the SDK's other URL parameters) and parses
     * the configuration of [appId].
     */
    fun load(appId: String, executor: Executor, query: String = "app_id=" + URLEncoder.encode(appId, "UTF-8")):
        SettableFuture<ConfigResponseParser.FullConfig> {
        // The query is appended verbatim. The default encodes the app id, so "a b" becomes
        // "app_id=a+b".
        val url = endpoint() + "?" + query
        Logger.debug("MediationConfig - loading the configuration from $url")
        HttpClient.createHttpConnectionBuilder(url)
            .withResponseHandler(object : JsonObjectResponseHandler {
                override fun onSuccess(statusCode: Int, headers: Map<String, List<String>>, response: JSONObject?) {
                    try {
                        // An empty body is treated as a parse failure. Both JSON and runtime
                        // errors from parsing fail the future with the HTTP status of the
                        // response.
                        setConfig(ConfigResponseParser.parseFullConfig(response ?: throw JSONException("Empty configuration")))
                    } catch (e: JSONException) {
                        fail(statusCode, "Bad configuration: ${e.message}")
                    } catch (e: RuntimeException) {
                        fail(statusCode, "Bad configuration: $e")
                    }
                }

                override fun onError(statusCode: Int, headers: Map<String, List<String>>, response: JSONObject?, message: String?) {
                    fail(statusCode, message ?: "Configuration request failed")
                }
            })
            .build()
            .trigger(executor)
        return loadedFuture
    }

    private fun fail(statusCode: Int, message: String) {
        Logger.error("MediationConfig - the configuration could not be loaded ($statusCode): $message")
        // Waiters get the failure as a ConfigLoadException carrying the status code.
        loadedFuture.setException(ConfigLoadException(statusCode, message))
    }

    companion object {
        /** The configuration server's URL setting, and its default. */
        const val ENDPOINT_PROPERTY = "fairbid.config.endpoint"
        const val DEFAULT_ENDPOINT = "https://config.example/config"

        @JvmStatic
        fun endpoint(): String = System.getProperty(ENDPOINT_PROPERTY)?.takeIf { it.isNotEmpty() } ?: DEFAULT_ENDPOINT
    }
}
