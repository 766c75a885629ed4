/*
 * Shared base for IBS-family payloads. The constructor checks the length and the format byte, then
 * decodes only the quantities in the sources list into a map read by getValue and isComplete. The
 * companion holds the CRC check and little-endian field readers that subclass matchers use to
 * validate payloads.
 */
package com.sollebex.gateway.sensors

import com.sollebex.gateway.AppLogger
import com.sollebex.gateway.datamodels.MeasurementDataModel
import com.sollebex.gateway.models.SensorReading
import com.sollebex.gateway.models.SensorReading.Quantity

abstract class IbsDecoder(
	model: MeasurementDataModel,
	payload: ByteArray,
	sources: List<Quantity>,
) : SensorReading(model) {
	companion object Helpers {
		// CRC16 Implementation
		fun checkCrc(payload: ByteArray): Boolean {
			// Needs bytes 0..4 for the data and bytes 5..6 for the stored check value.
			if (payload.size < 0x07) {
				return false
			}
			
			// CRC16 check value
			val crc16Value = readField(payload, 0x05, 0x02)
			
			// Calculate CRC16 of 5 bytes payload
			var crc16 = 0xFFFF
			// CRC-16 with initial value 0xFFFF and reflected polynomial 0xA001, processed one bit
			// at a time, LSB first.
			for (x in payload.sliceArray(0..0x04)) {
				crc16 = crc16 xor (x.toUByte().toInt() and 0xFF)
				for (i in 0..7) {
					val carry = (crc16 and 1) == 1;
					crc16 = crc16 shr 1;
					if (carry) {
						crc16 = crc16 xor 0xA001;
					}
				}
			}
			
			// The stored value is read little-endian, so it must match the computed CRC in that
			// byte order.
			return crc16Value == crc16;
		}
		
		fun littleEndianToInt(payload: List<Byte>): Int {
			var result = 0x0000
			
			for (i in payload.indices) {
				// LSB goes up to MSB
				val byte = payload[i]
				result =
					result or ((byte.toInt() shl (8 * i)) and (0xFF shl (8 * i)))
			}
			
			return result
		}
		
		fun readField(payload: ByteArray, offset: Int, size: Int): Int {
			return littleEndianToInt(payload.slice(offset..offset + size - 1))
		}
	}
	
	// Quantities this sensor actually reports; used for the completeness check
	private val supportedSources: List<Quantity> = sources
	
	/**
	 * Only the constructor's sources are required, so a sensor without humidity can still be
	 * complete.
	 */
	override fun isComplete(): Boolean
		= (this.supportedSources.find { !values.containsKey(it) } == null)
	private val values = HashMap<Quantity, Float>()
	
	override fun getUnit(source: Quantity): String? {
		return when (source) {
			Quantity.TEMPERATURE -> "℃"
			Quantity.HUMIDITY -> "%"
			Quantity.BATTERY -> "%"
			else -> null
		}
	}
	
	override fun getValue(source: Quantity): Float? {
		return if (this.values.containsKey(source)) {
			this.values.getValue(source)
		} else {
			null
		}
	}
	
	override fun getSources(): List<Quantity>
		= listOf(Quantity.TEMPERATURE, Quantity.HUMIDITY, Quantity.BATTERY)
	
	init {
		// Format
		val format = if (payload.size >= 0x08) payload[0x04].toUByte().toInt() else -1
		
		// A length under eight bytes, or a format byte other than 0 or 1, is logged and nothing is
		// stored, so getValue returns null for every quantity.
		if (payload.size < 0x08) {
			AppLogger.debug("IbsModel", "Invalid IBS payload length: ${payload.size}")
		} else if (format != 0x00 && format != 0x01) {
			AppLogger.debug("IbsModel", "Invalid IBS format: $format")
		} else {
			// Temperature
			if (Quantity.TEMPERATURE in sources) {
				val temperature = readField(payload, 0x00, 0x02)
				// Signed two-byte value in hundredths: 0xFF38 becomes -200, which is -2.00 ℃.
				this.values[Quantity.TEMPERATURE] = temperature.toShort() / 100f
			}
			
			// Humidity
			if (Quantity.HUMIDITY in sources) {
				val humidity = readField(payload, 0x02, 0x02)
				this.values[Quantity.HUMIDITY] = humidity / 100f
			}
			
			// Battery
			if (Quantity.BATTERY in sources) {
				val batt = readField(payload, 0x07, 0x01)
				this.values[Quantity.BATTERY] = batt.toFloat()
			}
		}
	}
}
