/*
 * Maps connection states to stored integers, and fromValue returns null for unknown numbers.
 */
package com.sollebex.gateway

enum class ConnectionState(val value: Int) {
    OFFLINE(0),
    CONNECTING(1),
    ONLINE(2);

    companion object {
        private val map = values().associateBy(ConnectionState::value)
        fun fromValue(value: Int) = map[value]
    }
}
