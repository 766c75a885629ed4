/*
 * Abstract base for one decoded measurement: subclasses report which quantities they carry, with
 * values and units, while address, RSSI, timestamp and raw record are read from the wrapped
 * measurement model on each access.
 */
package com.sollebex.gateway.models

import com.sollebex.gateway.datamodels.MeasurementDataModel

abstract class SensorReading(private val model: MeasurementDataModel) {
	abstract fun getSources(): List<Quantity>
	abstract fun isComplete(): Boolean
	
	enum class Quantity {
		TEMPERATURE,
		HUMIDITY,
		PRESSURE,
		BATTERY,
		MOVEMENT,
		ILLUMINANCE,
		MOISTURE,
		CONDUCTIVITY,
	}
	
	/**
	 * The when is exhaustive over Quantity, so adding an enum constant needs a matching name here
	 * or the code will not compile.
	 */
	fun sourceName(source: Quantity): String {
		return when (source) {
			Quantity.TEMPERATURE -> "temperature"
			Quantity.HUMIDITY -> "humidity"
			Quantity.PRESSURE -> "pressure"
			Quantity.BATTERY -> "battery"
			Quantity.MOVEMENT -> "movement"
			Quantity.ILLUMINANCE -> "illuminance"
			Quantity.MOISTURE -> "moisture"
			Quantity.CONDUCTIVITY -> "conductivity"
		}
	}
	
	abstract fun getValue(source: Quantity): Float?
	abstract fun getUnit(source: Quantity): String?
	
	val address: String
		get() {
			return model.address
		}
	
	val rssi: Int
		get() {
			return model.rssi
		}
	
	val timestamp: Long
		get() {
			return model.timestamp
		}
	
	val record: ByteArray
		get() {
			return model.record
		}
}
