/*
 * Receives sensor readings one at a time, then a signal that a batch ended.
 */
package com.sollebex.gateway.services

import com.sollebex.gateway.models.SensorReading

interface MeasurementListener {
    fun onMeasurement(sensorReading: SensorReading)

    fun onBatchComplete()
}
