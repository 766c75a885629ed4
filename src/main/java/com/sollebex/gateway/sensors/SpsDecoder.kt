/*
 * Decoder for payloads whose name equals sps exactly, reporting temperature, humidity and battery
 * through the shared IBS logic.
 */
package com.sollebex.gateway.sensors

import com.sollebex.gateway.datamodels.MeasurementDataModel
import com.sollebex.gateway.models.SensorReading.Quantity

class SpsDecoder(model: MeasurementDataModel, payload: ByteArray) : IbsDecoder(
	model,
	payload,
	listOf(Quantity.TEMPERATURE, Quantity.HUMIDITY, Quantity.BATTERY)
) {
	companion object matcher {
		fun matches(name: String?): Boolean {
			return name == "sps"
		}
		
		fun isValid(payload: ByteArray): Boolean {
			// Accepts a matching CRC, or failing that, any payload whose byte 4 equals 1.
			return IbsDecoder.checkCrc(payload) || (payload.size > 0x04 && IbsDecoder.readField(payload, 0x04, 0x01) == 0x01)
		}
	}
}
