/*
 * Decoder for payloads whose name equals tps exactly, needing only temperature and battery to
 * count as complete.
 */
package com.sollebex.gateway.sensors

import com.sollebex.gateway.datamodels.MeasurementDataModel
import com.sollebex.gateway.models.SensorReading.Quantity

class TpsDecoder(model: MeasurementDataModel, payload: ByteArray) : IbsDecoder(
	model,
	payload,
	listOf(Quantity.TEMPERATURE, Quantity.BATTERY),
) {
	companion object matcher {
		fun matches(name: String?): Boolean {
			return name == "tps"
		}
		
		fun isValid(payload: ByteArray): Boolean {
			// The payload is valid only when the CRC matches.
			return IbsDecoder.checkCrc(payload)
		}
	}
}
