/*
 * Decodes a Qingping service-data record into temperature, humidity and battery values, all parsed
 * once in init into a map that getValue reads later. The payload is walked as type-length-value
 * entries with the little-endian readBytes helper. Unknown or truncated entries are only logged.
 * isQingpingName is the name test the factory applies when it detects and when it re-checks this
 * type.
 */
package com.sollebex.gateway.sensors

import com.sollebex.gateway.AppLogger
import com.sollebex.gateway.datamodels.MeasurementDataModel
import com.sollebex.gateway.models.SensorReading
import com.sollebex.gateway.models.SensorReading.Quantity

class QingpingCgg1Measurement(model: MeasurementDataModel, payload: ByteArray)
    : SensorReading(model) {
    private val readings = HashMap<Quantity, Float>()

    init {
        // Entries start at byte 10. Each entry is a type byte, a length byte and len value bytes,
        // so p advances by len + 2 even after a rejected entry.
        var p = 10
        while (p + 2 <= payload.size) {
            val type = payload[p].toUByte().toInt()
            val len = payload[p+1].toUByte().toInt()
            if (p+2+len <= payload.size) {
                if (type == 0x01 && len == 4) {
                    // Temperature
                    val value = readBytes(payload, p+2, 2)
                    // Temperature is read as signed through toShort, so 0x9C 0xFF gives -100, or
                    // -10.0 ℃. Humidity stays unsigned, so 0x58 0x02 gives 600, or 60.0 %.
                    readings[Quantity.TEMPERATURE] = value.toShort() / 10f
                    // Humidity
                    val humidity = readBytes(payload, p+4, 2)
                    readings[Quantity.HUMIDITY] = humidity / 10f
                } else if (type == 0x02 && len == 1) {
                    val value = readBytes(payload, p+2, 1)
                    readings[Quantity.BATTERY] = value.toFloat()
                } else {
                    AppLogger.error("QingpingCgg1","Unknown type ("+type.toString()+") or invalid length ("+len.toString()+")")
                }
            } else {
                AppLogger.error("QingpingCgg1", "Not enough data: ${p+2+len} vs ${payload.size}")
            }
            p += len + 2
        }
    }

    companion object QingpingMatcher {
        private fun bytesToInt(values: List<Byte>): Int {
            var value: Int = 0
            for (n in values.indices) {
                // Byte n lands at bit n*8, so [0xEB, 0x00] gives 235. The mask keeps only that
                // byte's eight bits.
                value = value or (values[n].toUByte().toInt() shl (n*8)  and (0xff shl (n*8)))
            }
            return value
        }

        fun isQingpingName(name: String?): Boolean {
            return name == "Qingping Temp & RH M"
        }

        private fun readBytes(data: ByteArray, offset: Int, len: Int): Int {
            return bytesToInt(data.slice(IntRange(offset, offset+len-1)))
        }
    }

    override fun isComplete(): Boolean {
        return true
    }

    override fun getSources(): List<Quantity> {
        return listOf(
            Quantity.TEMPERATURE,
            Quantity.HUMIDITY,
            Quantity.BATTERY
        )
    }

    override fun getUnit(source: Quantity): String? {
        return when (source) {
            Quantity.HUMIDITY, Quantity.BATTERY ->
                "%"

            Quantity.TEMPERATURE ->
                "℃"

            else ->
                null
        }
    }

    override fun getValue(source: Quantity): Float? {
        // Returns null for any quantity the payload did not carry, such as battery when no type
        // 0x02 entry was present.
        return if (readings.containsKey(source)) readings.getValue(source) else null
    }
}
