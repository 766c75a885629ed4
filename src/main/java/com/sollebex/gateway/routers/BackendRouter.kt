/*
 * Declares a Retrofit call that posts a registration token and a device string to auth/register
 * and receives an identifier, a pem string and a private string.
 */
package com.sollebex.gateway.routers

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

interface BackendRouter {
    class RegisterRequest(internal val registrationToken: String, internal val device: String)
    class RegisterResponse(
        internal val identifier: String,
        internal val pem: String,
        internal val `private`: String
    )

    @POST("auth/register")
    fun register(@Body request: RegisterRequest): Call<RegisterResponse>
}
