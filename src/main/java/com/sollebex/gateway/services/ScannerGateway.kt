package com.sollebex.gateway.services

import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.Handler
import com.sollebex.gateway.AppLogger
import com.sollebex.gateway.datamodels.MeasurementDataModel
import com.sollebex.gateway.models.SensorReading
import com.sollebex.gateway.sensors.SensorFactory
import com.sollebex.gateway.sensors.XiaomiBaseModel
import java.util.ArrayList
import java.util.Calendar
import java.util.HashMap

/**
 * Scans bluetooth neighborhood for the given sensor addresses.
 */
class ScannerGateway(context: Context, private val listener: MeasurementListener) {

    companion object {
        private const val TAG = "ScannerGateway"
    }

    private var scanOnce = false
    /**
     * The no-argument Handler binds to the calling thread's Looper, so this must be built on a
     * thread that has one.
     */
    private val handler = Handler()
    private val seenAddresses = ArrayList<String>()
    private val lastSeenTimes = HashMap<String, Long>()
    private val bluetoothScanner: BleScanner
    // Scan specific devices
    private var targetAddresses: List<String> = ArrayList()
    /**
     * On timeout the partial batch is delivered through listener.onBatchComplete().
     */
    private val stopScanTask = Runnable {
        AppLogger.debug(TAG, "STOP scheduled scan. Timeout.")
        bluetoothScanner.stopScan()
        seenAddresses.clear()
        listener.onBatchComplete()
    }

    /**
     * listener.onBatchComplete() marks the end of a batch. A device counts once per wall-clock
     * minute: readings at :05:20 and :05:50 share the same minuteStart.
     */
    private fun handleMeasurement(measurement: SensorReading) {
        // Publish complete measurements
        val address = measurement.address
        listener.onMeasurement(measurement)
        // Check that this device has not sent data this minute
        val minuteStart = Calendar.getInstance().apply {
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }.timeInMillis
        val lastSeenTime = lastSeenTimes[address]
        if (lastSeenTime == null || (minuteStart - lastSeenTime) >= 60000) {
            // First data of this device in this minute
            if (!lastSeenTimes.values.contains(minuteStart)) {
                // Old data, send
                if (seenAddresses.isNotEmpty()) {
                    AppLogger.debug(TAG, "First one per minute, publish old data")
                    // Clear the list so the first device of the minute will clear out old data
                    seenAddresses.clear()
                    listener.onBatchComplete()
                }
            }

            // Update timestamp
            lastSeenTimes[address] = minuteStart

            // Mark device as seen
            seenAddresses.add(address)

            if (seenAddresses.containsAll(targetAddresses)) {
                // Got data from all devices, can do data delivery and clear it
                if (scanOnce) {
                    AppLogger.debug(TAG, "STOP scheduled scan. All devices scanned once.")
                    // Scanning was started for this scanner only
                    handler.removeCallbacks(stopScanTask)
                    bluetoothScanner.stopScan()
                }
                // Stop needed even for continuous scan
                seenAddresses.clear()
                listener.onBatchComplete()
            }
        }
    }

    fun startScan(addresses: List<String>) {
        XiaomiBaseModel.reset()
        scanOnce = false
        targetAddresses = addresses
        bluetoothScanner.startScan()
    }

    fun startScanOnce(addresses: List<String>, timeout: Long) {
        AppLogger.debug(TAG, "Scan once #${addresses.size} for $timeout ms")
        XiaomiBaseModel.reset()
        scanOnce = true
        targetAddresses = addresses
        bluetoothScanner.startScan()
        handler.postDelayed(stopScanTask, timeout)
    }

    fun stopScan() {
        handler.removeCallbacks(stopScanTask)
        bluetoothScanner.stopScan()
        seenAddresses.clear()
        // Forgets the per-minute stamps, so after a restart every device counts as unseen. The
        // partial batch is not delivered here.
        lastSeenTimes.clear()
    }

    init {
        val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        bluetoothScanner = BleScanner(bluetoothManager.adapter, object : BleScanner.ScanListener {
            override fun onMeasurement(measured: MeasurementDataModel) {
                // Readings from other addresses, or incomplete ones, never reach batching.
                if (targetAddresses.contains(measured.address)) {
                    SensorFactory.createMeasurement(measured)?.also { measurement ->
                        if (measurement.isComplete()) {
                            handleMeasurement(measurement)
                        }
                    }
                }
            }
        })
    }

}
