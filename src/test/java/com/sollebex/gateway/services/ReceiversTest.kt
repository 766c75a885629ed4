/*
 * Drives the app's manifest-declared broadcast receivers under Robolectric and checks their
 * effects through shadows and GatewayPreferences. Boot, package-replaced and the
 * PeriodicBroadcastReceiver watchdog must start GatewayService as a foreground start only once a
 * gateway id is set and the state is not OFFLINE. The watchdog must also not start it while it
 * already runs. Power-disconnect must take a wake lock that power-connect releases, and none is
 * taken while OFFLINE.
 */
package com.sollebex.gateway.services

import android.app.ActivityManager
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Intent
import com.sollebex.gateway.ConnectionState
import com.sollebex.gateway.GatewayPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager

@RunWith(RobolectricTestRunner::class)
class ReceiversTest {
    private val app = RuntimeEnvironment.getApplication()
    private val settings = GatewayPreferences(app)

    /** Delivers as the system does: to each receiver the manifest declares for it, a new instance each time. */
    private fun send(intent: Intent) = app.packageManager.queryBroadcastReceivers(intent, 0).forEach {
        (Class.forName(it.activityInfo.name).getDeclaredConstructor().newInstance() as BroadcastReceiver).onReceive(app, intent)
    }

    /**
     * Returns whether the broadcast started a service; nextStartedService takes the record off
     * Robolectric's queue, so each call sees only starts not already checked, and any start found
     * must be GatewayService with ExtraStartForeground true.
     */
    private fun starts(intent: Intent): Boolean {
        send(intent)
        val started = shadowOf(app).nextStartedService ?: return false
        assertEquals(GatewayService::class.java.name, started.component!!.className)
        assertTrue(started.getBooleanExtra("ExtraStartForeground", false))
        return true
    }

    @Test
    fun bootUpdateAndWatchdogStartTheServiceWhenOnlineAndRegistered() {
        val boot = Intent(Intent.ACTION_BOOT_COMPLETED)
        // Explicit intent, so the package manager resolves it to that one receiver without any
        // action.
        val watchdog = Intent(app, PeriodicBroadcastReceiver::class.java)
        assertFalse(starts(boot))
        settings.setGatewayId("g")
        settings.setConnectionState(ConnectionState.OFFLINE)
        assertFalse(starts(boot))
        assertFalse(starts(watchdog))
        settings.setConnectionState(ConnectionState.CONNECTING)
        assertTrue(starts(boot))
        assertTrue(starts(Intent(Intent.ACTION_MY_PACKAGE_REPLACED)))
        assertTrue(starts(watchdog))
        // Robolectric now reports GatewayService as running, so the watchdog is expected to leave
        // it alone.
        shadowOf(app.getSystemService(ActivityManager::class.java)).setServices(listOf(ActivityManager.RunningServiceInfo()
            .apply { service = ComponentName(app, GatewayService::class.java) }))
        assertFalse(starts(watchdog))
    }

    @Test
    fun holdsTheScreenOnBatteryWhileNotOffline() {
        send(Intent(Intent.ACTION_POWER_DISCONNECTED))
        val lock = ShadowPowerManager.getLatestWakeLock()
        assertTrue(lock.isHeld)
        send(Intent(Intent.ACTION_POWER_CONNECTED))
        assertFalse(lock.isHeld)
        // Dropping the recorded locks makes the null check below see only a lock taken after going
        // OFFLINE.
        ShadowPowerManager.clearWakeLocks()
        settings.setConnectionState(ConnectionState.OFFLINE)
        send(Intent(Intent.ACTION_POWER_DISCONNECTED))
        assertNull(ShadowPowerManager.getLatestWakeLock())
    }
}
