/*
 * Decodes an H5074 payload into temperature, humidity and battery once, at construction, and
 * stores them in a map that getValue and isComplete read. Fields are little-endian at fixed
 * offsets. A payload under eight bytes leaves the map empty, so isComplete is false and every
 * getValue returns null.
 */
package com.sollebex.gateway.sensors

import com.sollebex.gateway.datamodels.MeasurementDataModel
import com.sollebex.gateway.models.SensorReading
import com.sollebex.gateway.models.SensorReading.Quantity

class H5074Decoder(model: MeasurementDataModel, payload: ByteArray) : SensorReading(model) {
	companion object helpers {
		fun matches(name: String?): Boolean {
			return name?.contains("H5074") ?: false
		}
		
		fun littleEndianToInt(payload: List<Byte>): Int {
			var result: Int = 0
			
			for (i in payload.indices) {
				// LSB goes up to MSB
				val byte = payload[i]
				// Masking after the shift drops sign extension, so bytes [0x38, 0xFF] give 0xFF38
				// = 65336, never a negative number.
				result = result or ((byte.toInt() shl (8 * i)) and (0xFF shl (8 * i)))
			}
			
			return result
		}
		
		fun readField(payload: ByteArray, offset: Int, size: Int): Int {
			// The range offset..offset+size-1 is inclusive, and any index past the end of the
			// array throws.
			return littleEndianToInt(payload.slice(offset..offset+size-1))
		}
	}
	
	override fun getSources(): List<Quantity>
	= listOf(Quantity.TEMPERATURE, Quantity.HUMIDITY, Quantity.BATTERY)
	private val values = HashMap<Quantity, Float>()
	
	override fun isComplete() : Boolean
	= (this.getSources().find { !values.containsKey(it) } == null)
	
	override fun getUnit(source: Quantity): String? {
		return when (source) {
			Quantity.TEMPERATURE -> "℃"
			Quantity.HUMIDITY -> "%"
			Quantity.BATTERY -> "%"
			else -> null
		}
	}
	
	override fun getValue(source: Quantity): Float? {
		return if (values.containsKey(source)){ values.getValue(source) } else { null }
	}
	
	init {
		if (payload.size >= 0x08) {
			// Temperature in C
			val tempInt = readField(payload, 0x03, 0x02)
			// toShort restores the sign: 65336 becomes -200, which gives -2.00 ℃.
			values[Quantity.TEMPERATURE] = tempInt.toShort() / 100f
			
			// Humidity in %
			val humInt = readField(payload, 0x05, 0x02)
			values[Quantity.HUMIDITY] = humInt / 100f
			
			// Battery
			val battInt = readField(payload, 0x07, 0x01)
			values[Quantity.BATTERY] = battInt.toFloat()
		}
	}
}
