package com.sollebex.gateway.support

import android.os.Build

/**
 * The agent the gateway names itself with, to the backend and in the MQTT login.
 */
object UserAgentProvider {
    fun getUserAgent(): String =
        "SollebexGateway (Android ${Build.VERSION.RELEASE}; ${Build.MANUFACTURER} ${Build.MODEL})"
}
