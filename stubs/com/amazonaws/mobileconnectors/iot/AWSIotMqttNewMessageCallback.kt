// Stand-in for com.amazonaws.mobileconnectors.iot.AWSIotMqttNewMessageCallback of the AWS IoT
// Android SDK (not served by any registry): receives the messages of a subscribed topic filter.
package com.amazonaws.mobileconnectors.iot

fun interface AWSIotMqttNewMessageCallback {
    fun onMessageArrived(topic: String, data: ByteArray)
}
