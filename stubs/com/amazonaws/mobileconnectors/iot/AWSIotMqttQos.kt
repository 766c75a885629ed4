// Stand-in for com.amazonaws.mobileconnectors.iot.AWSIotMqttQos of the AWS IoT Android SDK
// (not served by any registry): the MQTT quality of service levels, as Paho's numbers.
package com.amazonaws.mobileconnectors.iot

enum class AWSIotMqttQos(val value: Int) {
    QOS1(1)
}
