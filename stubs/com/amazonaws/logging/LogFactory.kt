// Stand-in for com.amazonaws.logging.LogFactory of the AWS IoT Android SDK (not served by any
// registry). Only the member the app calls: setLevel. The stand-in AWSIotMqttManager logs nothing,
// so the level is only kept.
package com.amazonaws.logging

object LogFactory {
    enum class Level { ALL, TRACE, DEBUG, INFO, WARN, ERROR, OFF }

    @Volatile
    var level: Level = Level.ALL
        private set

    @JvmStatic
    fun setLevel(level: Level) {
        this.level = level
    }
}
