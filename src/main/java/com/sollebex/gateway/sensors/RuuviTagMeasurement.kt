/*
 * Decodes a record whose byte 2 selects data format 3 or 5 into temperature, humidity, pressure,
 * battery and, for format 5, a movement count. Decoding happens once in init into a map. Values a
 * format marks invalid are left out, so getValue returns null for them. Any other format, or a
 * payload too short for its format, leaves the map empty.
 */
package com.sollebex.gateway.sensors

import com.sollebex.gateway.AppLogger
import com.sollebex.gateway.datamodels.MeasurementDataModel
import com.sollebex.gateway.models.SensorReading
import com.sollebex.gateway.models.SensorReading.Quantity

class RuuviTagMeasurement(model: MeasurementDataModel, payload: ByteArray)
    : SensorReading(model) {
    /**
     * Byte 2 is the format because bytes 0 and 1 are the two marker bytes the factory checks
     * before passing the record here.
     */
    private val dataFormat = payload[2].toInt()
    private val readings = HashMap<Quantity, Float>()

    init {
        if (dataFormat == 3 && payload.size >= 16) {
            // Humidity comes in half-percent steps, so 0x55 (85) gives 42.5 %.
            readings[Quantity.HUMIDITY] = payload[3].toUByte().toInt() / 2f

            val temp_msb = payload[4].toUByte()
            val sign = (temp_msb.toInt() shr 7) and 1
            // This maps the sign bit to +1 or -1. The low seven bits are whole degrees and byte 5
            // adds hundredths, so 0x81 0x45 gives -(1 + 0.69) = -1.69 ℃.
            val signFactor = (sign * -2) + 1
            readings[Quantity.TEMPERATURE] =
                signFactor * ((temp_msb.toInt() and 0x7F) + payload[5] * 0.01f)

            val pressure = (payload[6].toInt() shl 8 and 0xFF00) or (payload[7].toInt() and 0xFF)

            // Pressure is an unsigned 16-bit offset from 50000 Pa, so 0xC350 (50000) gives 100000
            // Pa.
            readings[Quantity.PRESSURE] = (pressure + 50000).toFloat()

            val battery = payload[14].toInt() shl 8 and 0xFF00 or (payload[15].toUByte().toInt())
            readings[Quantity.BATTERY] = battery.toFloat()
        } else if (dataFormat == 5 && payload.size >= 18) {
            // Signed 16-bit temperature, 0x8000 marks an invalid value
            var raw = payload[3].toInt() shl 8 or (payload[4].toUByte().toInt())
            if (raw != -0x8000) { // Value is valid
                // Steps are 0.005 ℃. Because byte 3 is not masked, its sign carries into raw, so
                // 0x13 0x88 (5000) gives 25.0 ℃ and 0xFF 0x38 gives -1.0 ℃.
                readings[Quantity.TEMPERATURE] = raw / 200f
            }

            raw = payload[5].toInt() shl 8 and 0xFF00 or (payload[6].toUByte().toInt())
            if (raw != 0xFFFF) { // Value is valid
                // Steps are 0.0025 %, so 16000 gives 40.0 %.
                readings[Quantity.HUMIDITY] = raw / 400f
            }

            raw = payload[7].toInt() shl 8 and 0xFF00 or (payload[8].toUByte().toInt())
            if (raw != 0xFFFF) { // Value is valid
                readings[Quantity.PRESSURE] = (raw + 50000).toFloat()
            }

            // Upper 11 bits of bytes 15-16
            val battery = (payload[15].toInt() shl 3 and 0x07f8) or
                    (payload[16].toUByte().toInt() shr 5 and 0x07)
            if (battery != 0b11111111111) { // Invalid data if all bits are set
                // The 11-bit value is millivolts above 1600, so 1400 gives 3000 mV.
                readings[Quantity.BATTERY] = (battery + 1600).toFloat()
            }

            val movements = payload[17].toUByte().toInt()
            if (movements != 255) {
                readings[Quantity.MOVEMENT] = movements.toFloat()
            }

        } else {
            AppLogger.debug("RuuviTag", "Invalid format (" + dataFormat.toString() + ") or length (" + payload.size.toString() + ")")
        }
    }

    override fun getValue(source: Quantity): Float? {
        return if (readings.containsKey(source)) readings.getValue(source) else null
    }

    override fun isComplete(): Boolean {
        return true
    }

    override fun getSources(): List<Quantity> {
        // Only format 5 lists movement, matching the quantities its init branch can fill.
        return if (dataFormat == 5) listOf(
            Quantity.TEMPERATURE,
            Quantity.HUMIDITY,
            Quantity.PRESSURE,
            Quantity.BATTERY,
            Quantity.MOVEMENT
        ) else listOf(
            Quantity.TEMPERATURE,
            Quantity.HUMIDITY,
            Quantity.PRESSURE,
            Quantity.BATTERY
        )
    }

    override fun getUnit(source: Quantity): String? {
        return when (source) {
            Quantity.HUMIDITY ->
                "%"
            Quantity.TEMPERATURE ->
                "℃"
            Quantity.PRESSURE ->
                "Pa" // In pascals
            Quantity.BATTERY ->
                "mV"  // In millivolts

            else ->
                null
        }
    }
}
