/*
 * Turns a registration token typed by the user into a registered gateway. The button handler
 * checks the token and sends it, with the device's Android ID, to the backend's register call. On
 * a good answer it saves the returned certificate and private key, stores the gateway identifier,
 * opens MainActivity and closes itself. An HTTP error, an empty body or a transport failure all
 * end in one failure path, which logs the problem and shows a no-access snackbar while the screen
 * stays open. Every screen change from the callback goes through runOnUiThread.
 */
package com.sollebex.gateway.registrationview

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.sollebex.gateway.AppLogger
import com.sollebex.gateway.BaseActivity
import com.sollebex.gateway.GatewayPreferences
import com.sollebex.gateway.R
import com.sollebex.gateway.mainview.MainActivity
import com.sollebex.gateway.routers.BackendRouter
import com.sollebex.gateway.routers.RouterFactory
import com.sollebex.gateway.support.AndroidIdProvider
import com.sollebex.gateway.support.AwsCertificateHelper
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Registers the gateway with the backend, which gives it its identifier and its certificate.
 */
class RegistrationActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_registration)
        setSupportActionBar(findViewById<MaterialToolbar>(R.id.toolbar))
        findViewById<Button>(R.id.registerButton).setOnClickListener { register() }
    }

    private fun register() {
        val tokenLayout: TextInputLayout = findViewById(R.id.registrationTokenLayout)
        // Surrounding spaces are trimmed, so " token-1 " is sent as "token-1" and a token of only
        // spaces counts as empty.
        val token = findViewById<TextInputEditText>(R.id.registrationTokenEdit).text.toString().trim()
        if (token.isEmpty()) {
            tokenLayout.error = getString(R.string.error_field_empty)
            return
        }
        // Clears an error left over from an earlier empty attempt once a real token is given.
        tokenLayout.error = null
        hideKeyboard()
        val request = BackendRouter.RegisterRequest(token, AndroidIdProvider.getAndroidId(this))
        // Retrofit answers on its own executor, so the screen is changed on the UI thread.
        RouterFactory.createService(BackendRouter::class.java).register(request)
            .enqueue(object : Callback<BackendRouter.RegisterResponse> {
                override fun onResponse(
                    call: Call<BackendRouter.RegisterResponse>,
                    response: Response<BackendRouter.RegisterResponse>
                ) {
                    val body = response.body()
                    // A non-2xx status and a missing body are both routed into onFailure with the
                    // status code, so they share its log line and snackbar; a 500 answer logs
                    // "HTTP 500".
                    if (!response.isSuccessful || body == null) {
                        onFailure(call, IllegalStateException("HTTP ${response.code()}"))
                        return
                    }
                    // The key store is saved before the identifier, so if saving the certificate
                    // or key throws, no gateway identifier is stored and no screen change is
                    // posted.
                    AwsCertificateHelper(this@RegistrationActivity).saveKeyStore(body.pem, body.`private`)
                    GatewayPreferences(this@RegistrationActivity).setGatewayId(body.identifier)
                    runOnUiThread {
                        startActivity(Intent(applicationContext, MainActivity::class.java))
                        finish()
                    }
                }

                override fun onFailure(call: Call<BackendRouter.RegisterResponse>, t: Throwable) {
                    AppLogger.error(TAG, "Registration failed: $t")
                    runOnUiThread {
                        Snackbar.make(findViewById(android.R.id.content), R.string.error_no_access,
                                      Snackbar.LENGTH_LONG).show()
                    }
                }
            })
    }

    companion object {
        private const val TAG = "RegistrationActivity"
    }
}
