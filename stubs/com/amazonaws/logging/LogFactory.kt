// Stand-in for com.amazonaws.logging.LogFactory of the AWS IoT Android SDK (not served by any
// registry). Only the member the app calls: setLevel. The stand-in AWSIotMqttManager logs nothing,
// so there is no level to keep.
package com.amazonaws.logging

object LogFactory {
    enum class Level { OFF }

    @JvmStatic
    fun setLevel(level: Level) {
    }
}
