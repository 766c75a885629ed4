/*
 * Robolectric tests of the onboarding screen, which checks its needs in a fixed order each time it
 * resumes. The order is location permission, Bluetooth on, location on, then the
 * battery-optimisation exemption. For the first unmet need it shows a title, body and detail, with
 * a retry button that asks for that need. Once all needs are met it opens registration, or the
 * main screen when a gateway id is stored. A refusal leads to a no-access snackbar, or to a
 * rationale snackbar whose action asks again. Tests change the phone's state through shadows of
 * the system services, then pause and resume the screen.
 */
package com.sollebex.gateway.permissionsview

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.location.LocationManager
import android.os.PowerManager
import android.provider.Settings
import android.widget.TextView
import com.sollebex.gateway.GatewayApp
import com.sollebex.gateway.GatewayPreferences
import com.sollebex.gateway.R
import com.sollebex.gateway.mainview.MainActivity
import com.sollebex.gateway.registrationview.RegistrationActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class PermissionsActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * These shadows let each test switch Bluetooth, location and the battery exemption directly.
     */
    private val bt = shadowOf(BluetoothAdapter.getDefaultAdapter())
    private val loc = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
    private val power = shadowOf(app.getSystemService(Context.POWER_SERVICE) as PowerManager)

    private fun open() = Robolectric.buildActivity(PermissionsActivity::class.java).setup()

    /**
     * Checks the title, body and detail texts, in that order, against the given string ids.
     */
    private fun shows(a: Activity, vararg ids: Int) = assertEquals(ids.map { app.getString(it) },
            listOf(R.id.titleText, R.id.bodyText, R.id.detailText).map { a.findViewById<TextView>(it).text.toString() })

    private fun retry(a: Activity) {
        a.findViewById<TextView>(R.id.retryButton).performClick()
        ShadowLooper.idleMainLooper()
    }

    /**
     * Runs pending main-looper work so the posted snackbar exists before its text is read.
     */
    private fun snack(a: Activity): String {
        ShadowLooper.idleMainLooper()
        return a.findViewById<TextView>(com.google.android.material.R.id.snackbar_text).text.toString()
    }

    @Test
    fun walksUnmetNeedsInOrderAndRetryAsks() {
        assertTrue(app is GatewayApp)
        // Location is turned off from the start, so the walk also stops at the location-enable
        // step after Bluetooth.
        loc.setLocationEnabled(false)
        val c = open()
        val a = c.get()
        shows(a, R.string.txt_rationale_bluetooth_title, R.string.txt_rationale_bluetooth,
              R.string.txt_rationale_location_access_request)
        // Retry on the first step asks for fine location only.
        retry(a)
        assertEquals(listOf(ACCESS_FINE_LOCATION), shadowOf(a).lastRequestedPermission.requestedPermissions.toList())

        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        c.pause().resume()
        shows(a, R.string.txt_rationale_bluetooth_enabled_request_title, R.string.txt_rationale_bluetooth,
              R.string.txt_rationale_bluetooth_enabled_request)
        retry(a)
        // Retry on the Bluetooth step starts the system enable request for a result.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(a).nextStartedActivityForResult.intent.action)

        bt.setEnabled(true)
        c.pause().resume()
        shows(a, R.string.txt_rationale_location_enable_title, R.string.txt_rationale_bluetooth,
              R.string.txt_rationale_location_enable)

        loc.setLocationEnabled(true)
        c.pause().resume()
        shows(a, R.string.txt_rationale_battery_title, R.string.txt_rationale_battery,
              R.string.txt_rationale_ignore_battery_optimization)
        retry(a)
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, shadowOf(a).nextStartedActivity.action)

        power.setIgnoringBatteryOptimizations(app.packageName, true)
        c.pause().resume()
        // With no gateway id stored, meeting the last need leads to registration and closes
        // onboarding.
        assertEquals(RegistrationActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        assertTrue(a.isFinishing)
    }

    @Test
    fun allMetWithGatewayIdOpensMain() {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        bt.setEnabled(true)
        power.setIgnoringBatteryOptimizations(app.packageName, true)
        GatewayPreferences(app).setGatewayId("gw1")
        assertEquals(MainActivity::class.java.name, shadowOf(open().get()).nextStartedActivity.component!!.className)
    }

    @Test
    fun refusalsShowNoAccess() {
        val noAccess = app.getString(R.string.error_no_access)
        var a = open().get()
        // Request code 2 with the denied result -1 is treated as a refused location permission.
        a.onRequestPermissionsResult(2, arrayOf(ACCESS_FINE_LOCATION), intArrayOf(-1))
        assertEquals(noAccess, snack(a))

        // When the system says a rationale should be shown, retry shows the rationale snackbar
        // instead, and its action asks again.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(ACCESS_FINE_LOCATION, true)
        a = open().get()
        retry(a)
        assertEquals(app.getString(R.string.txt_rationale_bluetooth_permission_required), snack(a))
        a.findViewById<TextView>(com.google.android.material.R.id.snackbar_action).performClick()
        assertEquals(listOf(ACCESS_FINE_LOCATION), shadowOf(a).lastRequestedPermission.requestedPermissions.toList())

        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        a = open().get()
        retry(a)
        // Cancelling the Bluetooth enable request counts as a refusal.
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertEquals(noAccess, snack(a))

        bt.setEnabled(true)
        // Only the battery exemption is missing here, so coming back from its settings screen
        // without it shows no access.
        val c = open()
        retry(c.get())
        c.pause().resume()
        assertEquals(noAccess, snack(c.get()))
    }
}
