/*
 * Uses the shared Xiaomi decoding for temperature, humidity and battery. The companion's matches
 * function checks the advertised name, and isValid requires the two-byte field that readIntAt
 * reads at offset 4 to equal 0x01aa.
 */
package com.sollebex.gateway.sensors

import com.sollebex.gateway.datamodels.MeasurementDataModel
import com.sollebex.gateway.models.SensorReading.Quantity

class XiaomiMijiaReading(
    model: MeasurementDataModel,
    payload: ByteArray
) : XiaomiBaseModel(model, payload, listOf(
    Quantity.TEMPERATURE,
    Quantity.HUMIDITY,
    Quantity.BATTERY
)) {
    companion object {
        fun matches(name: String?): Boolean {
            return name == "MJ_HT_V1"
        }

        fun isValid(payload: ByteArray): Boolean {
            return readIntAt(payload, 4, 2) == 0x01aa
        }
    }
}
