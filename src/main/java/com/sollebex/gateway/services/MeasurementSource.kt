package com.sollebex.gateway.services

import com.sollebex.gateway.models.SensorReading

internal interface MeasurementSource {
    /**
     * The argument is nullable, so implementations must accept null.
     */
    fun setListener(sensorReading: SensorReading?)

    fun stop()
}
