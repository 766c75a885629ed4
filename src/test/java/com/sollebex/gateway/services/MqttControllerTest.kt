/*
 * Tests of the MQTT traffic of the gateway service. They cover local sensor edits published as
 * add, update and remove and settled by acknowledgements, batched and single reading uploads, a
 * reading publish after a dropped connection, and phone battery status. Sensor rows are written
 * directly with put, and the messages they cause are read back with take.
 */
package com.sollebex.gateway.services

import android.content.Intent
import android.os.BatteryManager
import android.os.Looper
import com.sollebex.gateway.ScreenFixtures.starts
import com.sollebex.gateway.ScreenFixtures.stored
import com.sollebex.gateway.ScreenFixtures.until
import com.sollebex.gateway.models.SensorState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class MqttControllerTest : CloudTestBase() {
    @Test
    fun pushesLocalChangesAndSettlesOnAck() {
        start()
        online()
        put(a, SensorState.NEW, 2)
        // A NEW sensor goes out on its add topic, then becomes READY.
        assertEquals("""{"name":"$a","period":2,"hw":0}""", take("/$a/add").toString())
        until { stored(a)!!.state == SensorState.READY }
        put(a, SensorState.CHANGED, 3)
        ShadowLooper.idleMainLooper()
        // An edit made while the update's ack waits in the queue is pushed after it
        repeat(100) { if (shadowOf(Looper.getMainLooper()).isIdle) Thread.sleep(10) }
        put(a, SensorState.CHANGED, 4)
        // The first update carries period 3, and the second carries period 4.
        assertEquals("""{"name":"$a","period":3}""", take("/$a/update").toString())
        assertEquals(4, take("/$a/update").getInt("period"))
        until { stored(a)!!.state == SensorState.READY }
        // A REMOVED sensor goes out as remove, and its row is deleted afterwards.
        put(a, SensorState.REMOVED)
        take("/$a/remove")
        until { stored(a) == null }
    }

    @Test
    fun uploadsScannedReadingsWhenOnline() {
        put(a)
        start()
        online("[${json(a)}]") { scan(a, mov = 9) }
        put(b)
        // a's second reading arrives while the batch is in flight
        scan(a, b, a)
        val batch = take("").getJSONArray("sensors")
        // The batch holds one entry for a and one for b, and nothing goes to a's single topic.
        assertEquals(setOf(a, b), (0..1).map { batch.getJSONObject(it).getString("address") }.toSet())
        assertEquals(42, batch.getJSONObject(0).getInt("movement"))
        assertTrue(none("/$a"))
        settle()
        // and stays queued after the ack, to go with b's next reading
        put(a, SensorState.REMOVED)
        scan(b)
        // With a now REMOVED, b's next scan still sends two entries.
        assertEquals(2, take("").getJSONArray("sensors").length())
        settle()
        put(a)
        put(b, SensorState.REMOVED)
        scan(a)
        // Once b is removed, a's reading goes to a's own topic, without address or movement.
        val single = take("/$a")
        assertEquals(25.0, single.getDouble("temperature"), 0.0)
        assertFalse(single.has("movement") || single.has("address"))
    }

    @Test
    fun resendsTheMovementOfAFailedPublish() {
        put(a)
        start()
        online("[${json(a)}]")
        // The connection is gone while the service has not yet heard of it, so the publish fails
        service.goOffline()
        scan(a, mov = 4, idleFirst = false)
        service.goOnline()
        sc.starts()
        online("[${json(a)}]")
        // After the reconnect and login, the publish on a's topic must carry movement 4.
        scan(a, mov = 4)
        assertEquals(4, take("/$a").getInt("movement"))
    }

    @Test
    fun publishesPhoneBatteryWhenItChanges() {
        start()
        online()
        battery(BatteryManager.BATTERY_STATUS_CHARGING, 50)
        assertEquals("""{"battery":{"charging":true,"level":50}}""", take("/status").toString())
        settle()
        // A repeated status publishes nothing, so the next message taken is the discharging one at
        // level 49.
        battery(BatteryManager.BATTERY_STATUS_CHARGING, 50)
        battery(BatteryManager.BATTERY_STATUS_DISCHARGING, 49)
        assertEquals("""{"battery":{"charging":false,"level":49}}""", take("/status").toString())
    }

    /**
     * Sends a sticky broadcast with a scale of 100, so the level given equals the published level.
     */
    private fun battery(status: Int, level: Int) = app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
        .putExtra(BatteryManager.EXTRA_STATUS, status).putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100))
}
