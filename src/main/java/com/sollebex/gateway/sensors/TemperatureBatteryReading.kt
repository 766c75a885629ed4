/*
 * Decodes battery and temperature from a payload of at least ten bytes. Shorter payloads leave the
 * map empty, so getValue returns null for both quantities even though isComplete still returns
 * true.
 */
package com.sollebex.gateway.sensors

import com.sollebex.gateway.datamodels.MeasurementDataModel
import com.sollebex.gateway.models.SensorReading
import com.sollebex.gateway.models.SensorReading.Quantity

class TemperatureBatteryReading(
    model: MeasurementDataModel,
    payload: ByteArray
) : SensorReading(model) {

    private val readings = HashMap<Quantity, Float>()

    init {
        if (payload.size >= 10) {
            // Masked to an unsigned 0–255 value that is reported directly as a percentage.
            val battery = (payload[3].toInt() and 0xff)
            readings[Quantity.BATTERY] = battery.toFloat()

            val temperature = (payload[8].toInt() shl 8 and 0xff00) or
                (payload[9].toInt() and 0xff)
            // Bytes 8–9 are big-endian, and values above 0x8000 are treated as negative. For
            // example, 0xFFF6 becomes 65526 − 65536 = −10, which is −1.0℃.
            val temp = temperature - if (temperature > 0x8000) 0x10000 else 0
            readings[Quantity.TEMPERATURE] = temp / 10f
        }
    }

    override fun getUnit(source: Quantity): String? = when (source) {
        Quantity.TEMPERATURE -> "℃"
        Quantity.BATTERY -> "%"
        else -> null
    }

    override fun getValue(source: Quantity): Float? {
        return if (readings.containsKey(source)) readings[source] else null
    }

    override fun getSources(): List<Quantity> {
        return listOf(Quantity.TEMPERATURE, Quantity.BATTERY)
    }

    override fun isComplete(): Boolean {
        return true
    }
}
