/*
 * Drives BLE scanning of the sensors stored in Realm. NORMAL mode scans continuously for every
 * sensor not marked REMOVED. SLOW mode runs short scan bursts from a wake-up alarm near the start
 * of each minute. Readings pass through ForwardingListener, which strikes each reporting address
 * off pendingAddresses, so sensors missed in one burst are added to the next. A Realm change
 * listener reapplies the current mode whenever stored sensors change, and applyMode always stops
 * before restarting, so the alarm receiver is never registered twice.
 */
package com.sollebex.gateway.services

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.sollebex.gateway.AppLogger
import com.sollebex.gateway.datamodels.SensorDataModel
import com.sollebex.gateway.models.SensorReading
import com.sollebex.gateway.models.SensorState
import io.realm.Realm
import io.realm.RealmResults
import io.realm.kotlin.where
import java.util.Calendar
import java.util.Random

class ScannerController(private val context: Context, listener: MeasurementListener) {

    companion object {
        private const val TAG = "ScannerController"
        /**
         * The same action string is used by the alarm's PendingIntent and by the receiver's
         * IntentFilter, so the two must match.
         */
        private const val ALARM_SCHEDULE_TIMER = "ScannerControllerAlarm"
        // Timeout of a scheduled scan
        private const val MAX_SCAN_VALUE_FOR_OS_KILL = 45000
    }

    /**
     * NONE means scanning is stopped; applyMode ignores it, so stopScanning is the only way to
     * reach it.
     */
    enum class ScanMode {
        NORMAL,
        SLOW,
        NONE
    }

    /**
     * Declared inner so it can update the controller's pendingAddresses before forwarding the
     * reading.
     */
    inner class ForwardingListener(private val listener: MeasurementListener) : MeasurementListener {
        override fun onMeasurement(measurement: SensorReading) {
            pendingAddresses.remove(measurement.address)
            listener.onMeasurement(measurement)
        }

        override fun onBatchComplete() {
            listener.onBatchComplete()
        }
    }

    private val scanListener = ForwardingListener(listener)
    private val scanner = ScannerGateway(context, scanListener)
    private val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
    private var mode = ScanMode.NONE
    /**
     * Holds addresses expected in the current SLOW burst that have not reported yet.
     */
    private var pendingAddresses = mutableListOf<String>()
    private val alarmIntent: PendingIntent
    private val intentFilter = IntentFilter()
    /**
     * Kept in a field so the async results, and the change listener attached in init, stay
     * reachable.
     */
    private var sensorResults: RealmResults<SensorDataModel>?
    private val scanReceiver: BroadcastReceiver

    private fun cancelAlarm() {
        // If the alarm has been set, cancel it.
        alarmManager.cancel(alarmIntent)
    }

    /**
     * Example: at 12:30:40 with second = 4, the target is 12:31:04 and the window is 10000 - 4000
     * = 6000 ms, so the alarm fires by 12:31:10. The return value is about 24000 ms, the time left
     * until the target.
     */
    private fun scheduleAlarm(): Long {
        // Set the alarm to fire in the next minute
        // at a random second from 1 to 10
        val second = Random().nextInt(10) + 1
        val calendar = Calendar.getInstance().apply {
            add(Calendar.MINUTE, 1)
            set(Calendar.SECOND, second)
        }
        alarmManager.setWindow(AlarmManager.RTC_WAKEUP, calendar.timeInMillis, (10000 - second * 1000).toLong(), alarmIntent)
        return calendar.timeInMillis - System.currentTimeMillis()
    }

    fun stopScanning() {
        AppLogger.debug(TAG, "stop $mode")
        // Stop if been started
        if (mode != ScanMode.NONE) {
            val prevMode = mode
            mode = ScanMode.NONE

            if (prevMode == ScanMode.SLOW) {
                cancelAlarm()
                context.unregisterReceiver(scanReceiver)
                pendingAddresses.clear()
            }
            scanner.stopScan()
        }
    }

    fun startMode(mode: ScanMode) {
        AppLogger.debug(TAG, "start $mode")
        this.mode = mode

        val realm = Realm.getDefaultInstance()
        // Addresses are copied into plain strings before realm.close, because managed objects
        // cannot be read after the instance closes.
        val sensors = realm.where(SensorDataModel::class.java).findAll().filter {
            // Exclude deleted sensors from list
            it.state != SensorState.REMOVED
        }

        val addresses = sensors.map { sensor -> sensor.address }
        realm.close()

        if (this.mode == ScanMode.SLOW) {
            // Register alarm
            context.registerReceiver(scanReceiver, intentFilter)
            val delay = scheduleAlarm()
            // A first burst runs only if more than 3 s remain before the alarm, and it ends 2 s
            // early; e.g. delay 24000 gives a 22000 ms scan. Sensors not heard from are retried at
            // the alarm.
            if (addresses.isNotEmpty() && delay > 3000) {
                pendingAddresses = addresses.toMutableList()
                scanner.startScanOnce(addresses, delay - 2000)
            }
        } else {
            // NORMAL scans every non-removed sensor, including NEW ones, which the scheduled burst
            // skips.
            scanner.startScan(addresses)
        }
    }

    fun applyMode(newMode: ScanMode) {
        if (newMode != ScanMode.NONE) {
            stopScanning()
            startMode(newMode)
        }
    }

    init {
        alarmIntent = PendingIntent.getBroadcast(context, 0, Intent().also {
            it.action = ALARM_SCHEDULE_TIMER
        }, 0)

        intentFilter.addAction(ALARM_SCHEDULE_TIMER)

        val realm = Realm.getDefaultInstance()
        // Track changes in database, reapply mode when sensors change
        sensorResults = realm.where<SensorDataModel>().findAllAsync().apply {
            addChangeListener {
                // Sensor added or removed, reload
                applyMode(mode)
            }
        }

        // Schedules the next alarm first so the cycle continues, then picks sensors whose period
        // divides the current minute; e.g. at minute 30, period 15 is due (30 % 15 = 0) and period
        // 7 is not.
        scanReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                AppLogger.debug(TAG, "START scheduled scan")
                // Schedule next event
                scheduleAlarm()
                // Start only devices that should be scanned
                val minute = Calendar.getInstance().get(Calendar.MINUTE)
                val realm = Realm.getDefaultInstance()
                val addresses = realm.where<SensorDataModel>().findAll()
                        .filter { sensor -> sensor.state != SensorState.NEW && sensor.state != SensorState.REMOVED && minute % sensor.period == 0 }
                        .map { sensor -> sensor.address }
                        .toMutableList()
                realm.close()
                // Append failed devices also
                pendingAddresses.forEach { address ->
                    addresses.add(address)
                }
                if (addresses.isNotEmpty()) {
                    pendingAddresses = addresses
                    // Each burst stops after 45000 ms unless every target reports sooner;
                    // addresses still pending then carry over to the next burst.
                    scanner.startScanOnce(addresses, MAX_SCAN_VALUE_FOR_OS_KILL.toLong())
                }
            }
        }
    }
}
