/*
 * Runs Bluetooth LE scans and turns each advertisement it sees into a timestamped
 * MeasurementDataModel for the listener. startScan picks the filtered, low-latency scanner API on
 * Lollipop and later, and the older unfiltered adapter scan before that. Both paths end in
 * handleScanResult. stopScan must take the same branch and use the same callback object that
 * startScan registered.
 */
package com.sollebex.gateway.services

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.Build
import com.sollebex.gateway.AppLogger
import com.sollebex.gateway.datamodels.MeasurementDataModel

/**
 * Wraps the platform-specific (pre/post Lollipop) BLE scanning APIs and emits
 * {@link MeasurementDataModel} readings to a single delegate.
 */
internal class BleScanner(
    private val adapter: BluetoothAdapter,
    private val listener: ScanListener
) {
    /**
     * Typed as Any so that the field's declared type does not name ScanCallback, and cast back in
     * stopScan; it stays null until a Lollipop-or-later scan has been started.
     */
    private var scanCallback: Any? = null
    /**
     * Made once per scanner so stopLeScan receives the same instance that startLeScan registered.
     */
    private val leScanCallback = BluetoothAdapter.LeScanCallback { device, rssi, scanRecord ->
        handleScanResult(device, rssi, scanRecord)
    }

    private fun handleScanResult(device: BluetoothDevice, rssi: Int, scanRecord: ByteArray) {
        val name = device.name
        val address = device.address
        // The timestamp is wall-clock time when the result is handled, not the time the radio
        // heard the advertisement.
        val measurement = MeasurementDataModel(name, address, rssi, scanRecord, System.currentTimeMillis())
        listener.onMeasurement(measurement)
    }

    fun startScan() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The platform reports a device if it matches any one of these filters, so the filters
            // widen the set of matches rather than narrowing it.
            val scanFilters = arrayListOf<ScanFilter>()

            // filters by manufacturer id or device name
            scanFilters.add(ScanFilter.Builder().setManufacturerData(1177, ByteArray(0)).build())

            // MJ_HT_V
            scanFilters.add(ScanFilter.Builder().setDeviceName("sps").build())
            scanFilters.add(ScanFilter.Builder().setDeviceName("tps").build())
            scanFilters.add(ScanFilter.Builder().setDeviceName("MJ_HT_V1").build())
            scanFilters.add(ScanFilter.Builder().setManufacturerData(307, ByteArray(0)).build())
            scanFilters.add(ScanFilter.Builder().setDeviceName("s").build())

            // Flower care
            scanFilters.add(ScanFilter.Builder().setDeviceName("Flower care").build())
            scanFilters.add(ScanFilter.Builder().setDeviceName("Flower mate").build())

            // Qingping
            scanFilters.add(ScanFilter.Builder().setDeviceName("Qingping Temp & RH M").build())

            scanFilters.add(ScanFilter.Builder().setDeviceName("ropot").build())

            scanFilters.add(ScanFilter.Builder().setDeviceName("LYWSD02").build())
            scanFilters.add(ScanFilter.Builder().setManufacturerData(60552, ByteArray(0)).build())


            // A report delay of 0 delivers each result as it arrives instead of in batches, and
            // low-latency mode trades battery for scan speed.
            val scanSettings = ScanSettings.Builder().setReportDelay(0)
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .build()
            val scanCallback = object : ScanCallback() {
                override fun onScanFailed(errorCode: Int) {
                    super.onScanFailed(errorCode)
                    AppLogger.error("BluetoothScanner", "BLE scan failed $errorCode")
                }

                override fun onScanResult(callbackType: Int, result: ScanResult) {
                    super.onScanResult(callbackType, result)
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // An advertisement without a parsed scan record is passed on as an empty
                        // byte array, so the listener never receives null bytes.
                        handleScanResult(result.device, result.rssi,
                                result.scanRecord?.bytes ?: ByteArray(0))
                    }
                }
            }
            this.scanCallback = scanCallback
            // If the adapter has no LE scanner, for example with Bluetooth off, no scan starts and
            // nothing is reported, but the callback is still stored.
            adapter.bluetoothLeScanner?.startScan(scanFilters, scanSettings, scanCallback)
        } else {
            adapter.startLeScan(leScanCallback)
        }
    }

    fun stopScan() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // If no filtered scan was ever started, there is nothing to stop on this path.
            if (scanCallback != null) {
                adapter.bluetoothLeScanner?.stopScan(scanCallback as ScanCallback)
            }
        } else {
            adapter.stopLeScan(leScanCallback)
        }
    }

    interface ScanListener {
        fun onMeasurement(measurement: MeasurementDataModel)
    }
}
