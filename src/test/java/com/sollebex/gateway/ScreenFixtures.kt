package com.sollebex.gateway

import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import com.sollebex.gateway.datamodels.SensorDataModel
import com.sollebex.gateway.models.SensorState
import io.realm.Realm
import org.robolectric.Shadows.shadowOf

/** Shared by the screen tests: stored sensors and BLE advertisements. */
object ScreenFixtures {
    /** The phone's Bluetooth adapter, switched on. */
    val bt: BluetoothAdapter get() = BluetoothAdapter.getDefaultAdapter().also { shadowOf(it).setEnabled(true) }

    private fun hex(s: String) = ByteArray(s.length / 2) { s.substring(2 * it, 2 * it + 2).toInt(16).toByte() }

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
}
