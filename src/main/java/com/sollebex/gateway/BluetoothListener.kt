package com.sollebex.gateway

import android.bluetooth.BluetoothAdapter
import androidx.lifecycle.LiveData
import com.sollebex.gateway.datamodels.MeasurementDataModel
import com.sollebex.gateway.services.BleScanner

class BluetoothListener(adapter: BluetoothAdapter) : LiveData<MeasurementDataModel>() {
    companion object {
        private const val TAG = "BluetoothListener"
    }

    private val scanner: BleScanner = BleScanner(
        adapter,
        object : BleScanner.ScanListener {
            // Called by the scanner for each result; the measurement goes to postValue unchanged.
            override fun onMeasurement(measurement: MeasurementDataModel) {
                postValue(measurement)
            }
        }
    )

    /**
     * Scanning starts here and stops in onInactive, so the scanner only runs between those two calls.
     */
    override fun onActive() {
        AppLogger.debug(TAG, "onActive")
        scanner.startScan()
    }

    override fun onInactive() {
        AppLogger.debug(TAG, "onInactive")
        scanner.stopScan()
    }
}
