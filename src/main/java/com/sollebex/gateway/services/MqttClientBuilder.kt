/*
 * Factory that hides the concrete MQTT transport, so callers receive the MqttClient interface and
 * always get the AWS IoT client.
 */
package com.sollebex.gateway.services

import android.content.Context
import com.sollebex.gateway.AppLogger

class MqttClientBuilder {

    companion object {
        fun create(context: Context, identifier: String,
                   stateListener: MqttClient.ConnectionStateListener?): MqttClient {
            AppLogger.debug("MqttClientBuilder", "Using AWS Iot")
            // Key store loading, SDK setup and state-listener wiring all happen in this
            // constructor call.
            return AwsMqttClient(context, identifier, stateListener)
        }
    }
}
