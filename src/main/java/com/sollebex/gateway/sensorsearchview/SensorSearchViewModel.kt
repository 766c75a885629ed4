/*
 * Collects sensors seen over Bluetooth that are not already stored, and publishes them as a list
 * for the search screen. At construction it gets the system Bluetooth adapter and attaches a
 * BluetoothListener as the source of readings. It also caches the addresses of stored sensors
 * whose state is not REMOVED. A reading that reaches SearchResultObserver is dropped if its
 * address is known or its type is UNKNOWN. Otherwise it updates searchResults, and the whole set
 * is published again.
 */
package com.sollebex.gateway.sensorsearchview

import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.Observer
import com.sollebex.gateway.AppLogger
import com.sollebex.gateway.BluetoothListener
import com.sollebex.gateway.datamodels.MeasurementDataModel
import com.sollebex.gateway.datamodels.SensorDataModel
import com.sollebex.gateway.models.SensorState
import com.sollebex.gateway.sensors.SensorFactory
import com.sollebex.gateway.sensors.SensorType
import io.realm.Realm

class SensorSearchViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Keyed by address, so repeated readings from one sensor replace its entry and refresh the
     * rssi. Insertion order keeps the entry where it was first seen.
     */
    private val searchResults = LinkedHashMap<String, SensorSearchModel>()
    private val resultsLiveData = MediatorLiveData<List<SensorSearchModel>>()
    private val observer = SearchResultObserver()
    private val bluetoothAdapter: BluetoothAdapter?
    private var scanner: BluetoothListener? = null
    private val knownAddresses: List<String>

    init {
        bluetoothAdapter = (application.applicationContext.getSystemService(
            Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        if (bluetoothAdapter != null) {
            scanner = BluetoothListener(bluetoothAdapter)
            // MediatorLiveData observes the scanner only while results has an active observer, so
            // readings are handled only while the screen is started.
            resultsLiveData.addSource(scanner!!, observer)
        } else {
            // With no adapter, no source is added and results never emits.
            AppLogger.error("SensorSearchViewModel", "No Bluetooth adapter")
        }
        // Cache the known sensors
        val realm = Realm.getDefaultInstance()
        val sensors = realm.where(SensorDataModel::class.java).findAll()
        // Read only once, after which the realm is closed. Sensors stored later are not filtered
        // out for the lifetime of this view model.
        knownAddresses = sensors.filter { e -> e.state != SensorState.REMOVED }.map { it.address }
        realm.close()
    }

    val results: LiveData<List<SensorSearchModel>>
        get() = resultsLiveData

    inner class SearchResultObserver : Observer<MeasurementDataModel> {
        override fun onChanged(result: MeasurementDataModel?) {
            if (result == null || knownAddresses.contains(result.address)) {
                return
            }
            val type = SensorFactory.detectType(result)
            if (type != SensorType.UNKNOWN) {
                // Update the search result, triggering the view update
                searchResults[result.address] = SensorSearchModel(
                    type,
                    result.address,
                    result.rssi)
                // Publishes a fresh copy of every entry, so the adapter always receives the full
                // list.
                resultsLiveData.value = searchResults.values.toList()
            }
        }
    }
}
