/*
 * Decodes a packed payload once, at construction, and stores temperature, humidity and battery in
 * a map read by getValue and isComplete. A payload under seven bytes leaves the map empty.
 */
package com.sollebex.gateway.sensors

import com.sollebex.gateway.datamodels.MeasurementDataModel
import com.sollebex.gateway.models.SensorReading
import com.sollebex.gateway.models.SensorReading.Quantity

abstract class PayloadDecoder(model: MeasurementDataModel, payload: ByteArray) : SensorReading(model) {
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
		return if (this.values.containsKey(source)){ this.values.getValue(source) } else { null }
	}
	
	init {
		if (payload.size >= 0x07) {
			// Temperature + Humidity
			val mux = ((payload[0x03].toInt() and 0x7F) shl 16) or
					((payload[0x04].toInt() and 0xFF) shl 8) or
					((payload[0x05].toInt() and 0xFF))
			// The top bit of byte 3 gives the sign: bit 0 maps to 1 and bit 1 maps to -1.
			val sign = ((payload[0x03].toInt() shr 7) and 0x01) * -2 + 1
			
			// Bytes 3..5 hold temperature times 10000 plus humidity times 10. For example, mux
			// 235512 gives 235/10 = 23.5 ℃ and 512/10 = 51.2 %, because the integer division drops
			// the humidity digits first.
			this.values[Quantity.TEMPERATURE] = sign * (mux / 1000 / 10f)
			this.values[Quantity.HUMIDITY] = (mux % 1000) / 10f
			
			// Battery
			val battery = payload[0x06].toUByte().toInt()
			this.values[Quantity.BATTERY] = battery.toFloat()
		}
	}
}
