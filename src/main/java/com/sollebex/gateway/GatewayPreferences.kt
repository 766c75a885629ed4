/*
 * Keeps the gateway ID and connection state in one private SharedPreferences file, where setters
 * write asynchronously with apply and getters read back the current values.
 */
package com.sollebex.gateway

import android.content.Context
import android.content.SharedPreferences

class GatewayPreferences {
    companion object {
        private const val ROOT_PREF_NAME = "SollebexGateway"

    }

    private val prefs: SharedPreferences
    /**
     * Returns null until setGatewayId stores a value, and again after it is cleared with null.
     */
    fun getGatewayId(): String? {
        return prefs.getString("Random501", null)
    }

    fun getConnectionState(): ConnectionState {
        // When nothing was ever saved, the state reads as ONLINE, because its value 2 is the
        // default.
        val state: Int = prefs.getInt("GatewayConnectionState", ConnectionState.ONLINE.value)
        return ConnectionState.fromValue(state)!!
    }

    constructor(context: Context) {
        prefs = context.getSharedPreferences(ROOT_PREF_NAME, Context.MODE_PRIVATE)
    }

    fun setGatewayId(value: String?) {
        // Null removes the key, so getGatewayId reads back null instead of a stored string.
        if (value == null) {
            prefs.edit().remove("Random501").apply()
        } else {
            prefs.edit().putString("Random501", value).apply()
        }
    }

    fun setConnectionState(value: ConnectionState) {
        prefs.edit().putInt("GatewayConnectionState", value.value).apply()
    }
}
