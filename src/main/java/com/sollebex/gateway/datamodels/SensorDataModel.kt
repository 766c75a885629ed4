/*
 * Stores one sensor per address in Realm, with state wrapping syncState as a SensorState.
 */
package com.sollebex.gateway.datamodels

import com.sollebex.gateway.models.SensorState
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class SensorDataModel : RealmObject() {
    @PrimaryKey
    var address: String = ""
    var name: String = "NA"
    var data: ByteArray = byteArrayOf()
    var hw: Int  = 0
    var period: Int = 1
    var rssi: Int = 0
    var syncState: Int = 0
    var timestamp: Long = 0L
    /**
     * syncState holds the number, and if fromValue returns null, state reads as NEW.
     */
    var state: SensorState
        get() = SensorState.fromValue(syncState) ?: SensorState.NEW
        set(value) {
            syncState = value.value
        }
}
