package com.sollebex.gateway.models

import com.sollebex.gateway.datamodels.MeasurementDataModel
import com.sollebex.gateway.datamodels.SensorDataModel
import com.sollebex.gateway.sensors.SensorFactory
import com.sollebex.gateway.sensors.SensorType

class SensorDevice(model: SensorDataModel) {
	val address = model.address
	/**
	 * A hw code fromHw cannot resolve becomes UNKNOWN, so createMeasurementOfType always receives
	 * a type.
	 */
	val hw = SensorType.fromHw(model.hw) ?: SensorType.UNKNOWN
	val reading: SensorReading? = SensorFactory.createMeasurementOfType(
		hw,
		MeasurementDataModel(null, address, model.rssi, model.data, model.timestamp)
	)
	val name = model.name
	val period = model.period.toString()
}
