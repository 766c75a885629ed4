/*
 * Adds the User-Agent header to every outgoing request, using the value read once when the
 * interceptor is built. It also logs request and response headers together with the round-trip
 * time.
 */
package com.sollebex.gateway.routers

import com.sollebex.gateway.AppLogger
import com.sollebex.gateway.HttpHeaderReader
import com.sollebex.gateway.support.UserAgentProvider

import okhttp3.Interceptor
import okhttp3.Response

import java.util.Locale

class ServiceInterceptor : Interceptor {
    private val mUserAgent: String

    init {
        mUserAgent = UserAgentProvider.getUserAgent()
    }

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val t1 = System.nanoTime()
        // Logs the original request, so the User-Agent added on the next line does not appear in
        // this log line.
        AppLogger.debug(TAG, String.format("Sending request %s", HttpHeaderReader.requestHeaders(request)))
        val response = chain.proceed(request.newBuilder().header("User-Agent", mUserAgent).build())
        val t2 = System.nanoTime()
        AppLogger.debug(
            TAG,
            String.format(
                Locale.US,
                "Received response for %s in %.1fms",
                HttpHeaderReader.responseHeaders(response),
                (t2 - t1) / 1e6,
            ),
        )
        return response
    }

    companion object {
        private const val TAG: String = "ServiceInterceptor"
    }
}
