/*
 * Robolectric tests of the registration screen against a local mock HTTP server. A valid token
 * must send one register request. After the answer arrives on another thread, the test expects the
 * main screen to open, with the identifier and the key store saved. A blank token must send
 * nothing. A server error must leave the screen, the stored id and the key store untouched and
 * show the no-access message. until() keeps pumping the main looper while it waits.
 */
package com.sollebex.gateway.registrationview

import android.widget.Button
import android.widget.EditText
import com.google.android.material.textfield.TextInputLayout
import com.sollebex.gateway.GatewayPreferences
import com.sollebex.gateway.R
import com.sollebex.gateway.ScreenFixtures.res
import com.sollebex.gateway.ScreenFixtures.texts
import com.sollebex.gateway.ScreenFixtures.until
import com.sollebex.gateway.mainview.MainActivity
import com.sollebex.gateway.support.AndroidIdProvider
import com.sollebex.gateway.support.AwsCertificateHelper
import com.sollebex.gateway.support.UserAgentProvider
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.security.KeyFactory
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Base64
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class RegistrationActivityTest {
    companion object {
        // RouterFactory reads the backend address once, so one server serves the whole class.
        private val server = MockWebServer().apply {
            // The server starts when the companion loads, before any activity is built, and its
            // URL is published as the backend address property.
            start()
            System.setProperty("gateway.backend.url", url("/api/").toString())
        }

        @AfterClass @JvmStatic
        fun stopServer() {
            server.shutdown()
            // Clearing the property keeps the stopped server's address from outliving this class.
            System.clearProperty("gateway.backend.url")
        }
    }

    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit makes a new instance for each test method, so every test gets a freshly set-up screen.
     */
    private val activity = Robolectric.buildActivity(RegistrationActivity::class.java).setup().get()

    private fun register(token: String) {
        activity.findViewById<EditText>(R.id.registrationTokenEdit).setText(token)
        activity.findViewById<Button>(R.id.registerButton).performClick()
    }

    @Test
    fun registersAndStoresIdentityThenOpensMainScreen() {
        val pem = res("gateway-cert.pem")
        val key = res("gateway-key.pem")
        server.enqueue(MockResponse().setBody(
            JSONObject(mapOf("identifier" to "gw-42", "pem" to pem, "private" to key)).toString()))

        // The spaces around the token check that it is trimmed before sending.
        register(" token-1 ")

        // takeRequest waits up to five seconds and gives null on timeout, which the !! turns into
        // a test failure.
        val request = server.takeRequest(5, TimeUnit.SECONDS)!!
        assertEquals("/api/auth/register", request.path)
        assertEquals(UserAgentProvider.getUserAgent(), request.getHeader("User-Agent"))
        val body = JSONObject(request.body.readUtf8())
        assertEquals("token-1", body.getString("registrationToken"))
        assertEquals(AndroidIdProvider.getAndroidId(app), body.getString("device"))

        var next: android.content.Intent? = null
        // Retrofit delivers the answer on its own thread
        until { shadowOf(app).nextStartedActivity?.also { next = it } != null }
        assertEquals(MainActivity::class.java.name, next!!.component!!.className)
        assertEquals("gw-42", GatewayPreferences(app).getGatewayId())
        val keyStore = AwsCertificateHelper(app).loadKeyStore()!!
        val alias = keyStore.aliases().nextElement()
        // The stored key must equal the PEM key decoded here independently, and it is read back
        // with the same password the helper uses.
        val expected = KeyFactory.getInstance("RSA").generatePrivate(PKCS8EncodedKeySpec(
            Base64.getMimeDecoder().decode(key.replace(Regex("-----[A-Z ]+-----"), ""))))
        assertEquals(expected, keyStore.getKey(alias, "gateway".toCharArray()))
        assertNotNull(keyStore.getCertificate(alias))
    }

    @Test
    fun emptyTokenShowsErrorAndSendsNothing() {
        // Comparing the request count before and after shows that no request was sent.
        val sent = server.requestCount
        register("  ")
        assertEquals(activity.getString(R.string.error_field_empty),
                     activity.findViewById<TextInputLayout>(R.id.registrationTokenLayout).error)
        assertEquals(sent, server.requestCount)
    }

    @Test
    fun errorStatusKeepsScreenAndShowsNoAccess() {
        // A bare 500 answer must go down the failure path.
        server.enqueue(MockResponse().setResponseCode(500))
        register("token-2")
        val noAccess = activity.getString(R.string.error_no_access)
        until { noAccess in texts(activity.window.decorView) }
        // No screen change, no gateway id and no key store may follow the failed answer.
        assertNull(shadowOf(app).nextStartedActivity)
        assertNull(GatewayPreferences(app).getGatewayId())
        assertNull(AwsCertificateHelper(app).loadKeyStore())
    }
}
