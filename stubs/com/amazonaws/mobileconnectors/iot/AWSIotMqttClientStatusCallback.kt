// Stand-in for com.amazonaws.mobileconnectors.iot.AWSIotMqttClientStatusCallback of the AWS IoT
// Android SDK (not served by any registry): the connection status listener of AWSIotMqttManager.
package com.amazonaws.mobileconnectors.iot

fun interface AWSIotMqttClientStatusCallback {
    enum class AWSIotMqttClientStatus { Connecting, Connected, Reconnecting, ConnectionLost }

    fun onStatusChanged(status: AWSIotMqttClientStatus, throwable: Throwable?)
}
