/*
 * Decodes battery, temperature and humidity from a payload of at least twelve bytes. Bytes 3, 8–9
 * and 10–11 are read in the same way as in the battery-and-temperature reading. Shorter payloads
 * leave every value null while isComplete stays true.
 */
package com.sollebex.gateway.sensors

import com.sollebex.gateway.datamodels.MeasurementDataModel
import com.sollebex.gateway.models.SensorReading
import com.sollebex.gateway.models.SensorReading.Quantity

class TemperatureHumidityBatteryReading(
    model: MeasurementDataModel,
    payload: ByteArray
) : SensorReading(model) {
    private val readings = HashMap<Quantity, Float>()

    init {
        if (payload.size >= 12) {
            val battery = (payload[3].toInt() and 0xff)
            readings[Quantity.BATTERY] = battery.toFloat()

            // Masking with 0xff before the shift removes sign extension, so each byte contributes
            // 0–255.
            val temperature = (payload[8].toInt() and 0xff shl 8) or (payload[9].toInt() and 0xff)
            // The value becomes signed tenths of a degree. For example, 0x00FA is 250, which gives
            // 25.0℃, and 0xFFF6 gives −1.0℃.
            val temp = temperature - if (temperature > 0x8000) 0x10000 else 0
            readings[Quantity.TEMPERATURE] = temp / 10f

            // Humidity is read unsigned in tenths, with no sign adjustment. For example, 0x01F4 is
            // 500, which gives 50.0%.
            val humidity = (payload[10].toInt() and 0xff shl 8) or (payload[11].toInt() and 0xff)
            readings[Quantity.HUMIDITY] = humidity / 10f
        }
    }

    override fun getUnit(source: Quantity): String? = when (source) {
        Quantity.TEMPERATURE -> "℃"
        Quantity.HUMIDITY -> "%"
        Quantity.BATTERY -> "%"
        else -> null
    }

    override fun getValue(source: Quantity): Float? {
        return if (readings.containsKey(source)) readings[source] else null
    }

    override fun getSources(): List<Quantity> {
        return listOf(Quantity.TEMPERATURE, Quantity.HUMIDITY, Quantity.BATTERY)
    }

    override fun isComplete(): Boolean {
        return true
    }
}
