package com.sollebex.gateway.services

import android.content.Intent
import android.os.BatteryManager
import com.sollebex.gateway.ScreenFixtures.stored
import com.sollebex.gateway.ScreenFixtures.until
import com.sollebex.gateway.models.SensorState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MqttControllerTest : CloudTestBase() {
    @Test
    fun pushesLocalChangesAndSettlesOnAck() {
        start()
        online()
        put(a, SensorState.NEW, 2)
        assertEquals("""{"name":"$a","period":2,"hw":0}""", take("/$a/add").toString())
        until { stored(a)!!.state == SensorState.READY }
        put(a, SensorState.CHANGED, 3)
        assertEquals("""{"name":"$a","period":3}""", take("/$a/update").toString())
        until { stored(a)!!.state == SensorState.READY }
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
        scan(a, b)
        val batch = take("").getJSONArray("sensors")
        assertEquals(setOf(a, b), (0..1).map { batch.getJSONObject(it).getString("address") }.toSet())
        assertEquals(42, batch.getJSONObject(0).getInt("movement"))
        assertTrue(none("/$a"))
        put(b, SensorState.REMOVED)
        scan(a)
        val single = take("/$a")
        assertEquals(25.0, single.getDouble("temperature"), 0.0)
        assertFalse(single.has("movement") || single.has("address"))
    }

    @Test
    fun publishesPhoneBatteryWhenItChanges() {
        start()
        online()
        battery(BatteryManager.BATTERY_STATUS_CHARGING, 50)
        assertEquals("""{"battery":{"charging":true,"level":50}}""", take("/status").toString())
        settle()
        battery(BatteryManager.BATTERY_STATUS_CHARGING, 50)
        battery(BatteryManager.BATTERY_STATUS_DISCHARGING, 49)
        assertEquals("""{"battery":{"charging":false,"level":49}}""", take("/status").toString())
    }

    private fun battery(status: Int, level: Int) = app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
        .putExtra(BatteryManager.EXTRA_STATUS, status).putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100))
}
