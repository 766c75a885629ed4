/*
 * Decodes a packed byte payload into humidity and temperature rounded to two decimals.
 * Construction fills the readings map only when the validity flag is set. For an invalid payload,
 * getValue returns null, getSources still lists both quantities and isComplete returns false. Byte
 * 3 holds the flag in bit 7, a version in bits 2–6 that isValid accepts only as 1, and the top
 * temperature bits in bits 0–1.
 */
package com.sollebex.gateway.sensors

import com.sollebex.gateway.AppLogger
import com.sollebex.gateway.datamodels.MeasurementDataModel
import com.sollebex.gateway.models.SensorReading
import com.sollebex.gateway.models.SensorReading.Quantity

class SensorPushReading(model: MeasurementDataModel, payload: ByteArray) :
    SensorReading(model) {
    private val readings = HashMap<Quantity, Float>()
    // Data is valid when bit 7 of byte 3 is cleared
    private val dataValid = (payload[3].toInt() and 0x80) xor 0x80 != 0

    init {
        if (dataValid) {
            //Humidity "locked" in 12 bits
            val rawHumidity =
                (((payload[1].toInt() shl 8) and 0xF00) or (payload[0].toInt() and 0xFF)) * 0.030517578F - 6f
            // The raw value is byte 0 plus the low nibble of byte 1. A raw 0x800 (2048) gives 2048
            // × 0.030517578 − 6 = 56.5, and rint on the value × 100 rounds to two decimals.
            readings[Quantity.HUMIDITY] =
                Math.rint((rawHumidity * 100).toDouble()).toFloat() / 100

            //Temperature "locked" in 14 bits
            val rawTemperature =
                (((payload[3].toInt() shl 12) and 0x3000) or ((payload[2].toInt() shl 4) and 0xFF0) or ((payload[1].toInt() shr 4) and 0xF)) * 0.010725098F - 46.85F
            readings[Quantity.TEMPERATURE] =
                Math.rint((rawTemperature * 100).toDouble()).toFloat() / 100
        }
    }

    override fun getUnit(source: Quantity): String? = when (source) {
        Quantity.HUMIDITY -> "%"
        Quantity.TEMPERATURE -> "℃"
        else -> null
    }

    override fun getValue(source: Quantity): Float? {
        return if (readings.containsKey(source)) readings[source] else null
    }

    override fun isComplete(): Boolean {
        return dataValid
    }

    override fun getSources(): List<Quantity> {
        return listOf(Quantity.TEMPERATURE, Quantity.HUMIDITY)
    }

    companion object {
        fun matches(name: String?): Boolean {
            return name == "s"
        }

        fun isValid(payload: ByteArray): Boolean {
            // Bits 2–6 of byte 3, so the payload needs at least four bytes.
            val version = (payload[3].toInt() and 0x7C) shr 2
            if (version != 1) {
                AppLogger.error("SensorPush", "Unsupported SensorPush version: $version")
                return false
            }
            return true
        }
    }
}
