/*
 * Holds one discovered sensor's type, address and signal strength. It derives the two display
 * strings that a list row shows.
 */
package com.sollebex.gateway.sensorsearchview

import com.sollebex.gateway.sensors.SensorType

class SensorSearchModel(
        val type: SensorType,
        val address: String,
        private val rssi: Int
) {
    /**
     * Computed on every read. Any type without an entry here, such as UNKNOWN, falls to else and
     * gives an empty name.
     */
    val typeName get() =
        when (type) {
            SensorType.RUUVITAG -> "RuuviTag"
            SensorType.IBS_TH1 -> "IBS-TH1"
            SensorType.XIAOMI_MIJIA -> "Xiaomi Mijia"
            SensorType.TEMPO_DISC_TEMPERATURE -> "Tempo Disc Temperature"
            SensorType.TEMPO_DISC_3_IN_1 -> "Tempo Disc 3 in 1"
            SensorType.TEMPO_DISC_4_IN_1 -> "Tempo Disc 4 in 1"
            SensorType.SENSORPUSH -> "SensorPush"
            SensorType.MIFLORA -> "Xiaomi Mi Flora"
            SensorType.QINGPING_CGG1 -> "Qingping CGG1"
            SensorType.XIAOMI_ROPOT -> "Xiaomi RoPot"
            SensorType.XIAOMI_LYWSD02 -> "Xiaomi LYWSD02"
            SensorType.IBS_P01 -> "IBS-P01B"
            SensorType.GOVEE_H5075 -> "Govee H5075"
            SensorType.GOVEE_H5072 -> "Govee H5072"
            SensorType.GOVEE_H5074 -> "Govee H5074"
            else -> ""
        }
    /**
     * For example, an rssi of -72 gives "-72 dBm". The raw value stays private.
     */
    val rssiLabel get() = "$rssi dBm"
}
