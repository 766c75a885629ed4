/*
 * Extends the twelve-byte battery, temperature and humidity layout with pressure in bytes 12–13,
 * so it needs at least fourteen bytes. Shorter payloads leave every value null while isComplete
 * still returns true. getUnit reports pressure in pascals to match the scaling below.
 */
package com.sollebex.gateway.sensors

import com.sollebex.gateway.datamodels.MeasurementDataModel
import com.sollebex.gateway.models.SensorReading
import com.sollebex.gateway.models.SensorReading.Quantity

class TemperatureHumidityPressureReading(
    model: MeasurementDataModel,
    payload: ByteArray
) : SensorReading(model) {
    private val readings = HashMap<Quantity, Float>()

    init {
        if (payload.size >= 14) {
            val battery = (payload[3].toInt() and 0xff)
            readings[Quantity.BATTERY] = battery.toFloat()

            val temperature = (payload[8].toInt() and 0xff shl 8) or (payload[9].toInt() and 0xff)
            // Values above 0x8000 are wrapped to negative, so the result is signed tenths of a
            // degree.
            val temp = temperature - if (temperature > 0x8000) 0x10000 else 0
            readings[Quantity.TEMPERATURE] = temp / 10f

            val humidity = (payload[10].toInt() and 0xff shl 8) or (payload[11].toInt() and 0xff)
            readings[Quantity.HUMIDITY] = humidity / 10f

            // The pressure field is an unsigned big-endian count of tens of pascals.
            val pressure = (payload[12].toInt() and 0xff shl 8) or (payload[13].toInt() and 0xff)
            // The value is converted to float before scaling. For example, 0x2797 is 10135, which
            // gives 101350 Pa.
            readings[Quantity.PRESSURE] = pressure * 1f * 10
        }
    }

    override fun getUnit(source: Quantity): String? = when (source) {
        Quantity.TEMPERATURE -> "℃"
        Quantity.HUMIDITY -> "%"
        Quantity.BATTERY -> "%"
        Quantity.PRESSURE -> "Pa"
        else -> null
    }

    override fun getValue(source: Quantity): Float? {
        return if (readings.containsKey(source)) readings[source] else null
    }

    override fun getSources(): List<Quantity> {
        return listOf(Quantity.TEMPERATURE, Quantity.HUMIDITY, Quantity.PRESSURE, Quantity.BATTERY)
    }

    override fun isComplete(): Boolean {
        return true
    }
}
