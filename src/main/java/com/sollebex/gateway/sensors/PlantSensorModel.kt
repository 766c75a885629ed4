/*
 * Specialises XiaomiBaseModel to expect moisture and conductivity, with companion checks a caller
 * can apply to a payload or name before constructing it.
 */
package com.sollebex.gateway.sensors

import com.sollebex.gateway.datamodels.MeasurementDataModel
import com.sollebex.gateway.models.SensorReading.Quantity

class PlantSensorModel(model: MeasurementDataModel, payload: ByteArray) : XiaomiBaseModel(model, payload, listOf(Quantity.MOISTURE, Quantity.CONDUCTIVITY)) {
    companion object {
        fun isValid(payload: ByteArray): Boolean {
            // Little-endian, so bytes 4 and 5 must be 0x5D then 0x01; a payload shorter than 6
            // bytes throws instead of returning false.
            return readIntAt(payload, 4, 2) == 0x015d;
        }

        fun matches(name: String?): Boolean {
            return name == "ropot"
        }
    }
}
