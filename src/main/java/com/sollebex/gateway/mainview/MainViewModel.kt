/*
 * Keeps the main screen's sensor list. An async Realm query watches the stored SensorDataModel
 * rows, and each change rebuilds the list of devices not marked REMOVED. Readings that arrive
 * through onMeasurement are held in memory by address. publishItems joins them to those devices as
 * SensorViewModel objects in the items LiveData, and RefreshRunnable repeats this on the handler.
 * Connection state from the listener is forwarded to the state LiveData. When cleared, the model
 * stops the refresh loop and the Realm listener, writes the collected readings back into the
 * stored models, and closes the Realm.
 */
package com.sollebex.gateway.mainview

import android.app.Application
import android.content.Context
import android.os.Handler
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.sollebex.gateway.ConnectionState
import com.sollebex.gateway.datamodels.SensorDataModel
import com.sollebex.gateway.models.SensorDevice
import com.sollebex.gateway.models.SensorReading
import com.sollebex.gateway.models.SensorState
import com.sollebex.gateway.services.GatewayService
import com.sollebex.gateway.support.RealmExecutor
import io.realm.Realm
import io.realm.RealmResults

class MainViewModel(application: Application) : AndroidViewModel(application),
                                                GatewayService.StateListener {
    private val mContext: Context =
            application.applicationContext

    private val state =
            MutableLiveData<ConnectionState>()

    private val items =
            MutableLiveData<List<SensorViewModel>>()

    /**
     * Handler() binds to the looper of the thread that creates the view model, so the refresh loop
     * and its items.value assignments run on that thread.
     */
    private val handler =
            Handler()

    private val refreshRunnable =
            RefreshRunnable()

    private val realmExecutor =
            RealmExecutor("MainViewModel")

    private val realm: Realm

    /**
     * The reference is kept so onCleared can detach the change listener from these exact results.
     */
    private var results: RealmResults<SensorDataModel>? = null

    private val sensors: MutableList<SensorDevice> =
            mutableListOf()

    private val measurements: MutableMap<String, SensorReading> =
            mutableMapOf()

    init {
        realm = Realm.getDefaultInstance()
        val query = realm.where(SensorDataModel::class.java)

        // findAllAsync returns at once. The listener fires when the first load finishes and again
        // on every later change, and each time it rebuilds the list.
        results = query.findAllAsync().also {
            it.addChangeListener { models: RealmResults<SensorDataModel> ->
                rebuildItems(models)
            }
        }

        // The first run publishes an empty list, because sensors stays empty until the async query
        // delivers. It also starts the repeating schedule.
        refreshRunnable.run()
    }

    fun getState(): LiveData<ConnectionState> =
            state

    fun getItems(): LiveData<List<SensorViewModel>> =
            items

    fun removeItem(item: SensorViewModel) =
            realmExecutor.executeTransaction { removeModel(item, it) }

    // Writes the latest received measurements into the stored sensor models.
    private fun applyMeasurements(realm: Realm) {
        val query = realm.where(SensorDataModel::class.java)

        val models = query.findAll()

        models.forEach { model ->
            val measurement = measurements[model.address] ?:
                              return@forEach
            model.rssi = measurement.rssi
            model.data = measurement.record
            model.timestamp = measurement.timestamp
        }
    }

    // Sensors that were never saved are deleted, the others are only marked as removed.
    private fun removeModel(item: SensorViewModel, realm: Realm) {
        val query = realm.where(SensorDataModel::class.java)
                .equalTo("address", item.address)

        val model = query.findFirst() ?:
                    return

        if (model.state == SensorState.NEW) {
            // This deletes every row with this address, not only the first one found.
            query.findAll().deleteAllFromRealm()
            return
        }

        model.state = SensorState.REMOVED
    }

    private fun publishItems() {
        // The list is built fresh on each call, so observers never receive a list that is changed
        // later.
        val result = ArrayList<SensorViewModel>(sensors.size)

        sensors.forEach {
            val measurement = measurements[it.address]
            result.add(SensorViewModel(mContext, it, measurement))
        }

        items.value = result
    }

    private fun rebuildItems(results: List<SensorDataModel>) {
        // The list is cleared and refilled from the full result set, so it always mirrors the
        // latest query result.
        sensors.clear()

        results.forEach {
            if (it.state == SensorState.REMOVED) {
                return@forEach
            }

            sensors.add(SensorDevice(it))
        }

        publishItems()
    }

    override fun onCleared() {
        super.onCleared()

        handler.removeCallbacks(refreshRunnable)
        results?.removeAllChangeListeners()

        // Readings reach storage only here. Until the model is cleared, they live only in the
        // measurements map.
        realmExecutor.executeTransaction { applyMeasurements(it) }
        realm.close()
    }

    override fun onStateChanged(state: ConnectionState) =
            this.state.postValue(state)

    override fun onMeasurement(measurement: SensorReading) {
        // A newer reading for the same address replaces the older one, so the map holds one
        // reading per sensor.
        measurements[measurement.address] = measurement
    }

    // Re-publishes the item list every 1.5 seconds so new measurements are shown.
    inner class RefreshRunnable : Runnable {
        override fun run() {
            // The next run is posted before publishing, so the loop keeps going until onCleared
            // removes the callback.
            handler.postDelayed(this, 1500)
            publishItems()
        }
    }
}
