/*
 * Walks the user through the scanning prerequisites in a fixed order: location permission,
 * Bluetooth on, a location provider enabled, and exemption from battery optimisation. Once all are
 * met, it opens the main screen, or the registration screen if no gateway id is stored.
 * updateRationale runs on create and on every resume, shows text for the first unmet step, and
 * moves on by itself once nothing is missing. checkRequirements runs from the retry button and
 * requests that same first unmet step. The permission and Bluetooth results only show an error
 * snackbar on refusal, and progress comes from the next resume or retry.
 */
package com.sollebex.gateway.permissionsview

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.widget.Button
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.android.material.snackbar.Snackbar
import com.sollebex.gateway.AppLogger
import com.sollebex.gateway.BaseActivity
import com.sollebex.gateway.GatewayPreferences
import com.sollebex.gateway.R
import com.sollebex.gateway.mainview.MainActivity
import com.sollebex.gateway.registrationview.RegistrationActivity

class PermissionsActivity : BaseActivity() {

    /**
     * This is set once the system exemption dialog has been launched, and nothing here clears it.
     * It lets updateRationale tell a declined exemption apart from a first visit.
     */
    private var batteryRequested =
            false

    /**
     * From Android 10 on, Bluetooth scan results need fine location. Earlier releases accept
     * coarse location.
     */
    private val locationPermission: String =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Manifest.permission.ACCESS_FINE_LOCATION
            } else {
                Manifest.permission.ACCESS_COARSE_LOCATION
            }

    private var bluetoothLauncher =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
                AppLogger.debug("PermissionsActivity", "onActivityResult ${it.resultCode}")

                // Any result other than RESULT_OK, including the user backing out, counts as
                // refused.
                val enabled = it.resultCode == Activity.RESULT_OK

                AppLogger.debug("PermissionsActivity", "Bluetooth enabled: $enabled")

                if (!enabled) {
                    showNoAccessMessage()
                }
            }

    private fun checkRequirements() {
                AppLogger.debug("PermissionsActivity", "checkRequirements")

        if (!hasLocationPermission()) {
            // This is true after an earlier denial. The snackbar stays until OK is tapped, and
            // only then is the permission requested again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, locationPermission)) {
                Snackbar.make(this.findViewById<ScrollView>(R.id.scrollView),
                              R.string.txt_rationale_bluetooth_permission_required,
                              Snackbar.LENGTH_INDEFINITE)
                        .setAction("OK") {
                            // Request code 2 is the code that onRequestPermissionsResult filters
                            // on.
                            ActivityCompat.requestPermissions(this, arrayOf(locationPermission), 2)
                        }
                        .show()

                return
            }

            ActivityCompat.requestPermissions(this, arrayOf(locationPermission), 2)

            return
        }

        if (!isBluetoothEnabled()) {
            val enableBtIntent =
                    Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)

            // The system enable-Bluetooth dialog opens, and its answer comes back to
            // bluetoothLauncher.
            bluetoothLauncher.launch(enableBtIntent)

            return
        }

        if (!isLocationEnabled()) {
            // A disabled location provider cannot be requested here. The user only sees the
            // rationale text and must turn it on in settings.
            return
        }

        if (needsBatteryExemption()) {
            requestBatteryExemption()
            return
        }

        openMainActivity()
    }

    private fun needsBatteryExemption(): Boolean {
        // Below API 23 there is no battery optimisation to be exempted from, so this step is
        // skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val powerManager =
                    getSystemService(Context.POWER_SERVICE) as PowerManager

            val packageName = applicationContext.packageName

            if (!powerManager.isIgnoringBatteryOptimizations(packageName)) {
                return true
            }
        }

        return false
    }

    private fun isBluetoothEnabled(): Boolean {
        val bluetoothManager =
                getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager

        return bluetoothManager.adapter.isEnabled
    }

    private fun getGpsStatus(manager: LocationManager): Boolean {
        // If isProviderEnabled throws, the error is logged and the provider counts as disabled.
        try {
            return manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        } catch (e: Exception) {
            AppLogger.error("PermissionsActivity", "Failed to get GPS status: $e")
        }

        return false
    }

    private fun hasLocationPermission(): Boolean {
        return ContextCompat.checkSelfPermission(this, locationPermission) ==
               PackageManager.PERMISSION_GRANTED
    }

    private fun isLocationEnabled(): Boolean {
        // Either the GPS or the network provider is enough. Below API 23 the check is skipped and
        // location counts as enabled.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val locationManager =
                    getSystemService(Context.LOCATION_SERVICE) as LocationManager

            return getGpsStatus(locationManager) ||
                   getNetworkLocationStatus(locationManager)
        }

        return true
    }

    private fun getNetworkLocationStatus(manager: LocationManager): Boolean {
        try {
            return manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        } catch (e: Exception) {
            AppLogger.error("PermissionsActivity",
                        "Failed to get network location status: $e")
        }

        return false
    }

    private fun requestBatteryExemption() {
        this.batteryRequested = true

        val intent = Intent()

        intent.action =
                Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS

        // The package URI names this app, so the system dialog asks about this app only.
        intent.data =
                Uri.parse("package:${applicationContext.packageName}")

        startActivity(intent)
    }

    private fun openMainActivity() {
        // A gateway without a stored id registers first.
        val registered = GatewayPreferences(this).getGatewayId() != null
        startActivity(Intent(applicationContext,
                             if (registered) MainActivity::class.java else RegistrationActivity::class.java))
        // The activity finishes so that Back does not return to the prerequisites screen.
        finish()
    }

    private fun showNoAccessMessage() =
            Snackbar.make(this.findViewById<ScrollView>(R.id.scrollView),
                          R.string.error_no_access,
                          Snackbar.LENGTH_LONG)
                    .show()

    /**
     * The checks run in the same order as in checkRequirements, so the text on screen always
     * describes what a retry will request.
     */
    private fun updateRationale() {
        if (!hasLocationPermission()) {
            this.findViewById<TextView>(R.id.titleText)
                    .setText(R.string.txt_rationale_bluetooth_title)

            this.findViewById<TextView>(R.id.bodyText)
                    .setText(R.string.txt_rationale_bluetooth)

            this.findViewById<TextView>(R.id.detailText)
                    .setText(R.string.txt_rationale_location_access_request)

            return
        }

        if (!isBluetoothEnabled()) {
            this.findViewById<TextView>(R.id.titleText)
                    .setText(R.string.txt_rationale_bluetooth_enabled_request_title)

            this.findViewById<TextView>(R.id.bodyText)
                    .setText(R.string.txt_rationale_bluetooth)

            this.findViewById<TextView>(R.id.detailText)
                    .setText(R.string.txt_rationale_bluetooth_enabled_request)

            return
        }

        if (!isLocationEnabled()) {
            this.findViewById<TextView>(R.id.titleText)
                    .setText(R.string.txt_rationale_location_enable_title)

            this.findViewById<TextView>(R.id.bodyText)
                    .setText(R.string.txt_rationale_bluetooth)

            this.findViewById<TextView>(R.id.detailText)
                    .setText(R.string.txt_rationale_location_enable)

            return
        }

        if (needsBatteryExemption()) {
            this.findViewById<TextView>(R.id.titleText)
                    .setText(R.string.txt_rationale_battery_title)

            this.findViewById<TextView>(R.id.bodyText)
                    .setText(R.string.txt_rationale_battery)

            this.findViewById<TextView>(R.id.detailText)
                    .setText(R.string.txt_rationale_ignore_battery_optimization)

            // The user already saw the system dialog and did not grant the exemption.
            if (this.batteryRequested) {
                showNoAccessMessage()
            }

            return
        }

        // With every prerequisite met, the next screen opens without a tap, for example on
        // returning from the battery settings dialog.
        openMainActivity()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_permissions)

        this.findViewById<Button>(R.id.retryButton)
                .setOnClickListener { checkRequirements() }

        updateRationale()
    }

    override fun onRequestPermissionsResult(requestCode: Int,
                                            permissions: Array<out String>,
                                            grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        AppLogger.debug("PermissionsActivity", "onRequestPermissionsResult: $requestCode")

        // This activity only uses request code 2.
        if (requestCode != 2) {
            return
        }

        // Only one permission is requested, so index 0 holds its result. An empty array, as after
        // an interrupted request, counts as denied.
        var result = grantResults.isNotEmpty() &&
                     grantResults[0] == PackageManager.PERMISSION_GRANTED

        AppLogger.debug("PermissionsActivity","Location permissions: $result")

        // On success nothing is shown. The next step follows when updateRationale runs on resume
        // or the user retries.
        if (result) {
            return
        }

        showNoAccessMessage()
    }

    override fun onResume() {
        super.onResume()
        updateRationale()
    }
}
