/*
 * Wraps the AWS IoT MQTT manager behind the MqttClient interface, authenticating with a
 * certificate key store loaded once at construction. The constructor sets up the manager and loads
 * certificates, and connect must succeed before publish or subscribe can deliver anything. SDK
 * status events are turned into ConnectionState values posted to the listener on the main thread.
 * Delivery and message results go through CallbackDispatcher, while exceptions thrown
 * synchronously go straight to the callback on the calling thread. release deletes the stored key
 * store through the helper.
 */
package com.sollebex.gateway.services

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import com.amazonaws.logging.LogFactory
import com.amazonaws.mobileconnectors.iot.AWSIotMqttClientStatusCallback
import com.amazonaws.mobileconnectors.iot.AWSIotMqttClientStatusCallback.AWSIotMqttClientStatus
import com.amazonaws.mobileconnectors.iot.AWSIotMqttManager
import com.amazonaws.mobileconnectors.iot.AWSIotMqttMessageDeliveryCallback.MessageDeliveryStatus
import com.amazonaws.mobileconnectors.iot.AWSIotMqttQos
import com.sollebex.gateway.AppLogger
import com.sollebex.gateway.ConnectionState
import com.sollebex.gateway.support.AwsCertificateHelper
import com.sollebex.gateway.support.Callback
import com.sollebex.gateway.support.CallbackDispatcher
import java.security.KeyStore

internal class AwsMqttClient internal constructor(
    context: Context, identifier: String,
    stateListener: MqttClient.ConnectionStateListener?
) : MqttClient {

    /**
     * Holds the SDK session, reconnect policy and subscriptions for the lifetime of this client.
     */
    private val mqttManager: AWSIotMqttManager
    private val certificateStore: AwsCertificateHelper
    private val stateListener: MqttClient.ConnectionStateListener?
    private var keyStore: KeyStore? = null

    companion object {
        private const val MQTT_NATIVE_SERVER = "iot-endpoint.example"
    }

    init {
        // The helper is kept as a field because release later deletes the same key store through
        // it.
        certificateStore = AwsCertificateHelper(context)
        this.stateListener = stateListener

        //disable the AWS SDK logger
        LogFactory.setLevel(LogFactory.Level.OFF)

        //initialize mqtt
        mqttManager = AWSIotMqttManager(identifier, MQTT_NATIVE_SERVER)
        // Passing -1 lets the SDK keep reconnecting with no attempt limit, so ConnectionLost and
        // Reconnecting statuses can repeat.
        mqttManager.setMaxAutoReconnectAttempts(-1)
        // The keep-alive interval is given in seconds.
        mqttManager.setKeepAlive(120)

        //retrieving certificates key store
        keyStore = certificateStore.loadKeyStore()
        // A missing key store is only logged and construction continues; a later connect passes
        // null to the SDK, and any exception from that reaches the caller's onError.
        if (keyStore == null) {
            AppLogger.error("AwsMqttClient", "No certificate key store")
        }
    }

    /**
     * A new main-looper Handler is made on each call, so the listener always runs on the UI
     * thread, after this method returns, in posting order.
     */
    private fun postState(s: ConnectionState) {
        Handler(Looper.getMainLooper())
            .post { stateListener?.onStateChanged(s) }
    }

    override fun disconnect() {
        try {
            mqttManager.disconnect()
        } catch (e: Exception) {
            AppLogger.error("AwsMqttClient", "Failed to disconnect: $e")
        }
    }

    override fun publish(
        message: MqttClient.Message,
        retain: Boolean,
        callback: Callback<Unit>?
    ) {
        // Only exceptions thrown while queuing the publish are caught here; broker delivery
        // results arrive later in the lambda below.
        try {
            // The payload is encoded as UTF-8 and sent at QoS 1 (at-least-once), and the retain
            // flag is not forwarded to the SDK.
            mqttManager.publishData(
                message.payload.toByteArray(),
                message.topic, AWSIotMqttQos.QOS1,
                { status, userData ->
                    if (status == MessageDeliveryStatus.Success)
                        CallbackDispatcher.postSuccess(
                            callback,
                            Unit
                        )
                    else CallbackDispatcher.postError(callback, userData.toString())
                }, null
            )
        } catch (e: Exception) {
            // This error is called directly on the calling thread, unlike SDK results, which are
            // posted through CallbackDispatcher.
            callback?.onError(e.toString())
        }
    }

    override fun connect(callback: Callback<Unit>?) {
        try {

            // The SDK calls this on every status change for the life of the connection, not just
            // once for the first attempt.
            val clientStatusCallback = AWSIotMqttClientStatusCallback { status, throwable ->
                when (status) {
                    AWSIotMqttClientStatus.Connecting -> {
                        AppLogger.debug("AwsMqttClient", "Connecting")
                        postState(ConnectionState.CONNECTING)
                    }

                    AWSIotMqttClientStatus.Connected -> {
                        AppLogger.debug("AwsMqttClient", "Connected")
                        // Success is posted on every Connected status, so after an automatic
                        // reconnect the same connect callback is called again.
                        CallbackDispatcher.postSuccess(callback, Unit)
                        postState(ConnectionState.ONLINE)
                    }
                    AWSIotMqttClientStatus.Reconnecting -> {
                        AppLogger.debug("AwsMqttClient", "Reconnecting")
                        postState(ConnectionState.CONNECTING)
                    }
                    AWSIotMqttClientStatus.ConnectionLost -> {
                        AppLogger.debug("AwsMqttClient", "ConnectionLost: $throwable")
                        // A loss with no throwable leaves the listener's last state unchanged;
                        // only a loss with a cause is reported as OFFLINE.
                        if (throwable != null) {
                            postState(ConnectionState.OFFLINE)
                        }
                    }
                    else -> {
                        AppLogger.error(
                            "AwsMqttClient",
                            "Failed to connect mqtt server: $throwable"
                        )
                        postState(ConnectionState.OFFLINE)
                    }
                }
            }

            //establish the mqtt connection
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
                //Connect to the mqtt service on port 8883.
                AppLogger.debug("AwsMqttClient", "Using port 8883")
                // connectUsingALPN is only reached on LOLLIPOP_MR1 and later, and older releases
                // use the plain TLS connect.
                mqttManager.connect(keyStore, clientStatusCallback)
            } else {
                //Connect to the mqtt service on port 443.
                AppLogger.debug("AwsMqttClient", "Using port 443")
                mqttManager.connectUsingALPN(keyStore, clientStatusCallback)
            }
        } catch (e: Exception) {
            callback?.onError(e.toString())
        }
    }

    override fun subscribe(
        topic: String,
        callback: Callback<MqttClient.Message>
    ) {
        try {
            // Each incoming message is decoded from UTF-8, matching publish, and posted as a
            // Message that carries the actual topic it came in on.
            mqttManager.subscribeToTopic(
                topic,
                AWSIotMqttQos.QOS1
            ) { t: String, data: ByteArray ->
                CallbackDispatcher.postSuccess(
                    callback,
                    MqttClient.Message(
                        t,
                        String(data)
                    )
                )
            }
        } catch (e: Exception) {
            callback.onError(e.toString())
        }
    }

    override fun release() {
        // The manager is not disconnected here, so calling disconnect first is up to the caller.
        certificateStore.deleteKeyStore()
    }
}
