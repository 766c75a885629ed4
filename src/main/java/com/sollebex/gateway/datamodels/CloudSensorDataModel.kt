/*
 * Holds a sensor's address, name and period as plain immutable values.
 */
package com.sollebex.gateway.datamodels

data class CloudSensorDataModel(
    val address: String,
    val name: String,
    val period: Int
)
