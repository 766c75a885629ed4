/*
 * Keeps the local Realm table of sensors in step with the cloud through an MQTT gateway, and
 * uploads sensor measurements and battery status. Cloud events (initial load, add, remove) are
 * written to Realm through realmExecutor transactions. While the gateway is ONLINE, local rows in
 * NEW, CHANGED or REMOVED state are pushed to the gateway, first by performInitialSync and then by
 * a change listener on an async query. A successful push marks the row READY or deletes it.
 * Measurements are buffered per address and sent on demand, and battery status is sent only when
 * it differs from the last pair that was sent successfully.
 */
package com.sollebex.gateway.services

import android.content.Context
import com.sollebex.gateway.AppLogger
import com.sollebex.gateway.ConnectionState
import com.sollebex.gateway.datamodels.CloudSensorDataModel
import com.sollebex.gateway.datamodels.SensorDataModel
import com.sollebex.gateway.models.SensorReading
import com.sollebex.gateway.models.SensorState
import com.sollebex.gateway.support.Callback
import com.sollebex.gateway.support.RealmExecutor
import io.realm.OrderedCollectionChangeSet
import io.realm.OrderedRealmCollectionChangeListener
import io.realm.Realm
import io.realm.RealmResults
import org.json.JSONArray
import org.json.JSONObject

/**
 * Receives connection, sensor and upload-status callbacks from the MqttGateway it creates, and
 * reports state changes and clears to its own listener.
 */
class MqttController(context: Context, private val listener: GatewayListener)
    : MqttGateway.GatewayListener {

    /**
     * onStateChanged fires after every connection state change has been handled, online or not.
     * onCleared fires after all local sensor rows have been queued for deletion.
     */
    interface GatewayListener {
        fun onStateChanged()
        fun onCleared()
    }

    /**
     * Every Realm write in this class goes through this executor. The methods marked as operating
     * on the Realm thread are called only from inside its transactions.
     */
    private val realmExecutor = RealmExecutor(TAG)
    /**
     * Starts OFFLINE, so uploads, battery reports and listener-driven pushes are skipped until
     * onStateChanged reports ONLINE.
     */
    private var gatewayState: ConnectionState = ConnectionState.OFFLINE
    /**
     * activeSensors and activeRealm are set together when the gateway goes ONLINE and cleared
     * together when it leaves. The Realm stays open while the async results and their listener are
     * live.
     */
    private var activeSensors: RealmResults<SensorDataModel>? = null
    private var activeRealm: Realm? = null
    private val realmListener = CollectionChangeListener()
    private val mqttGateway = MqttGateway(context, this)

    /**
     * Set only when a publish succeeds, so a failed publish is attempted again on the next report
     * with the same values.
     */
    private var lastBatteryStatus: Pair<Boolean, Float>? = null
    /**
     * Holds one pending reading per address. A newer reading overwrites an older unsent one, and
     * upload callbacks remove an entry only if it is still the same object that was sent.
     */
    internal val measurements: HashMap<String, SensorReading> = HashMap()
    /**
     * Holds the integer part of the last movement value put into a payload, per address. A failed
     * publish drops the entry so that the next payload includes movement again.
     */
    internal val lastMovementValues: HashMap<String, Int> = HashMap()

    /**
     * Switched by the gateway through onUploadStatusChanged and forced back on by start(). While
     * it is false, measurements and battery status stay unsent.
     */
    private var uploadEnabled = true

    /**
     * Upserts every cloud sensor, then queues deletion of each local row whose address is missing
     * from the cloud list, unless the row is NEW and so not pushed yet. For example, with cloud
     * [A] and local A READY, B READY and C NEW, only B is deleted and C waits for addSensor.
     */
    override fun onSensorsLoaded(sensors: List<CloudSensorDataModel>) {
        for (sensor: CloudSensorDataModel in sensors) {
            onSensorAdded(sensor)
        }

        // Each local row is checked against the whole cloud list, so the cost is local count times
        // cloud count.
        val realm = Realm.getDefaultInstance()
        val sensorModels = realm.where(SensorDataModel::class.java).findAll()
        for (sensor: SensorDataModel in sensorModels) {
            var found = false
            for (s: CloudSensorDataModel in sensors) {
                if (s.address == sensor.address) {
                    found = true
                    break
                }
            }

            // This is local sensor, which sensor state is synced, removed from cloud
            if (!found && sensor.state != SensorState.NEW) {
                AppLogger.debug(TAG, "Remove sensor, by cloud")
                realmExecutor.executeTransaction {
                    deleteSensor(sensor, it)
                }
            }
        }
        realm.close()
    }

    // Operate on Realm Thread
    private fun upsertSensorFromCloud(sensor: CloudSensorDataModel, realm: Realm) {
        // Only READY rows take the cloud's name and period. Rows with pending local changes keep
        // their values until those changes are pushed.
        val existingInstance: SensorDataModel? = realm.where(SensorDataModel::class.java)
                .equalTo("address", sensor.address)
                .findFirst()

        if (existingInstance != null) {
            // Local sensor is in ready state, sync from cloud
            if (existingInstance.state == SensorState.READY) {
                // Fields are written only when they differ, so an unchanged cloud message leaves
                // the row untouched.
                if (existingInstance.name != sensor.name) {
                    existingInstance.name = sensor.name
                }
                if (existingInstance.period != sensor.period) {
                    existingInstance.period = sensor.period
                }
            }
            // Other cases, new or update, just ignore add/update message from cloud
        } else {
            // This is new sensor
            AppLogger.debug(TAG, "Add new sensor from cloud")
            // The address is passed as the primary key value. The null check above makes sure no
            // row with that key exists yet.
            val newSensor = realm.createObject(SensorDataModel::class.java, sensor.address)
            newSensor.name = sensor.name
            newSensor.period = sensor.period
            // Name and period come from cloud, so the sensor is already in sync
            newSensor.state = SensorState.READY
        }
    }

    /**
     * Deletes every row with this address whatever its state, unlike onSensorsLoaded, which keeps
     * NEW rows.
     */
    private fun removeCloudSensor(sensor: CloudSensorDataModel, realm: Realm) {
        realm.where(SensorDataModel::class.java)
                .equalTo("address", sensor.address)
                .findAll()
                .deleteAllFromRealm()
    }

    // Operate on Realm Thread
    private fun deleteSensor(model: SensorDataModel, realm: Realm) {
        model.deleteFromRealm()
    }

    /**
     * Also called once per entry by onSensorsLoaded. Each call runs its own transaction.
     */
    override fun onSensorAdded(sensor: CloudSensorDataModel) {
        AppLogger.debug(TAG, "onSyncSensor: ${sensor.address} - ${sensor.name}")
        realmExecutor.executeTransaction { realm ->
            upsertSensorFromCloud(sensor, realm)
        }
    }

    override fun onSensorRemoved(sensor: CloudSensorDataModel) {
        AppLogger.debug(TAG, "onRemoveSensor: ${sensor.address}")
        realmExecutor.executeTransaction {
            // Remove sensor from local database
            removeCloudSensor(sensor, it)
        }
    }

    /**
     * ONLINE first pushes all pending rows from a synchronous snapshot, then attaches the listener
     * to an async query so that later edits are pushed as they happen. Any other state detaches
     * the listener and closes the Realm. The listener is notified in both cases.
     */
    override fun onStateChanged(state: ConnectionState) {
        gatewayState = state

        if (state == ConnectionState.ONLINE) {
            // Sync local sensors to cloud
            val realm = Realm.getDefaultInstance()
            performInitialSync(realm.where(SensorDataModel::class.java).findAll())
            activeSensors = realm.where(SensorDataModel::class.java).findAllAsync()
            activeSensors?.addChangeListener(realmListener)
            activeRealm = realm
        } else {
            activeSensors?.apply {
                removeAllChangeListeners()
            }
            activeSensors = null
            activeRealm?.close()
            activeRealm = null
        }

        listener.onStateChanged()
    }

    /**
     * Deletes all local sensor rows, whatever their state, before notifying the listener.
     */
    override fun onDetached() {
        realmExecutor.executeTransaction { clearSensors(it) }
        listener.onCleared()
    }

    override fun onUploadStatusChanged(enabled: Boolean) {
        uploadEnabled = enabled
    }

    /**
     * Sends name and period. On success it looks the row up again by address in a new transaction
     * and marks it READY only if both values still match what was sent. For example, if period 60
     * is sent and the user sets 30 before the reply, the row stays CHANGED. A failure only logs,
     * so the row keeps its state and is pushed again on the next sync or change.
     */
    private fun updateSensor(sensor: SensorDataModel) {
        AppLogger.debug(TAG, "update sensor ${sensor.name} with address of ${sensor.address}")
        val payload = JSONObject()
        payload.put("name", sensor.name)
        payload.put("period", sensor.period)
        mqttGateway.updateSensor(
                sensor.address,
                payload.toString(),
                object : Callback<Unit> {
                    override fun onError(error: String) {
                        AppLogger.error(TAG, "Failed to add sensor to broker: $error")
                    }

                    override fun onSuccess(t: Unit) {
                        realmExecutor.executeTransaction {
                            val updating = it.where(SensorDataModel::class.java)
                                    .equalTo("address", sensor.address)
                                    .findFirst()
                            updating?.apply {
                                // Only the values sent are confirmed: a row edited meanwhile keeps
                                // its state, so its change notification pushes the edit.
                                if (hasValuesOf(payload)) {
                                    state = SensorState.READY
                                }
                            }
                            AppLogger.debug(TAG, "sensor update done")
                        }
                    }
                })
    }

    /**
     * Works like updateSensor, but also sends hw. hasValuesOf compares only name and period, so a
     * change to hw alone does not block READY.
     */
    private fun addSensor(sensor: SensorDataModel) {
        AppLogger.debug(TAG, "add sensor ${sensor.name} with address of ${sensor.address}")
        val payload = JSONObject()
        payload.put("name", sensor.name)
        payload.put("period", sensor.period)
        payload.put("hw", sensor.hw)
        mqttGateway.addSensor(
                sensor.address,
                payload.toString(),
                object : Callback<Unit> {
                    override fun onError(error: String) {
                        AppLogger.error(TAG, "Failed to add sensor to broker: $error")
                    }

                    override fun onSuccess(t: Unit) {
                        realmExecutor.executeTransaction {
                            val updating = it.where(SensorDataModel::class.java)
                                    .equalTo("address", sensor.address)
                                    .findFirst()
                            updating?.apply {
                                // As for an update, a row edited meanwhile is pushed again.
                                if (hasValuesOf(payload)) {
                                    state = SensorState.READY
                                }
                            }
                            AppLogger.debug(TAG, "sensor add done")
                        }
                    }
                })
    }

    /**
     * Dispatches each row by state. READY rows and any other state are skipped.
     */
    private fun performInitialSync(sensors: List<SensorDataModel>) {
        AppLogger.debug(TAG, "performInitialSync")
        for (sensor: SensorDataModel in sensors) {
            when (sensor.state) {
                SensorState.NEW -> addSensor(sensor)
                SensorState.CHANGED -> updateSensor(sensor)
                SensorState.REMOVED -> removeSensor(sensor)
                else -> {}
            }
        }
    }

    /**
     * On success every row with this address is deleted. On failure the row stays REMOVED and is
     * retried on the next sync or change.
     */
    private fun removeSensor(sensor: SensorDataModel) {
        AppLogger.debug(TAG, "remove sensor ${sensor.name} with address of ${sensor.address}")
        mqttGateway.removeSensor(
                sensor.address,
                object : Callback<Unit> {
                    override fun onError(error: String) {
                        AppLogger.error(TAG, "Failed to add sensor to broker: $error")
                    }

                    override fun onSuccess(t: Unit) {
                        realmExecutor.executeTransaction {
                            it.where(SensorDataModel::class.java)
                                    .equalTo("address", sensor.address)
                                    .findAll()
                                    .deleteAllFromRealm()
                            AppLogger.debug(TAG, "sensor remove done")
                        }
                    }
                })
    }

    // Operate on Realm thread
    private fun clearSensors(realm: Realm) {
        // Runs inside a realmExecutor transaction from onDetached.
        realm.where(SensorDataModel::class.java).findAll().deleteAllFromRealm()
    }

    /**
     * The timestamp is always included. A quantity whose value is null is left out, and movement
     * is sent as an Int, only when isMovementChanged allows it. Calling this records movement in
     * lastMovementValues.
     */
    private fun buildMeasurementJson(reading: SensorReading): JSONObject {
        val payload = JSONObject()
        payload.put("timestamp", reading.timestamp)
        for (source: SensorReading.Quantity in reading.getSources()) {
            val value: Float? = reading.getValue(source)
            if (value != null) {
                if (source == SensorReading.Quantity.MOVEMENT) {
                    // Movement is sent only when its integer part changes. For example, 3.7
                    // followed by 3.2 are both 3, so the second is omitted. The value is recorded
                    // here, when the payload is built; a failed publish forgets it again.
                    if (isMovementChanged(reading.address, value)) {
                        // Upload to cloud
                        payload.put(reading.sourceName(source), value.toInt())
                    }
                } else {
                    payload.put(reading.sourceName(source), value)
                }
            }
        }

        return payload
    }

    /**
     * Builds a payload of the form {"battery": {"charging": ..., "level": ...}}.
     */
    private fun buildBatteryJson(charging: Boolean, level: Float): JSONObject {
        val batteryObject = JSONObject()
        batteryObject.put("charging", charging)
        batteryObject.put("level", level)

        val batteryPayload = JSONObject()
        batteryPayload.put("battery", batteryObject)

        return batteryPayload
    }

    /**
     * toInt truncates toward zero. For example, if the last stored value is 3, then 4.1 gives 4,
     * which differs, so 4 is stored and the method returns true. After that, 4.9 gives 4 and
     * returns false.
     */
    private fun isMovementChanged(address: String, value: Float) : Boolean {
        val lastValue: Int? = lastMovementValues[address]

        // Should upload if this is first value || value changed
        val uploadValue: Boolean = (lastValue == null || lastValue != value.toInt())

        if (uploadValue) {
            lastMovementValues[address] = value.toInt()
        }

        return uploadValue
    }

    /**
     * Does nothing while offline or with upload disabled, and the readings stay buffered for a
     * later call. A single reading is published on its own per-sensor publish. Two or more
     * readings are sent together as one gateway payload.
     */
    fun uploadMeasurements() {
        if (gatewayState == ConnectionState.ONLINE && uploadEnabled) {
            if (measurements.size == 1) {
                // The map has exactly one entry here.
                val reading = measurements.values.iterator().next()
                val payload = buildMeasurementJson(reading)
                mqttGateway.publishSensor(
                        reading.address,
                        payload.toString(),
                        object : Callback<Unit> {
                            override fun onError(error: String) {
                                AppLogger.error(TAG, "Failed to update sensor data to broker: $error")
                                // The retry sends the movement again
                                lastMovementValues.remove(reading.address)
                            }

                            override fun onSuccess(t: Unit) {
                                // Upload success, remove from map unless a newer reading replaced it
                                if (measurements[reading.address] === reading) {
                                    measurements.remove(reading.address)
                                }
                            }
                        }
                )

            } else if (measurements.isNotEmpty()) {
                // Copying the values gives the callback exactly the readings that were sent, even
                // if addMeasurement changes the map before the reply arrives.
                val readings: ArrayList<SensorReading> = ArrayList(measurements.values)
                // Building package
                val payload = JSONObject()
                val sensorArray = JSONArray()
                for (reading in readings) {
                    val item = buildMeasurementJson(reading)
                    // Each item in the batch carries its address because all sensors share one
                    // payload. The single-reading publish passes the address as a separate
                    // argument instead.
                    item.put("address", reading.address)
                    sensorArray.put(item)
                }
                payload.put("sensors", sensorArray)
                // Uploading
                mqttGateway.publishGatewayData(
                        payload.toString(),
                        MeasurementsUploadCallback(readings, this)
                )
            }
        }
    }

    /**
     * Only buffers the reading. Nothing is sent until uploadMeasurements is called.
     */
    fun addMeasurement(measurement: SensorReading) {
        this.measurements[measurement.address] = measurement
    }

    /**
     * Pair equality compares both fields. For example, (true, 0.8) followed by (true, 0.81) is a
     * change and is published. Two identical new reports that arrive before the first success are
     * both published.
     */
    fun reportBatteryStatus(charging: Boolean, level: Float) {
        if (gatewayState == ConnectionState.ONLINE && uploadEnabled) {
            val batteryStatusPair: Pair<Boolean, Float> = Pair(charging, level)
            if (lastBatteryStatus == null || lastBatteryStatus != batteryStatusPair) {
                // First time || battery status changed, upload it
                AppLogger.debug(TAG, "Upload changed battery status: ${batteryStatusPair.first} - ${batteryStatusPair.second}")
                val payload = buildBatteryJson(batteryStatusPair.first, batteryStatusPair.second)
                mqttGateway.publishStatus(
                        payload.toString(),
                        object : Callback<Unit> {
                            override fun onError(error: String) {
                                AppLogger.error(TAG, "Failed to update gateway status: $error")
                            }

                            override fun onSuccess(t: Unit) {
                                // Cache last status
                                lastBatteryStatus = batteryStatusPair
                            }
                        }
                )
            }
        }
    }

    /**
     * Upload is re-enabled before connecting, so the first ONLINE state can upload straight away.
     */
    fun start() {
        uploadEnabled = true
        mqttGateway.connect()
    }

    /**
     * Compares the row's name and period with the values stored in the payload, using Kotlin
     * equality on the objects returned by opt.
     */
    private fun SensorDataModel.hasValuesOf(payload: JSONObject) =
            name == payload.opt("name") && period == payload.opt("period")

    fun getState(): ConnectionState {
        return gatewayState
    }

    /**
     * Only disconnects. gatewayState and the Realm listener change when the gateway reports a new
     * state through onStateChanged.
     */
    fun stop() {
        mqttGateway.disconnect()
    }

    // Change listener for the local sensor results
    inner class CollectionChangeListener : OrderedRealmCollectionChangeListener<RealmResults<SensorDataModel>> {
        /**
         * A null change set triggers a full push of the collection, but only while ONLINE.
         * Otherwise, inserted and modified rows are dispatched by state, exactly as in
         * performInitialSync, and deletions are only logged. The indices refer to the collection
         * as it is after the change.
         */
        override fun onChange(collection: RealmResults<SensorDataModel>, changeSet: OrderedCollectionChangeSet?) {
            if (changeSet == null) {
                // Sync local sensors to remote
                if (gatewayState == ConnectionState.ONLINE) {
                    performInitialSync(collection)
                }
                return
            }

            // Sync logging
            for (sensor: SensorDataModel in collection) {
                AppLogger.debug(TAG, "Collection has ${sensor.address} - ${sensor.name} :: ${sensor.state}")
            }

            for (range in changeSet.deletionRanges) {
                AppLogger.debug(TAG, "Sensor deleted from db: ${range.startIndex}")
            }

            for (item in changeSet.insertionRanges) {
                for (idx in item.startIndex until (item.startIndex + item.length)) {
                    val sensor: SensorDataModel? = collection[idx]
                    AppLogger.debug(TAG, "Sensor inserted: ${sensor?.address} - ${sensor?.name}")
                    sensor?.apply {
                        when (this.state) {
                            SensorState.NEW -> addSensor(this)
                            SensorState.CHANGED -> updateSensor(this)
                            SensorState.REMOVED -> removeSensor(this)
                            else -> {}
                        }
                    }
                }
            }

            for (range in changeSet.changeRanges) {
                for (idx in range.startIndex until (range.startIndex + range.length)) {
                    val sensor: SensorDataModel? = collection[idx]
                    AppLogger.debug(TAG, "Sensor changed: ${sensor?.address} - ${sensor?.name}")
                    sensor?.apply {
                        when (this.state) {
                            SensorState.NEW -> addSensor(this)
                            SensorState.CHANGED -> updateSensor(this)
                            SensorState.REMOVED -> removeSensor(this)
                            else -> {}
                        }
                    }
                }
            }
        }
    }

    /**
     * Used as the log tag and as the name passed to the RealmExecutor.
     */
    companion object {
        private const val TAG = "MqttController"
    }
}
