/*
 * Formats one sensor for a list row. Each text property prefers the separately supplied reading,
 * falls back to the reading stored on the SensorDevice, and ends with a placeholder string; each
 * field falls back on its own, so battery may come from one source and temperature from the other.
 * Values are recomputed on every access.
 */
package com.sollebex.gateway.mainview

import android.content.Context
import com.sollebex.gateway.R
import com.sollebex.gateway.models.SensorDevice
import com.sollebex.gateway.models.SensorReading
import com.sollebex.gateway.sensors.SensorType
import com.sollebex.gateway.support.RelativeTimeFormatter

class SensorViewModel(
    private val context: Context,
    private val sensor: SensorDevice,
    private val reading: SensorReading?
) {

    val address: String
        get() = sensor.address

    val hardware: SensorType
        get() = sensor.hw

    val name: String
        get() = sensor.name

    /**
     * Example: with reading null but sensor.reading present, the time comes from sensor.reading;
     * if both are null, the unknown-time text is shown.
     */
    val updateTimeText: String
        get() =
            formatUpdateTime(reading)
                ?: formatUpdateTime(sensor.reading)
                ?: context.getString(R.string.txt_update_time_unknown)

    val temperatureText: String
        get() =
            formatTemperature(reading)
                ?: formatTemperature(sensor.reading)
                ?: context.getString(R.string.txt_not_available_short)

    val batteryText: String
        get() =
            formatBattery(reading)
                ?: formatBattery(sensor.reading)
                ?: context.getString(R.string.txt_not_available_short)

    val signalText: String
        get() =
            formatSignal(reading)
                ?: formatSignal(sensor.reading)
                ?: context.getString(R.string.txt_not_available_short)

    private fun formatBattery(sample: SensorReading?): String? {
        return sample?.let {
            // This return exits formatBattery itself, not just the let, so a reading without a
            // battery value falls through to the next source.
            val battery = it.getValue(SensorReading.Quantity.BATTERY)?.toFloat() ?: return null
            val unit = it.getUnit(SensorReading.Quantity.BATTERY)
            // %.0f rounds the value, so 87.6 becomes "88" followed by the unit.
            String.format("%.0f %s", battery, unit)
        }
    }

    private fun formatSignal(sample: SensorReading?): String? {
        // Any non-null reading yields text here, so sensor.reading is used only when reading is
        // null.
        return sample?.let { "${it.rssi} dBm" }
    }

    private fun formatTemperature(sample: SensorReading?): String? {
        return sample?.let { reading ->
            val celsius = reading.getValue(SensorReading.Quantity.TEMPERATURE)?.toFloat() ?: return null
            // The value is treated as Celsius; for example, 21.5 gives 9 × 21.5 / 5 + 32 = 70.7,
            // shown as "21.5 ℃ / 70.7 ℉".
            String.format("%.1f \u2103 / %.1f \u2109", celsius, (9 * celsius / 5) + 32)
        }
    }

    private fun formatUpdateTime(sample: SensorReading?): String? {
        return sample?.let { RelativeTimeFormatter.format(it.timestamp) }
    }
}
