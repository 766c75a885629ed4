package com.sollebex.gateway.services

import com.sollebex.gateway.AppLogger
import com.sollebex.gateway.models.SensorReading
import com.sollebex.gateway.support.Callback

/**
 * Handles the ack for a batched gateway upload.
 */
class MeasurementsUploadCallback(
    private val readings: ArrayList<SensorReading>,
    private val controller: MqttController,
) : Callback<Unit> {

    override fun onError(error: String) {
        AppLogger.error("MqttController", "Failed to update sensor data to broker: $error")
        // The retry sends the movements again
        readings.forEach { controller.lastMovementValues.remove(it.address) }
    }

    override fun onSuccess(t: Unit) {
        // Upload success, remove from map
        readings.forEach {
            // Only readings from the sent snapshot are removed. Readings from other sensors, and
            // newer ones from these, stay queued.
            if (controller.measurements[it.address] === it) {
                controller.measurements.remove(it.address)
            }
        }
    }
}
