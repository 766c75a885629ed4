package com.sollebex.gateway

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothManager
import android.location.LocationManager
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.widget.EditText
import com.sollebex.gateway.permissionsview.PermissionsActivity
import com.sollebex.gateway.registrationview.RegistrationActivity
import com.sollebex.gateway.ScreenFixtures.starts
import com.sollebex.gateway.services.GatewayService
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper

/**
 * Starts the app as a phone would, for `start.sh`: not part of the test suite (surefire's default
 * names leave it out). It does the phone's part only: grants the permissions, turns Bluetooth and
 * location on, gives an Android ID and the battery exemption, creates GatewayService when a screen
 * binds it and runs the service starts the app asks for. It types the token from -Dgateway.token into the
 * registration screen and prints each screen's texts as they change, for -Dgateway.seconds.
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {
    private val app = RuntimeEnvironment.getApplication()
    private var service: ServiceController<GatewayService>? = null

    private fun open(cls: Class<out Activity>, intent: android.content.Intent?): Activity {
        // A service that stopped itself (a detach) is gone once its screens are closed.
        if (service?.let { shadowOf(it.get()).isStoppedBySelf } == true) {
            service!!.destroy()
            service = null
        }
        if (cls != RegistrationActivity::class.java && cls != PermissionsActivity::class.java && service == null) {
            service = ScreenFixtures.bound()
        }
        // As on a phone, an activity that finishes in onCreate is not started or resumed.
        val controller = Robolectric.buildActivity(cls, intent).create()
        val activity = controller.get()
        if (!activity.isFinishing) controller.start().postCreate(null).resume().visible()
        if (activity is RegistrationActivity) {
            activity.findViewById<EditText>(R.id.registrationTokenEdit)
                .setText(System.getProperty("gateway.token", ""))
            activity.findViewById<View>(R.id.registerButton).performClick()
        }
        return activity
    }

    private fun print(activity: Activity) {
        if (activity.isFinishing) return
        val screen = "== ${activity.javaClass.simpleName}\n" + ScreenFixtures.texts(activity.window.decorView).joinToString("\n")
        if (screen != shown) {
            println(screen)
            shown = screen
        }
    }

    private var shown = ""

    @Test
    fun run() {
        // Onboarding first shows what is missing; the user then allows all of it and comes back.
        val onboarding = Robolectric.buildActivity(PermissionsActivity::class.java).setup()
        print(onboarding.get())
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                                       Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(app.getSystemService(BluetoothManager::class.java).adapter).setEnabled(true)
        shadowOf(app.getSystemService(LocationManager::class.java))
            .setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(app.getSystemService(PowerManager::class.java))
            .setIgnoringBatteryOptimizations(app.packageName, true)
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "5f3a9c2e71d04b68")

        onboarding.pause().resume()
        var activity: Activity = onboarding.get()
        val end = System.currentTimeMillis() + 1000 * (System.getProperty("gateway.seconds") ?: "60").toLong()
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper()
            service?.starts()
            shadowOf(app).nextStartedActivity?.let {
                @Suppress("UNCHECKED_CAST")
                activity = open(Class.forName(it.component!!.className) as Class<out Activity>, it)
            }
            print(activity)
            Thread.sleep(100)
        }
    }
}
