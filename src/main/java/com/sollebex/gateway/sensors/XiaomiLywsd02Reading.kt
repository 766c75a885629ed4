/*
 * Uses the shared Xiaomi decoding for temperature and humidity only. The companion's matches
 * function checks the advertised name, and isValid requires the two-byte field that readIntAt
 * reads at offset 4 to equal 0x045b.
 */
package com.sollebex.gateway.sensors

import com.sollebex.gateway.datamodels.MeasurementDataModel
import com.sollebex.gateway.models.SensorReading.Quantity

class XiaomiLywsd02Reading(
    model: MeasurementDataModel,
    payload: ByteArray
) : XiaomiBaseModel(model, payload, listOf(
    Quantity.TEMPERATURE,
    Quantity.HUMIDITY
)) {
    companion object {
        fun matches(name: String?): Boolean {
            return name == "LYWSD02"
        }

        fun isValid(payload: ByteArray): Boolean {
            return readIntAt(payload, 4, 2) == 0x045b
        }
    }
}
