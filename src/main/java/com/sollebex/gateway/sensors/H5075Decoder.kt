package com.sollebex.gateway.sensors

import com.sollebex.gateway.datamodels.MeasurementDataModel

class H5075Decoder(model: MeasurementDataModel, payload: ByteArray) : PayloadDecoder(model, payload) {
	companion object matcher {
		fun matches(name: String?): Boolean {
			// Substring match on the model code; a null name never matches.
			return name?.contains("H5075") ?: false
		}
	}
}
