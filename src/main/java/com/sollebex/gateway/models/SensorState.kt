/*
 * Sensor states with fixed integer codes that can be resolved back from those codes.
 */
package com.sollebex.gateway.models

enum class SensorState(val value: Int) {
    NEW(0),
    READY(1),
    CHANGED(2),
    REMOVED(3);

    companion object {
        private val map = SensorState.values().associateBy { it.value }
        /**
         * Returns null for any code outside 0..3.
         */
        fun fromValue(value: Int): SensorState? {
            return map[value]
        }
    }
}
