package com.sollebex.gateway

import g.c0
import g.e0
import g.w

/**
 * Reads the headers of an HTTP request or of the request behind a response.
 */
object HttpHeaderReader {
    fun requestHeaders(request: c0): w = request.j()

    /**
     * Gives the headers of the request behind the response, not the response's own.
     */
    fun responseHeaders(response: e0): w = response.j0().j()
}
