// Stand-in for com.amazonaws.mobileconnectors.iot.AWSIotMqttMessageDeliveryCallback of the AWS IoT
// Android SDK (not served by any registry): the outcome of one AWSIotMqttManager.publishData.
package com.amazonaws.mobileconnectors.iot

fun interface AWSIotMqttMessageDeliveryCallback {
    enum class MessageDeliveryStatus { Success, Fail }

    fun statusChanged(status: MessageDeliveryStatus, userData: Any?)
}
