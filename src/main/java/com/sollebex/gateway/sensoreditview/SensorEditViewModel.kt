/*
 * Loads a stored sensor by address for the edit screen and writes the edited values back to Realm.
 * loadSensor must run before saveSensor, because it sets the lateinit address and the hardware
 * type that findSensor and saveSensor read. Loading queries Realm on the calling thread and
 * publishes either a SensorDevice wrapper or null. Saving runs a transaction through RealmExecutor
 * that creates the record if none exists and then updates it.
 */
package com.sollebex.gateway.sensoreditview

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.sollebex.gateway.datamodels.SensorDataModel
import com.sollebex.gateway.models.SensorDevice
import com.sollebex.gateway.models.SensorState
import com.sollebex.gateway.support.RealmExecutor

import io.realm.Realm

class SensorEditViewModel(application: Application) : AndroidViewModel(application) {
    private lateinit var mAddress: String

    private var hardwareType: Int? = null

    private val _sensorLiveData: MutableLiveData<SensorDevice> = MutableLiveData()

    private val realmTransactor: RealmExecutor

    init {
        this.realmTransactor = RealmExecutor(TAG)
    }

    val sensorLiveData: LiveData<SensorDevice>
        get() = _sensorLiveData

    private fun findSensor(realm: Realm): SensorDataModel? {
        return realm.where<SensorDataModel>(SensorDataModel::class.java)
            .equalTo("address", mAddress).findFirst()
    }

    fun loadSensor(
        address: String,
        hardwareType: Int?,
    ) {
        this.mAddress = address
        this.hardwareType = hardwareType
        val realm: Realm = Realm.getDefaultInstance()
        val result: SensorDataModel? = findSensor(realm)
        // The wrapper is built before the Realm is closed on the next line, so the LiveData never
        // holds the queried Realm object itself.
        _sensorLiveData.value = (if (result != null) SensorDevice(result) else null)
        realm.close()
    }

    fun saveSensor(
        name: String,
        period: Int,
    ) {
        realmTransactor.executeTransaction { realm ->
            val result: SensorDataModel? = findSensor(realm)
            val data: SensorDataModel
            if (result == null) {
                // The address is passed as the primary key value of the new object.
                data = realm.createObject(SensorDataModel::class.java, mAddress)
            } else {
                data = result
            }
            data.name = name
            data.period = period
            // The stored hardware type is overwritten only when a type was passed in.
            hardwareType?.let { data.hw = it }
            // A record still marked NEW keeps that state; a record in any other state is marked
            // CHANGED.
            if (data.state !== SensorState.NEW) {
                data.state = SensorState.CHANGED
            }
        }
    }

    companion object {
        private const val TAG: String = "SensorEditViewModel"
    }
}
