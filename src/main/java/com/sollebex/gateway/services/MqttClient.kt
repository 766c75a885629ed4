/*
 * Defines the MQTT contract that the gateway codes against: connect, publish, subscribe,
 * disconnect and release, with results given through Callback. Connection changes are reported
 * separately through ConnectionStateListener. Message is the text topic and payload pair used both
 * for sending and for receiving.
 */
package com.sollebex.gateway.services

import com.sollebex.gateway.ConnectionState
import com.sollebex.gateway.support.Callback

interface MqttClient {
    interface ConnectionStateListener {
        fun onStateChanged(state: ConnectionState)
    }

    /**
     * Compares by value, so two messages with equal topic and payload are equal and share a hash
     * code.
     */
    class Message (val topic: String, val payload: String) {

        override fun hashCode(): Int {
            var result = topic.hashCode()
            // This is the usual 31-multiplier mix: for example, if the topic hash is 2 and the
            // payload hash is 5, the result is 31*2+5 = 67.
            result = 31 * result + payload.hashCode()
            return result
        }

        override fun toString(): String {
            return "Message(topic=$topic, payload=$payload)"
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Message) return false

            if (topic != other.topic) return false
            if (payload != other.payload) return false

            return true
        }

    }

    fun disconnect()
    /**
     *  Calls {@param callback}.onError if exception occurs
     */
    fun publish(message: Message, retain: Boolean,
                callback: Callback<Unit>?)

    /**
     *  Calls {@param callback}.onError if exception occurs
     */
    fun connect(callback: Callback<Unit>?)

    /**
     *  Calls {@param callback}.onError if exception occurs
     */
    fun subscribe(topic: String, callback: Callback<Message>)

    /**
     * Frees the stored credentials and other resources; per the AWS client, this deletes the
     * certificate key store.
     */
    fun release()
}
