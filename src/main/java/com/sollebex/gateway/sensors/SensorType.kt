/*
 * Maps numeric hardware codes to sensor kinds through a lookup built once from all enum values.
 */
package com.sollebex.gateway.sensors

enum class SensorType(val value: Int) {
    UNKNOWN(0),
    RUUVITAG(1),
    IBS_TH1(2),
    RUUVITAG_DEPRECATED(3),
    XIAOMI_MIJIA(4),
    TEMPO_DISC_TEMPERATURE(5),
    TEMPO_DISC_3_IN_1(6),
    TEMPO_DISC_4_IN_1(7),
    SENSORPUSH(8),
    MIFLORA(9),
    QINGPING_CGG1(10),
    XIAOMI_ROPOT(11),
    XIAOMI_LYWSD02(12),
    IBS_P01(13),
    GOVEE_H5075(14),
    GOVEE_H5072(15),
    GOVEE_H5074(16);

    companion object {
        // Lookup of a sensor type by its numeric code
        private val map = values().associateBy(SensorType::value)
        /**
         * A code with no entry, such as 17, returns null rather than UNKNOWN.
         */
        fun fromHw(value: Int) = map[value]
    }
}
