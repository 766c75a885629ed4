// Stand-in for com.amazonaws.mobileconnectors.iot.AWSIotMqttManager of the AWS IoT Android SDK
// (not served by any registry), written from the app's calls and handing on to Eclipse Paho
// (MqttAsyncClient, in-memory persistence).
//
// - Broker: the system property `gateway.mqtt.url` (e.g. `tcp://127.0.0.1:1883`), read on each
//   connect; without it `ssl://<endpoint>:8883` with the endpoint given to the constructor.
// - The key store is only checked for presence: connect/connectUsingALPN throw
//   IllegalArgumentException without one. Its certificate and key are NOT used for the
//   connection (the local broker is plain TCP). connect and connectUsingALPN do the same here.
// - Status callback: Connecting when a connect starts; Connected on each (re)connection;
//   ConnectionLost with the throwable when a connect fails or the connection is lost, followed by
//   Reconnecting while Paho's automatic reconnect runs; ConnectionLost without a throwable on
//   disconnect(). Callbacks arrive on Paho's threads (on the caller's thread for Connecting and
//   for disconnect()).
// - Clean session, the given client id, the keep-alive set here. A max reconnect attempts of -1
//   (unlimited) turns on Paho's automatic reconnect; Paho cannot bound the attempts, so any other
//   value leaves it off.
package com.amazonaws.mobileconnectors.iot

import com.amazonaws.mobileconnectors.iot.AWSIotMqttClientStatusCallback.AWSIotMqttClientStatus
import com.amazonaws.mobileconnectors.iot.AWSIotMqttMessageDeliveryCallback.MessageDeliveryStatus
import org.eclipse.paho.client.mqttv3.IMqttActionListener
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.IMqttMessageListener
import org.eclipse.paho.client.mqttv3.IMqttToken
import org.eclipse.paho.client.mqttv3.MqttAsyncClient
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttException
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import java.security.KeyStore
import kotlin.concurrent.thread

class AWSIotMqttManager(private val clientId: String, private val endpoint: String) {

    companion object {
        /** System property naming the broker URL, e.g. `tcp://127.0.0.1:1883`. */
        private const val BROKER_URL_PROPERTY = "gateway.mqtt.url"
        private const val QUIESCE_TIMEOUT_MS = 1000L
        private const val DISCONNECT_TIMEOUT_MS = 1000L
        // Paho's default of 10 unacknowledged publishes would refuse a burst of sensor updates
        private const val MAX_INFLIGHT = 1000
    }

    private var maxAutoReconnectAttempts = 0
    private var keepAlive = MqttConnectOptions.KEEP_ALIVE_INTERVAL_DEFAULT

    /** The Paho client of the current connection; null before connect and after disconnect. */
    @Volatile
    private var client: MqttAsyncClient? = null

    @Volatile
    private var statusCallback: AWSIotMqttClientStatusCallback? = null

    fun setMaxAutoReconnectAttempts(attempts: Int) {
        maxAutoReconnectAttempts = attempts
    }

    /** Keep-alive interval in seconds. */
    fun setKeepAlive(seconds: Int) {
        keepAlive = seconds
    }

    fun connect(keyStore: KeyStore?, statusCallback: AWSIotMqttClientStatusCallback) {
        requireNotNull(keyStore) { "A key store with the client certificate is required" }
        client?.let { drop(it) }
        client = null
        this.statusCallback = statusCallback

        val serverUri = System.getProperty(BROKER_URL_PROPERTY) ?: "ssl://$endpoint:8883"
        val automaticReconnect = maxAutoReconnectAttempts == -1
        val c = MqttAsyncClient(serverUri, clientId, MemoryPersistence())
        c.setCallback(object : MqttCallbackExtended {
            override fun connectComplete(reconnect: Boolean, serverURI: String?) {
                // A client dropped while it was (re)connecting is closed instead
                if (client !== c) drop(c)
                else statusCallback.onStatusChanged(AWSIotMqttClientStatus.Connected, null)
            }

            override fun connectionLost(cause: Throwable?) {
                if (client !== c) return
                statusCallback.onStatusChanged(AWSIotMqttClientStatus.ConnectionLost, cause)
                if (automaticReconnect) {
                    statusCallback.onStatusChanged(AWSIotMqttClientStatus.Reconnecting, null)
                }
            }

            // Messages go to the listeners given to subscribeToTopic
            override fun messageArrived(topic: String?, message: MqttMessage?) {}

            override fun deliveryComplete(token: IMqttDeliveryToken?) {}
        })
        val options = MqttConnectOptions().apply {
            isCleanSession = true
            keepAliveInterval = keepAlive
            isAutomaticReconnect = automaticReconnect
            maxInflight = MAX_INFLIGHT
        }
        client = c
        statusCallback.onStatusChanged(AWSIotMqttClientStatus.Connecting, null)
        c.connect(options, null, object : IMqttActionListener {
            override fun onSuccess(asyncActionToken: IMqttToken?) {
                // Reported by connectComplete
            }

            override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
                if (client !== c) return
                statusCallback.onStatusChanged(AWSIotMqttClientStatus.ConnectionLost, exception)
            }
        })
    }

    fun connectUsingALPN(keyStore: KeyStore?, statusCallback: AWSIotMqttClientStatusCallback) {
        connect(keyStore, statusCallback)
    }

    /** Closes the connection (also stops a connect or reconnect in progress). */
    fun disconnect() {
        val c = client ?: return
        client = null
        drop(c)
        statusCallback?.onStatusChanged(AWSIotMqttClientStatus.ConnectionLost, null)
    }

    fun publishData(
        data: ByteArray,
        topic: String,
        qos: AWSIotMqttQos,
        callback: AWSIotMqttMessageDeliveryCallback,
        userData: Any?
    ) {
        val c = client ?: throw MqttException(MqttException.REASON_CODE_CLIENT_NOT_CONNECTED.toInt())
        c.publish(topic, data, qos.value, false, null, object : IMqttActionListener {
            override fun onSuccess(asyncActionToken: IMqttToken?) {
                callback.statusChanged(MessageDeliveryStatus.Success, userData)
            }

            override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
                callback.statusChanged(MessageDeliveryStatus.Fail, userData)
            }
        })
    }

    fun subscribeToTopic(topic: String, qos: AWSIotMqttQos, callback: AWSIotMqttNewMessageCallback) {
        val c = client ?: throw MqttException(MqttException.REASON_CODE_CLIENT_NOT_CONNECTED.toInt())
        c.subscribe(topic, qos.value, IMqttMessageListener { t, message ->
            callback.onMessageArrived(t, message.payload)
        })
    }

    /**
     * Shuts a Paho client down on a thread of its own, so neither the caller nor a Paho callback
     * thread waits for it: pending work gets a moment, DISCONNECT is sent if connected.
     */
    private fun drop(c: MqttAsyncClient) {
        thread(name = "MQTT close: $clientId", isDaemon = true) {
            try {
                c.disconnectForcibly(QUIESCE_TIMEOUT_MS, DISCONNECT_TIMEOUT_MS, c.isConnected)
            } catch (e: MqttException) {
                // already shut down
            }
            try {
                c.close(true)
            } catch (e: MqttException) {
                // still connecting: connectComplete drops it again
            }
        }
    }
}
