/*
 * Robolectric tests of the sensor editor, opened for one address with the Tempo Disc temperature
 * hardware value. The activity is built lazily on first use, so a test can store a sensor before
 * touching it and the editor loads that sensor. save fills the name and period fields and clicks
 * save; stored then reads back what was persisted, and errors reads the error texts of the two
 * fields.
 */
package com.sollebex.gateway.sensoreditview

import android.content.Intent
import android.widget.TextView
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.textfield.TextInputLayout
import com.sollebex.gateway.R
import com.sollebex.gateway.ScreenFixtures.store
import com.sollebex.gateway.ScreenFixtures.stored
import com.sollebex.gateway.models.SensorState
import com.sollebex.gateway.sensors.SensorType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SensorEditActivityTest {
    private val address = "AA:BB:CC:DD:EE:01"
    private val a by lazy {
        Robolectric.buildActivity(SensorEditActivity::class.java, Intent()
                .putExtra(SensorEditActivity.EXTRA_ADDRESS, address)
                .putExtra(SensorEditActivity.EXTRA_HARDWARE, SensorType.TEMPO_DISC_TEMPERATURE.value)).setup().get()
    }

    private fun text(id: Int) = a.findViewById<TextView>(id).text.toString()

    private fun save(name: String, period: String) {
        a.findViewById<TextView>(R.id.sensorNameEdit).text = name
        a.findViewById<TextView>(R.id.sensorPeriodEdit).text = period
        a.findViewById<TextView>(R.id.saveButton).performClick()
    }

    /**
     * Returns the name error first, then the period error. A null entry means that layout shows no
     * error.
     */
    private fun errors() = listOf(R.id.sensorNameLayout, R.id.sensorPeriodLayout)
            .map { a.findViewById<TextInputLayout>(it).error?.toString() }

    @Test
    fun newSensorIsNamedByAddressAndSavedAsNew() {
        assertEquals(address, text(R.id.sensorNameEdit))
        assertEquals(a.getString(R.string.txt_sensor_add_view_title), a.findViewById<MaterialToolbar>(R.id.toolbar).title)
        save("Sauna", "60")
        val s = stored(address)!!
        // A new sensor is saved with state NEW and the hardware value taken from the intent.
        assertEquals(listOf("Sauna", 60, SensorType.TEMPO_DISC_TEMPERATURE.value, SensorState.NEW), listOf(s.name, s.period, s.hw, s.state))
        assertTrue(a.isFinishing)
    }

    @Test
    fun existingSensorIsShownAndSavedAsChanged() {
        store(address, "Cellar", SensorState.READY, period = 15)
        assertEquals(listOf("Cellar", "15"), listOf(text(R.id.sensorNameEdit), text(R.id.sensorPeriodEdit)))
        // Saving an existing READY sensor marks it CHANGED, and a period of 1 is accepted.
        save("Attic", "1")
        assertEquals(listOf("Attic", 1, SensorState.CHANGED), stored(address)!!.let { listOf(it.name, it.period, it.state) })
    }

    @Test
    fun emptyOrInvalidFieldsShowErrors() {
        val empty = a.getString(R.string.error_field_empty)
        // A name of one space counts as empty, just as the empty period does.
        save(" ", "")
        assertEquals(listOf(empty, empty), errors())
        // 61 and a non-number both fail the period check with the invalid-input text, while the
        // name error clears. Nothing is stored and the screen stays open.
        for (period in listOf("61", "x")) {
            save("Sauna", period)
            assertEquals(listOf(null, a.getString(R.string.error_invalid_input)), errors())
        }
        assertFalse(a.isFinishing)
        assertNull(stored(address))
    }
}
