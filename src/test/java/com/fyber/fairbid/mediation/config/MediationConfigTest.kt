/*
 * Serves /config answers from a local HttpServer and checks how MediationConfig.load treats a good
 * app, an unknown app and an unparsable answer. @Before starts the server on a free loopback port
 * and points MediationConfig.ENDPOINT_PROPERTY at it; @After stops it and clears the property so
 * it does not carry into other tests.
 */
package com.fyber.fairbid.mediation.config

import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetSocketAddress
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MediationConfigTest {
    private lateinit var server: HttpServer
    private val executor = Executors.newSingleThreadExecutor()

    @Before
    fun serve() {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/config") { exchange ->
            val body = when (exchange.requestURI.query) {
                "app_id=1" -> """{"placements": [{"id": 5, "ad_type": "banner", "ad_units": [{"id": 1}]}]}"""
                "app_id=2" -> "not json"
                else -> null
            }
            val bytes = (body ?: "").toByteArray()
            // No body means 404 with length -1, which tells the server no response body follows; a
            // body gets 200 and its byte count.
            exchange.sendResponseHeaders(if (body == null) 404 else 200, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        System.setProperty(MediationConfig.ENDPOINT_PROPERTY, "http://127.0.0.1:${server.address.port}/config")
    }

    @After
    fun stop() {
        server.stop(0)
        System.clearProperty(MediationConfig.ENDPOINT_PROPERTY)
    }

    @Test
    fun loadsTheAppsConfiguration() {
        val config = MediationConfig()
        val loaded = config.load("1", executor).get(5, TimeUnit.SECONDS)
        assertTrue(config.isLoaded)
        assertEquals(setOf(5), loaded.placements.keys)
    }

    @Test
    fun unknownAppAndBadJsonFailTheLoad() {
        // App 404 matches no query and gets a 404; app 2 gets 200 with "not json", so a parse
        // failure still carries the 200 status.
        for ((appId, status) in listOf("404" to 404, "2" to 200)) {
            val config = MediationConfig()
            try {
                config.load(appId, executor).get(5, TimeUnit.SECONDS)
            } catch (e: ExecutionException) {
                assertEquals(status, (e.cause as MediationConfig.ConfigLoadException).statusCode)
            }
            assertFalse(config.isLoaded)
            // The future completes even when loading fails.
            assertTrue(config.loadedFuture.isDone)
        }
    }
}
