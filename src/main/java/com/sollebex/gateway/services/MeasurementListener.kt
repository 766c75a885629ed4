package com.sollebex.gateway.services

import com.sollebex.gateway.models.SensorReading

interface MeasurementSource {
    fun setListener(sensorReading: SensorReading)

    fun stop()
}
