package com.sollebex.gateway

import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.ComponentName
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.sollebex.gateway.datamodels.SensorDataModel
import com.sollebex.gateway.models.SensorState
import com.sollebex.gateway.services.GatewayService
import io.realm.Realm
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper

/** Bytes of a hex string, spaces ignored (top level, so plain JUnit tests load no Android class). */
fun hex(s: String) = s.replace(" ", "").chunked(2).map { it.toInt(16).toByte() }.toByteArray()

/** A RuuviTag format 5 advertisement: 25.0 C, 50 %, 101325 Pa, 3000 mV, the given movement count. */
fun ruuvi5(movement: Int = 42) = "0201061BFF99040513884E20C87D000000000000AF16%02X0001112233445566".format(movement)

/** Shared by the screen and service tests: stored sensors, BLE advertisements, the service, waits. */
object ScreenFixtures {
    /** The phone's Bluetooth adapter, switched on. */
    private val app get() = RuntimeEnvironment.getApplication()

    val bt: BluetoothAdapter get() = BluetoothAdapter.getDefaultAdapter().also { shadowOf(it).setEnabled(true) }

    /** Stores a sensor whose data, if any, was received five minutes ago. */
    fun store(address: String, name: String, state: SensorState, data: String = "", period: Int = 1) =
            Realm.getDefaultInstance().executeTransaction {
                it.createObject(SensorDataModel::class.java, address).apply {
                    this.name = name; this.state = state; this.period = period; this.data = hex(data); hw = 1; rssi = -70
                    timestamp = System.currentTimeMillis() - 300_000
                }
            }

    fun stored(address: String) =
            Realm.getDefaultInstance().where(SensorDataModel::class.java).equalTo("address", address).findFirst()

    fun advert(address: String, data: String, rssi: Int) =
            ScanResult(bt.getRemoteDevice(address), ScanRecord.parseFromBytes(hex(data)), rssi, 0)

    fun res(name: String) = ScreenFixtures::class.java.getResource("/$name")!!.readText()

    /** The texts shown in [view] and below it. */
    fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Runs posted work until [done], for answers that arrive on other threads. */
    fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (true) {
            ShadowLooper.idleMainLooper()
            if (done()) return
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(10)
        }
    }

    /** Android's part: creates the service and binds it, for the test and for screens that bind it. */
    fun bound(): ServiceController<GatewayService> = Robolectric.buildService(GatewayService::class.java).create().also {
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, GatewayService::class.java), it.get().onBind(null))
    }

    /** Hands the service the starts the app asks for; Robolectric also records a screen's binding, which is no start. */
    fun ServiceController<GatewayService>.starts() {
        while (true) (shadowOf(app).nextStartedService ?: return).takeIf { it.extras != null }?.let { withIntent(it).startCommand(0, 0) }
    }
}
