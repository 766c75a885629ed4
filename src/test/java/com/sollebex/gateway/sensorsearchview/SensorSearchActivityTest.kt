/*
 * Robolectric test of the search screen. It feeds BLE scan results to every callback registered on
 * the shadowed scanner, then checks which sensors the list shows and what tapping a row does. Two
 * sensors are stored before the activity starts: one READY and one REMOVED.
 */
package com.sollebex.gateway.sensorsearchview

import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.sollebex.gateway.R
import com.sollebex.gateway.ScreenFixtures.advert
import com.sollebex.gateway.ScreenFixtures.bt
import com.sollebex.gateway.ScreenFixtures.store
import com.sollebex.gateway.models.SensorState
import com.sollebex.gateway.ruuvi5
import com.sollebex.gateway.sensoreditview.SensorEditActivity
import com.sollebex.gateway.sensors.SensorType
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
class SensorSearchActivityTest {
    @Test
    fun listsUnknownSensorsOfKnownTypesAndTapOpensEditor() {
        val ruuvi = ruuvi5()
        store("AA:BB:CC:DD:EE:01", "Known", SensorState.READY)
        store("AA:BB:CC:DD:EE:04", "Removed", SensorState.REMOVED)
        val scanner = shadowOf(bt.bluetoothLeScanner)
        val a = Robolectric.buildActivity(SensorSearchActivity::class.java).setup().get()
        // Five results go in: a Tempo Disc address seen twice, a RuuviTag already stored as READY,
        // an address the list leaves out, and a RuuviTag stored as REMOVED. The expected rows keep
        // one entry per address with its latest RSSI (-40 for the repeat), skip the READY sensor
        // and include the REMOVED one.
        listOf(advert("AA:BB:CC:DD:EE:02", "0BFF33010D640E10010000E6", -50),
               advert("AA:BB:CC:DD:EE:01", ruuvi, -55),
               advert("AA:BB:CC:DD:EE:03", "07FF4C0002011234", -45),
               advert("AA:BB:CC:DD:EE:04", ruuvi, -70),
               advert("AA:BB:CC:DD:EE:02", "0BFF33010D640E10010000E6", -40)).forEach { r ->
            scanner.scanCallbacks.forEach { it.onScanResult(1, r) }
            // Runs pending main-thread work after each result, so the results are handled one at a
            // time and in order.
            ShadowLooper.idleMainLooper()
        }
        val list = a.findViewById<RecyclerView>(R.id.sensor_list)
        assertEquals(listOf("Tempo Disc Temperature", "AA:BB:CC:DD:EE:02", "-40 dBm", "RuuviTag", "AA:BB:CC:DD:EE:04", "-70 dBm"),
                (0 until list.childCount).flatMap { i ->
                    listOf(R.id.sensor_type, R.id.sensor_address, R.id.sensor_rssi)
                            .map { list.getChildAt(i).findViewById<TextView>(it).text.toString() }
                })
        // Tapping the first row, the Tempo Disc, opens the editor with its address and hardware
        // value and finishes the search screen.
        list.getChildAt(0).performClick()
        val edit = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(SensorEditActivity::class.java.name, edit.component!!.className)
        assertEquals("AA:BB:CC:DD:EE:02", edit.getStringExtra(SensorEditActivity.EXTRA_ADDRESS))
        assertEquals(SensorType.TEMPO_DISC_TEMPERATURE.value, edit.getIntExtra(SensorEditActivity.EXTRA_HARDWARE, 0))
        assertTrue(a.isFinishing)
    }
}
