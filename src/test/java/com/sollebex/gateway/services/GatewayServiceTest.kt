/*
 * Service-level tests on top of CloudTestBase. They cover login and merging of the cloud's sensor
 * list, cloud commands, background running with alarms and the foreground notification, malformed
 * input, and running without a key store. Each test starts the service bound, answers the login
 * through online, and then drives it with cloud messages, scan results and looper idling. Results
 * are read from Realm through stored, from preferences, and from Robolectric shadows.
 */
package com.sollebex.gateway.services

import android.app.AlarmManager
import android.net.wifi.WifiManager
import com.sollebex.gateway.ConnectionState
import com.sollebex.gateway.GatewayPreferences
import com.sollebex.gateway.R
import com.sollebex.gateway.ScreenFixtures.starts
import com.sollebex.gateway.ScreenFixtures.stored
import com.sollebex.gateway.ScreenFixtures.until
import com.sollebex.gateway.aboutview.AboutActivity
import com.sollebex.gateway.models.SensorState
import com.sollebex.gateway.permissionsview.PermissionsActivity
import com.sollebex.gateway.support.AwsCertificateHelper
import com.sollebex.gateway.support.UserAgentProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.Calendar
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class GatewayServiceTest : CloudTestBase() {
    @Test
    fun logsInAndMergesTheCloudSensorList() {
        // a is READY locally but missing from the cloud list, so the merge deletes it. b is NEW
        // and keeps its name, c takes the cloud's name and period, and d is added as READY.
        put(a)
        put(b, SensorState.NEW)
        put(c)
        start()
        assertEquals(UserAgentProvider.getUserAgent(), online("[${json(c, "cc", 5)},${json(d)}]").getString("agent"))
        assertNull(stored(a))
        assertEquals(b, stored(b)!!.name)
        assertEquals(listOf("cc", 5, SensorState.READY), stored(c)!!.run { listOf(name, period, state) })
        assertEquals(SensorState.READY, stored(d)!!.state)
    }

    @Test
    fun followsCloudCommands() {
        // A screen is kept open so that detach can be seen to finish it.
        val screen = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        start()
        online()
        cloud("sync", json(a, p = 3))
        cloud("sync", json(b))
        cloud("$b/remove", """{"address":"$b"}""")
        // While disabled, a sync is still stored. The scan readings taken while disabled are never
        // published, since the first message taken afterwards carries movement 7.
        cloud("disable")
        cloud("sync", json(c))
        until { stored(c) != null }
        assertEquals(3, stored(a)!!.period)
        assertNull(stored(b))
        scan(a, c)
        cloud("enable")
        cloud("sync", json(c, "c2"))
        until { stored(c)!!.name == "c2" }
        scan(a, c, mov = 7)
        assertEquals(7, take("").getJSONArray("sensors").getJSONObject(0).getInt("movement"))
        // detach clears the stored sensors, the gateway id and the key store, finishes the open
        // screen and starts the permissions screen. After destroy, no Wi-Fi lock is held.
        cloud("detach")
        until { screen.isFinishing }
        assertNull(stored(a))
        assertNull(GatewayPreferences(app).getGatewayId())
        assertNull(AwsCertificateHelper(app).loadKeyStore())
        assertEquals(PermissionsActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        destroy()
        assertEquals(0, shadowOf(app.getSystemService(WifiManager::class.java)).activeLockCount)
    }

    @Test
    fun runsInTheBackgroundWhileTheScreenIsAway() {
        start()
        online("[${json(a)},${json(b, p = 60)}]")
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
        // Matches a scheduled alarm by its intent's action, or by component class name when the
        // intent has no action.
        val alarm = { name: String -> alarms.scheduledAlarms.firstOrNull { shadowOf(it.operation).savedIntent.run { action ?: component!!.className } == name } }
        val watchdog = PeriodicBroadcastReceiver::class.java.name
        assertNotNull(alarm(watchdog))
        // The alarm's scan takes the sensors whose period divides the minute: none at minute 0
        while (Calendar.getInstance().run { get(Calendar.MINUTE) == 0 || get(Calendar.SECOND) > 55 }) Thread.sleep(100)
        // Once unbound, the service stays in the foreground with a go-offline action on its
        // notification.
        sc.unbind()
        val goOffline = shadowOf(service).lastForegroundNotification.actions[0]
        assertEquals(app.getString(R.string.action_go_offline), goOffline.title)
        scan(a, b)
        take("")
        settle()
        // Firing the scanner alarm and then advancing 45 seconds gives a single publish for a
        // only, because b's period of 60 divides no minute from 1 to 59.
        alarms.fireAlarm(alarm("ScannerControllerAlarm")!!)
        scan(a, b)
        ShadowLooper.idleMainLooper(45, TimeUnit.SECONDS)
        take("/$a")
        // Rebinding ends the foreground state and cancels the scanner alarm. The go-offline action
        // then stores OFFLINE and removes the watchdog alarm.
        sc.rebind()
        assertTrue(shadowOf(service).isForegroundStopped)
        assertNull(alarm("ScannerControllerAlarm"))
        goOffline.actionIntent.send()
        sc.starts()
        assertEquals(ConnectionState.OFFLINE, GatewayPreferences(app).getConnectionState())
        assertNull(alarm(watchdog))
        until { service.connectionState == ConnectionState.OFFLINE }
    }

    @Test
    fun dropsAMalformedLoginListAndIgnoresUnknownActions() {
        put(a)
        start()
        // The second entry has no name or period, and the whole list is dropped: a stays, and
        // neither b nor c is added.
        online("[${json(b)},{\"address\":\"$c\"}]")
        // rename is not a handled action, so c is not created. Waiting for d shows the service got
        // past it.
        cloud("$a/rename", json(c))
        cloud("sync", json(d))
        until { stored(d) != null }
        assertNotNull(stored(a))
        assertNull(stored(b))
        assertNull(stored(c))
    }

    @Test
    fun staysOfflineWithoutAKeyStoreAndStopsWhenTheScreenLeaves() {
        // With no key store the service never goes online. Unbinding then stops it without a
        // foreground notification.
        AwsCertificateHelper(app).deleteKeyStore()
        start()
        settle()
        assertEquals(ConnectionState.OFFLINE, service.connectionState)
        sc.unbind()
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertNull(shadowOf(service).lastForegroundNotification)
    }
}
