/*
 * Holds one measurement: an optional name, the address, rssi, raw record bytes and a timestamp.
 */
package com.sollebex.gateway.datamodels

data class MeasurementDataModel(
    val name: String?,
    val address: String,
    val rssi: Int,
    val record: ByteArray,
    val timestamp: Long
)
