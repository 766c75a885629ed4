/*
 * Decodes one payload into sensor values and caches them per MAC string, so packets that each
 * carry one measurement build up a full reading over time. The constructor reads a flag word,
 * extracts the MAC, locates a single type/length/data object and dispatches it by type to a parse
 * function. Each parse function stores a value only when the quantity is one of this model's
 * sources and the data length matches. The cache is shared by all instances, so getValue and
 * isComplete on a new instance also see values stored from earlier packets for that MAC.
 */
package com.sollebex.gateway.sensors

import com.sollebex.gateway.AppLogger
import com.sollebex.gateway.datamodels.MeasurementDataModel
import com.sollebex.gateway.models.SensorReading
import com.sollebex.gateway.models.SensorReading.Quantity
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.EnumMap

private const val TAG = "XiaomiBaseModel"

abstract class XiaomiBaseModel(model: MeasurementDataModel, payload: ByteArray, private val sources: List<Quantity>) : SensorReading(model) {
    companion object {
        /**
         * Masks tested against the lower 11 bits of the two-byte flag word at payload offset 2.
         */
        enum class SensorFlag(val mask: Int) {
            FACTORY_NEW(1 shl 0),
            CONNECTED(1 shl 1),
            IS_CENTRAL(1 shl 2),
            IS_ENCRYPTED(1 shl 3),
            HAS_MAC(1 shl 4),
            HAS_CAPABILITY(1 shl 5),
            HAS_EVENT(1 shl 6),
            HAS_MANU_DATA(1 shl 7),
            HAS_MANU_TITLE(1 shl 8),
            HAS_BINDING(1 shl 9)
        }

        /**
         * This lives in the companion, so it outlasts any single instance. Values for a MAC are
         * only overwritten or dropped by reset.
         */
        private val readingsByMac = HashMap<String, EnumMap<Quantity, Float>>()

        fun reset() {
            readingsByMac.clear()
        }
        
        /**
         * Builds an unsigned little-endian int: byte i is shifted by 8*i and masked to its own 8
         * bits, which drops sign extension. For example, [0x5D, 0x01] gives 0x015D and [0xFF]
         * gives 255, not -1. An empty list gives 0.
         */
        fun bytesToInt(payload: List<Byte>): Int {
            var result = 0
            for (counter in 0 until payload.size) {
                result = result or ((payload[counter].toInt()) shl (8 * counter) and (255 shl 8 * counter))
            }
            return result
        }

        /**
         * Reads length bytes from index onward; ByteArray.slice throws IndexOutOfBoundsException
         * if the range runs past the end.
         */
        fun readIntAt(payload: ByteArray, index: Int, length: Int): Int {
            return bytesToInt(payload.slice(IntRange(index, index + length - 1)))
        }
    }

    /**
     * Assigned only for an unencrypted packet that has both the MAC and event flags; otherwise
     * this instance never stores anything.
     */
    private var mac: String = ""

    /**
     * Formats bytes 7..12, in payload order, as twelve lowercase hex digits with no separators;
     * each byte is masked to 0..255 and zero-padded, so -1 becomes "ff".
     */
    private fun extractMac(bs: ByteArray): String {
        val formattedMac = StringBuilder()
        val startIndex = 7
        val macLength = 6
        bs.slice(IntRange(startIndex, startIndex + macLength - 1))
            .forEach { formattedMac.append(it.toInt().and(255).toString(16).padStart(2, '0')) }
        return formattedMac.toString()
    }

    /**
     * Creates the per-MAC map on first use and overwrites any earlier value for the same quantity,
     * so the latest packet wins.
     */
    private fun storeReading(quantity: Quantity, value: Float) {
        val readings = readingsByMac[mac] ?: EnumMap<Quantity, Float>(Quantity::class.java)
        readings[quantity] = value
        readingsByMac[mac] = readings
    }

    /**
     * Unlike the other quantities, this one is signed: a little-endian short in tenths, so 0xE8
     * 0x00 gives 23.2 and 0xFF 0xFF gives -0.1.
     */
    private fun parseTemperature(data: List<Byte>) {
        if (sources.contains(Quantity.TEMPERATURE)) {
            if (data.size != 2) {
                AppLogger.error(TAG, "Format mismatch, temperature length: ${data.size}")
            } else {
                val value = ByteBuffer.wrap(data.toByteArray()).order(ByteOrder.LITTLE_ENDIAN).short.toFloat() / 10f
                storeReading(Quantity.TEMPERATURE, value)
            }
        } else {
            AppLogger.warn(TAG, "Hardware doesn't support temperature")
        }
    }

    private fun parseMoisture(data: List<Byte>) {
        if (sources.contains(Quantity.MOISTURE)) {
            if (data.size != 1) {
                AppLogger.error(TAG, "Format mismatch, moisture length: ${data.size}")
            } else {
                // One unsigned byte taken as a whole number, 0..255.
                val value = bytesToInt(data).toFloat()
                storeReading(Quantity.MOISTURE, value)
            }
        } else {
            AppLogger.warn(TAG, "Hardware doesn't support moisture")
        }
    }

    /**
     * Unsigned little-endian in tenths, e.g. 0x8C 0x02 is 652, stored as 65.2.
     */
    private fun parseHumidity(data: List<Byte>) {
        if (sources.contains(Quantity.HUMIDITY)) {
            if (data.size != 2) {
                AppLogger.error(TAG, "Format mismatch, humidity length: ${data.size}")
            } else {
                val value = bytesToInt(data).toFloat() / 10f
                storeReading(Quantity.HUMIDITY, value)
            }
        } else {
            AppLogger.warn(TAG, "Hardware doesn't support humidity")
        }
    }

    private fun parseIlluminance(data: List<Byte>) {
        if (sources.contains(Quantity.ILLUMINANCE)) {
            // Three unsigned little-endian bytes, stored as whole units.
            if (data.size != 3) {
                AppLogger.error(TAG, "Format mismatch, illuminance length: ${data.size}")
            } else {
                val value = bytesToInt(data).toFloat()
                storeReading(Quantity.ILLUMINANCE, value)
            }
        } else {
            AppLogger.warn(TAG, "Hardware doesn't support illuminance")
        }
    }

    private fun parseBattery(data: List<Byte>) {
        if (sources.contains(Quantity.BATTERY)) {
            if (data.size != 1) {
                AppLogger.error(TAG, "Format mismatch, battery lenght: ${data.size}")
            } else {
                val value = bytesToInt(data).toFloat()
                storeReading(Quantity.BATTERY, value)
            }
        } else {
            AppLogger.warn(TAG, "Hardware doesn't support battery")
        }
    }
    /**
     * Two unsigned little-endian bytes, stored unscaled.
     */
    private fun parseConductivity(data: List<Byte>) {
        if (sources.contains(Quantity.CONDUCTIVITY)) {
            if (data.size != 2) {
                AppLogger.error(TAG, "Format mismatch, conductivity length: ${data.size}")
            } else {
                val value = bytesToInt(data).toFloat()
                storeReading(Quantity.CONDUCTIVITY, value)
            }
        } else {
            AppLogger.warn(TAG, "Hardware doesn't support conductivity")
        }
    }

    override fun getSources(): List<Quantity> {
        return sources
    }

    /**
     * Returns null for any quantity not listed.
     */
    override fun getUnit(source: Quantity): String? {
        return when (source) {
            Quantity.TEMPERATURE -> "℃"
            Quantity.HUMIDITY -> "%"
            Quantity.MOISTURE -> "%"
            Quantity.ILLUMINANCE -> "lx"
            Quantity.BATTERY -> "%"
            Quantity.CONDUCTIVITY -> "µS/cm"
            else -> null
        }
    }

    /**
     * Reads the shared cache, so the value may come from an earlier packet for the same MAC;
     * returns null when nothing has been stored.
     */
    override fun getValue(source: Quantity): Float? {
        return readingsByMac[mac]?.get(source)
    }

    /**
     * Every source must have a cached value; for the moisture and conductivity model that means
     * both values must have arrived, possibly in separate packets.
     */
    override fun isComplete(): Boolean {
        for (source in sources) {
            if (readingsByMac[mac]?.containsKey(source) != true) {
                return false
            }
        }
        return true
    }

    init {
        val headerIndex = 2;
        val headerIntLength = 2;
        // Flag word is bytes 2..3 little-endian, keeping bits 0..10.
        val flags = readIntAt(payload, headerIndex, headerIntLength).and(0b0000011111111111 /** lower 11 bits */)
        // Packets lacking a MAC, or marked encrypted, are skipped without logging.
        if (flags.and(SensorFlag.HAS_MAC.mask) != 0  && /** WARNING cannot handle encrypted packets */ flags.and(SensorFlag.IS_ENCRYPTED.mask) == 0) {
            if (flags.and(SensorFlag.HAS_EVENT.mask) != 0) {
                mac = extractMac(payload)
                // The object starts right after the MAC at bytes 7..12, or one byte later when the
                // capability flag is set.
                var startIndex = 13
                if (flags.and(SensorFlag.HAS_CAPABILITY.mask) != 0) {
                    startIndex += 1
                }
                val dataTypeLength = 2;
                // Type needs two bytes and length one, so with startIndex 13 the payload must be
                // at least 16 bytes.
                if (startIndex + dataTypeLength + 1 /** for data length byte */ <= payload.size) {
                    val type = readIntAt(payload, startIndex, dataTypeLength)
                    /**  Byte number 0, 1 is data type, byte number 2 is data lenght, rest is data */
                    val dataLength = payload[startIndex + dataTypeLength].toInt().and(255) // Convert signed byte to unsigned
                    val startIndexData = startIndex + dataTypeLength + 1;
                    // For example, startIndex 13 and dataLength 2 put the data at 16..17, which
                    // needs a payload of at least 18 bytes.
                    val endIndexData = startIndex + dataTypeLength + 1 + dataLength - 1
                    if (endIndexData + 1 <= payload.size) {
                        val data = payload.slice(IntRange(startIndexData, endIndexData));
                        when(type) {
                            0x1004 -> parseTemperature(data)
                            0x1006 -> parseHumidity(data)
                            0x1007 -> parseIlluminance(data)
                            0x1008 -> parseMoisture(data)
                            0x1009 -> parseConductivity(data)
                            0x100a -> parseBattery(data)
                            // This case reads four bytes from the data start and does not consult
                            // dataLength.
                            0x100d -> { // Temperature followed by humidity, two bytes each
                                parseTemperature(payload.slice(IntRange(startIndexData, startIndexData + 1)))
                                parseHumidity(payload.slice(IntRange(startIndexData + 2, startIndexData + 3)))
                            }
                            else -> {
                                // Logs everything from the data start to the end of the payload,
                                // not just dataLength bytes.
                                AppLogger.error(TAG, "Unknown type ${type} with data ${payload.slice(IntRange(startIndexData, payload.size - 1)).joinToString(separator = "", transform = ByteHexFormatter)}")
                            }
                        }
                    } else {
                        AppLogger.error(TAG, "Invalid data length: ${endIndexData+1} vs ${payload.size}")
                    }
                } else {
                    AppLogger.error(TAG, "Not enough data: ${startIndex + dataTypeLength + 1} vs ${payload.size}")
                }
            }
        }
    }
}
