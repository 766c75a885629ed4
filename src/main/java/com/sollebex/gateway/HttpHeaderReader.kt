package com.sollebex.gateway

import okhttp3.Headers
import okhttp3.Request
import okhttp3.Response

/**
 * Reads the headers of an HTTP request or of the request behind a response.
 */
object HttpHeaderReader {
    fun requestHeaders(request: Request): Headers = request.headers()

    /**
     * Gives the headers of the request behind the response, not the response's own.
     */
    fun responseHeaders(response: Response): Headers = response.request().headers()
}
