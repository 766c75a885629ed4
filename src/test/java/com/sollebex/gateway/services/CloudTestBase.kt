/*
 * Shared harness for service tests that talk to an MQTT broker on localhost port 1883. Each test
 * gets a random gateway id, and a key store saved from test resources before the service runs.
 * Messages published under pt/mv2/<id> arrive in got on the MQTT client's thread, so every read or
 * removal of got is synchronized. take removes the first match, so repeated takes on one topic
 * return successive messages. cloudDown destroys the service unless destroy already did, then
 * disconnects the cloud client.
 */
package com.sollebex.gateway.services

import com.sollebex.gateway.ConnectionState
import com.sollebex.gateway.GatewayPreferences
import com.sollebex.gateway.ScreenFixtures.advert
import com.sollebex.gateway.ScreenFixtures.bound
import com.sollebex.gateway.ScreenFixtures.bt
import com.sollebex.gateway.ScreenFixtures.res
import com.sollebex.gateway.ScreenFixtures.starts
import com.sollebex.gateway.ScreenFixtures.stored
import com.sollebex.gateway.ScreenFixtures.until
import com.sollebex.gateway.datamodels.SensorDataModel
import com.sollebex.gateway.models.SensorState
import com.sollebex.gateway.ruuvi5
import com.sollebex.gateway.support.AwsCertificateHelper
import io.realm.Realm
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper
import java.util.UUID

/** The service against mosquitto, with the test playing the cloud on pc/mv2/<id> and pt/mv2/<id>. */
abstract class CloudTestBase {
    val app = RuntimeEnvironment.getApplication()
    /**
     * A fresh id per instance keeps this run's topics, and the cloud client id "c$id", apart from
     * other runs on the same broker.
     */
    val id = UUID.randomUUID().toString()
    val a = "C0:00:00:00:00:0A"
    val b = "C0:00:00:00:00:0B"
    val c = "C0:00:00:00:00:0C"
    val d = "C0:00:00:00:00:0D"
    /**
     * Pairs of topic suffix and payload text. The suffix is what follows pt/mv2/<id>: empty for
     * the base topic, otherwise starting with "/".
     */
    private val got = mutableListOf<Pair<String, String>>()
    private val cloud = MqttClient("tcp://127.0.0.1:1883", "c$id", MemoryPersistence())
    lateinit var sc: ServiceController<GatewayService>
    /**
     * Set by destroy so that cloudDown does not destroy the service a second time.
     */
    private var destroyed = false
    val service get() = sc.get()

    @Before
    fun cloudUp() {
        GatewayPreferences(app).setGatewayId(id)
        AwsCertificateHelper(app).saveKeyStore(res("gateway-cert.pem"), res("gateway-key.pem"))
        cloud.connect()
        cloud.subscribe("pt/mv2/$id/#") { t, m ->
            synchronized(got) { got.add(t.removePrefix("pt/mv2/$id") to String(m.payload)) }
        }
    }

    @After
    fun cloudDown() {
        if (::sc.isInitialized && !destroyed) sc.destroy()
        cloud.disconnect()
        cloud.close()
    }

    /** Lets acknowledgements in flight reach the app. */
    fun settle() = repeat(20) { ShadowLooper.idleMainLooper(); Thread.sleep(10) }

    /** The first unread message the cloud got on pt/mv2/<id><topic>. */
    fun take(topic: String): JSONObject {
        var m: Pair<String, String>? = null
        // The match is found and removed under the same lock, so two takes never return the same
        // message. The found pair is also stored in m, and until is given "m is non-null" as its
        // condition.
        until { synchronized(got) { got.firstOrNull { it.first == topic }?.also { got.remove(it) } }.also { m = it } != null }
        return JSONObject(m!!.second)
    }

    /**
     * Publishes at QoS 1 and not retained.
     */
    fun cloud(topic: String, payload: String = "{}") = cloud.publish("pc/mv2/$id/$topic", payload.toByteArray(), 1, false)

    /** Creates and binds the service as a screen does, handing it the starts it asks for. */
    fun start() {
        sc = bound()
        sc.starts()
    }

    /** Ends the service as the system does. */
    fun destroy() = sc.destroy().also { destroyed = true }

    /** Answers the login with [sensors], after [first]; gives the login message. */
    fun online(sensors: String = "[]", first: () -> Unit = {}) = take("/login").also {
        first()
        cloud("login", sensors)
        until { service.connectionState == ConnectionState.ONLINE }
    }

    /**
     * Unlike take, this check does not consume anything.
     */
    fun none(topic: String) = synchronized(got) { got.none { it.first == topic } }

    /**
     * For example, json(a, p = 3) gives
     * {"address":"C0:00:00:00:00:0A","name":"C0:00:00:00:00:0A","period":3}.
     */
    fun json(address: String, name: String = address, p: Int = 1) = """{"address":"$address","name":"$name","period":$p}"""

    /**
     * Updates the stored row if there is one, else creates one keyed by address. Either way the
     * name is set to the address.
     */
    fun put(address: String, s: SensorState = SensorState.READY, p: Int = 1) =
        Realm.getDefaultInstance().executeTransaction { r ->
            (stored(address) ?: r.createObject(SensorDataModel::class.java, address)).apply { state = s; period = p; name = address }
        }

    /** RuuviTag format 5 advertisements (25.0 C, movement [mov]) through the BLE scan callbacks. */
    fun scan(vararg addresses: String, mov: Int = 42, idleFirst: Boolean = true) {
        // A caller can skip the first idle so that the results go out before any queued
        // main-thread work runs, as the failed-publish test does.
        if (idleFirst) ShadowLooper.idleMainLooper()
        for (a in addresses) for (cb in shadowOf(bt.bluetoothLeScanner).scanCallbacks) cb.onScanResult(1, advert(a, ruuvi5(mov), -60))
        ShadowLooper.idleMainLooper()
    }
}
