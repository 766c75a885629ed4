package com.sollebex.gateway.sensors

import com.sollebex.gateway.datamodels.MeasurementDataModel

class H5072Decoder(model: MeasurementDataModel, payload: ByteArray) : PayloadDecoder(model, payload) {
	companion object matcher {
		fun matches(hw: String?): Boolean {
			// Substring match on the model code; a null hardware string never matches.
			return hw?.contains("H5072") ?: false
		}
	}
}
