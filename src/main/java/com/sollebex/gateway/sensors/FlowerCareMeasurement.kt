package com.sollebex.gateway.sensors

import com.sollebex.gateway.datamodels.MeasurementDataModel
import com.sollebex.gateway.models.SensorReading.Quantity

class FlowerCareMeasurement(model: MeasurementDataModel, payload: ByteArray)
    : XiaomiBaseModel(
    model,
    payload,
    listOf(
        Quantity.TEMPERATURE,
        Quantity.ILLUMINANCE,
        Quantity.MOISTURE,
        Quantity.CONDUCTIVITY
    )){

    companion object FlowerCareMatcher {
        /**
         * Reads two bytes at offset 4 through XiaomiBaseModel.readIntAt. The factory calls this only
         * after XiaomiMijiaReading.isValid has rejected the record.
         */
        fun isFlowerCareRecord(data: ByteArray): Boolean {
            return XiaomiBaseModel.readIntAt(data, 4, 2) == 0x98
        }

        /**
         * Exact, case-sensitive match on either name; null gives false.
         */
        fun isFlowerCareName(data: String?): Boolean {
            return data == "Flower care" || data == "Flower mate"
        }
    }
}
