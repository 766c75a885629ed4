/*
 * Connects this gateway to an MQTT broker: it reacts to the client's connection-state changes,
 * routes inbound commands to listener callbacks and publishes outbound data. All topics are built
 * from the fixed protocol version and the stored gateway id. When the client reports ONLINE, it
 * subscribes to everything under "pc/mv2/<id>/" and publishes a login message. Only the broker's
 * "login" reply, which carries the sensor list, raises ONLINE to the listener. Every listener call
 * is posted to the main looper, so listener code runs on the main thread and in the order the
 * events were handled.
 */
package com.sollebex.gateway.services

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.sollebex.gateway.AppLogger
import com.sollebex.gateway.ConnectionState
import com.sollebex.gateway.GatewayPreferences
import com.sollebex.gateway.datamodels.CloudSensorDataModel
import com.sollebex.gateway.services.MqttClient.Message
import com.sollebex.gateway.support.Callback
import com.sollebex.gateway.support.UserAgentProvider
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Binds BLE data to MQTT broker
 */
class MqttGateway(context: Context, private val listener: GatewayListener?) : MqttClient.ConnectionStateListener {

    companion object {
        private const val TAG = "MqttGateway"
    }

    // Protocol version used in all topics
    private val protocolVersion = "mv2"
    private val deviceIdStore = GatewayPreferences(context)

    /**
     * The `!!` throws at construction when no gateway id is stored, for example after handleDetach
     * cleared it, so this class may only be built once an id exists.
     */
    private val gatewayId = deviceIdStore.getGatewayId()!!
    /**
     * Passes this object as the connection-state listener, so the client's state changes arrive in
     * onStateChanged below; gatewayId is already set because property initialisers run in order.
     */
    private val mqttClient = MqttClientBuilder.create(context, gatewayId, this)

    /**
     * Every method here is called on the main thread, through a Handler posted to the main looper.
     */
    interface GatewayListener {
        fun onStateChanged(newState: ConnectionState)
        fun onUploadStatusChanged(enabled: Boolean)
        fun onDetached()
        fun onSensorsLoaded(sensors: List<CloudSensorDataModel>)
        fun onSensorRemoved(sensor: CloudSensorDataModel)
        fun onSensorAdded(sensor: CloudSensorDataModel)
    }

    private fun onDisconnected() {
        AppLogger.debug(TAG, "onDisconnected")
        notifyState(ConnectionState.OFFLINE)
    }

    private fun onConnected() {
        AppLogger.debug(TAG, "onConnected")
        // Relay all the gateway's sensors topics to current callback
        val subscriptionFilter = "pc/$protocolVersion/$gatewayId/#"
        mqttClient.subscribe(subscriptionFilter, object : Callback<Message> {
            override fun onError(error: String) {
                // Problem in MQTT
                AppLogger.error(TAG, "Failed to subscribe setup: $error")
            }

            override fun onSuccess(data: Message) {
                onMessageReceived(data.topic, data.payload)
            }
        })

        // Log in gateway with its user agent
        val userAgent = UserAgentProvider.getUserAgent()
        val json = JSONObject()
        json.put("agent", userAgent)

        val topic = "pt/$protocolVersion/$gatewayId/login"
        // A failed login publish drops the connection through disconnect(), which reports OFFLINE
        // to the listener at once.
        mqttClient.publish(Message(topic, json.toString()), false, object : Callback<Unit> {
            override fun onError(error: String) {
                // Failed to login gateway
                AppLogger.error(TAG, "Failed to login gateway: $error")
                disconnect()
            }

            override fun onSuccess(data: Unit) {}
        })
    }

    private fun onConnecting() {
        AppLogger.debug(TAG, "onConnecting")
        notifyState(ConnectionState.CONNECTING)
    }

    /**
     * Routes on the last topic segment only, so "pc/mv2/<id>/login" and "pc/mv2/<id>/x/login" both
     * give "login"; a topic without "/" is used whole.
     */
    private fun onMessageReceived(topic: String, data: String) {
        AppLogger.debug(TAG, "onMessageReceived: $topic - $data")
        // Last topic part is the action
        val action = topic.substringAfterLast("/")
        when (action) {
            "login" -> {
                // Received the sensors of this gateway
                handleLoginSensors(data)
                // handleLoginSensors posts onSensorsLoaded first and this posts ONLINE second, so
                // on the main thread the sensors arrive before the state change; ONLINE is still
                // sent when the sensor JSON fails to parse.
                notifyState(ConnectionState.ONLINE)
            }
            "sync" -> handleSyncMessage(data)
            "remove" -> handleRemove(data)
            "disable" -> handleUploadStatus(false)
            "enable" -> handleUploadStatus(true)
            "detach" -> handleDetach()
            else -> {
                AppLogger.error(TAG, "Unknown action $action")
            }
        }
    }

    /**
     * Clears the stored id before releasing the client, so a later MqttGateway construction fails
     * until a new id is stored.
     */
    private fun handleDetach() {
        AppLogger.info(TAG, "Got request to detach gateway")
        deviceIdStore.setGatewayId(null)
        mqttClient.disconnect()
        mqttClient.release()
        Handler(Looper.getMainLooper()).post {
            listener?.onDetached()
        }
    }

    private fun handleUploadStatus(enabled: Boolean) {
        AppLogger.info(TAG, "Got request to change gateway upload status to $enabled")
        Handler(Looper.getMainLooper()).post {
            listener?.onUploadStatusChanged(enabled)
        }
    }

    /**
     * Expects an object with "address", "name" and integer "period"; a missing key or wrong type
     * throws JSONException, which is logged, and no listener call is made.
     */
    private fun handleSyncMessage(data: String) {
        // Notify listener about the added sensor
        try {
            val obj = JSONObject(data)
            val address = obj.getString("address")
            val name = obj.getString("name")
            val period = obj.getInt("period")
            val sensor = CloudSensorDataModel(address, name, period)
            Handler(Looper.getMainLooper()).post {
                listener?.onSensorAdded(sensor)
            }
        } catch (e: JSONException) {
            AppLogger.debug(TAG, "Received invalid json: $e ($data)")
        }
    }

    /**
     * Any malformed element aborts the whole list and no onSensorsLoaded is sent; an empty array
     * "[]" delivers an empty list.
     */
    private fun handleLoginSensors(data: String) {
        try {
            val array = JSONArray(data)
            val sensors = mutableListOf<CloudSensorDataModel>()
            for (i in 0 until array.length()) {
                val obj = array.getJSONObject(i)
                val address = obj.getString("address")
                val name = obj.getString("name")
                val period = obj.getInt("period")
                val sensor = CloudSensorDataModel(address, name, period)
                sensors.add(sensor)
            }
            Handler(Looper.getMainLooper()).post {
                listener?.onSensorsLoaded(sensors)
            }
        } catch (e: JSONException) {
            AppLogger.debug(TAG, "Received invalid json: $e ($data)")
        }
    }

    private fun handleRemove(data: String) {
        // Notify listener about the removed sensor
        try {
            val obj = JSONObject(data)
            val address = obj.getString("address")
            // Only the address is read from the payload; name and period are fixed values here.
            val sensor = CloudSensorDataModel(address, "", 1)
            Handler(Looper.getMainLooper()).post {
                listener?.onSensorRemoved(sensor)
            }
        } catch (e: JSONException) {
            AppLogger.error(TAG, "Received invalid json: $e ($data)")
        }
    }

    private fun notifyState(newState: ConnectionState) {
        AppLogger.debug(TAG, "notifyState: $newState")
        Handler(Looper.getMainLooper()).post {
            listener?.onStateChanged(newState)
        }
    }

    /**
     * Success is only logged; states reach the listener through onStateChanged, and only a failed
     * connect reports OFFLINE directly.
     */
    fun connect() {
        mqttClient.connect(object : Callback<Unit> {
            override fun onError(error: String) {
                AppLogger.error(TAG, "Failed to connect: $error")
                notifyState(ConnectionState.OFFLINE)
            }

            override fun onSuccess(data: Unit) {
                AppLogger.debug(TAG, "Connected")
            }
        })
    }

    fun disconnect() {
        // Do not wait to disconnect
        notifyState(ConnectionState.OFFLINE)
        mqttClient.disconnect()
    }

    fun publishSensor(address: String, message: String, callback: Callback<Unit>?) {
        // Each sensor publishes to its own topic, e.g. address "A4:C1" goes to
        // "pt/mv2/<id>/A4:C1".
        val topic = "pt/$protocolVersion/$gatewayId/$address"
        mqttClient.publish(Message(topic, message), false, callback)
    }

    fun publishGatewayData(message: String, callback: Callback<Unit>?) {
        // Same prefix as the other publish methods, with no trailing segment.
        val topic = "pt/$protocolVersion/$gatewayId"
        mqttClient.publish(Message(topic, message), false, callback)
    }

    fun publishStatus(message: String, callback: Callback<Unit>?) {
        val topic = "pt/$protocolVersion/$gatewayId/status"
        mqttClient.publish(Message(topic, message), false, callback)
    }

    /**
     * Called when connection state is changed
     */
    override fun onStateChanged(newState: ConnectionState) {
        // Any other state is ignored.
        when (newState) {
            ConnectionState.OFFLINE -> onDisconnected()
            ConnectionState.ONLINE -> onConnected()
            ConnectionState.CONNECTING -> onConnecting()
            else -> {}
        }
    }

    fun removeSensor(address: String, callback: Callback<Unit>?) {
        val topic = "pt/$protocolVersion/$gatewayId/$address/remove"
        // The remove request carries an empty JSON object; the address travels in the topic.
        mqttClient.publish(Message(topic, "{}"), false, callback)
    }

    fun updateSensor(address: String, message: String, callback: Callback<Unit>?) {
        val topic = "pt/$protocolVersion/$gatewayId/$address/update"
        mqttClient.publish(Message(topic, message), false, callback)
    }

    fun addSensor(address: String, message: String, callback: Callback<Unit>?) {
        val topic = "pt/$protocolVersion/$gatewayId/$address/add"
        mqttClient.publish(Message(topic, message), false, callback)
    }
}
