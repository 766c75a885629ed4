/*
 * Shows the sensor list and the gateway connection state, and lets the user add, open and delete
 * sensors and switch the gateway on or off. MainViewModel supplies the list and state through
 * LiveData observed in setupViewModel. The activity binds to GatewayService between onStart and
 * onStop, registers the view model as its listener once connected, and reads connectionState
 * straight from the service for the menu title and banner. Receivers registered in onCreate and
 * removed in onDestroy refresh the banner on power changes and close the screen when the display
 * turns off. The observers only touch viewAdapter once LiveData delivers, which happens after
 * onStart, so setupViews has assigned it by then.
 */
package com.sollebex.gateway.mainview

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.sollebex.gateway.AppLogger
import com.sollebex.gateway.BaseActivity
import com.sollebex.gateway.ConnectionState
import com.sollebex.gateway.R
import com.sollebex.gateway.aboutview.AboutActivity
import com.sollebex.gateway.sensoraddview.SensorAddActivity
import com.sollebex.gateway.sensoreditview.SensorEditActivity
import com.sollebex.gateway.services.GatewayService
import com.sollebex.gateway.support.ChargingState

class MainActivity : BaseActivity() {
    private lateinit var viewModel: MainViewModel
    /**
     * Null until onServiceConnected runs and after onServiceDisconnected; uses go through safe
     * calls or null checks, apart from the !! straight after assignment.
     */
    private var gatewayService: GatewayService? = null
    private lateinit var viewAdapter: SensorAdapter
    /**
     * Holds bindService's result, so onStop unbinds only a connection that was actually requested.
     */
    private var bound = false
    private val screenOffReceiver = ScreenOffReceiver()
    private val powerReceiver = PowerReceiver()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setupViewModel()
        setupToolbar()
        setupViews()

        // Registered here and removed in onDestroy, so the receivers stay active across stop and
        // restart for as long as this activity instance exists.
        registerReceiver(screenOffReceiver, IntentFilter(Intent.ACTION_SCREEN_OFF))
        registerReceiver(
            powerReceiver,
            IntentFilter().apply {
                addAction(Intent.ACTION_POWER_CONNECTED)
                addAction(Intent.ACTION_POWER_DISCONNECTED)
            }
        )
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_main, menu)
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterReceiver(powerReceiver)
        unregisterReceiver(screenOffReceiver)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.menu_action_toggle_connection_state -> {
                // Any state other than OFFLINE, including CONNECTING, toggles to offline; with no
                // bound service the safe calls make this a no-op, but the event is still reported
                // as handled.
                when (gatewayService?.connectionState) {
                    ConnectionState.OFFLINE -> gatewayService?.goOnline()
                    else -> gatewayService?.goOffline()
                }
                true
            }
            R.id.menu_action_about -> {
                openAbout()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        super.onPrepareOptionsMenu(menu)

        // Before the service is bound the title stays as inflated from the menu resource;
        // showConnectionState calls invalidateOptionsMenu so this runs again once the state is
        // known.
        val service = gatewayService ?: return true
        val item = menu.findItem(R.id.menu_action_toggle_connection_state)
        when (service.connectionState) {
            ConnectionState.OFFLINE ->
                item.title = getString(R.string.action_go_online)
            else ->
                item.title = getString(R.string.action_go_offline)
        }

        return true
    }

    override fun onResume() {
        super.onResume()
        // If the binding has not completed yet, gatewayService is null and the banner is hidden;
        // onServiceConnected repeats the check.
        updateBannerVisibility()
    }

    override fun onStart() {
        super.onStart()

        val intent = Intent(this, GatewayService::class.java)
        // BIND_AUTO_CREATE starts the service if it is not running, and the connection callbacks
        // arrive later on the main thread.
        bound = bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
    }

    override fun onStop() {
        // Unbinding does not reset gatewayService; only onServiceDisconnected sets it to null.
        if (bound) {
            unbindService(serviceConnection)
            bound = false
        }

        super.onStop()
    }

    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, service: IBinder) {
            AppLogger.debug(TAG, "onServiceConnected")

            // The cast succeeds only when the service hands back its LocalBinder, so it must be
            // bound within the same process.
            val binder = service as GatewayService.LocalBinder
            gatewayService = binder.service
            gatewayService?.setListener(viewModel)

            // Shows the current state right away rather than waiting for the view model's state
            // LiveData to emit.
            showConnectionState(gatewayService!!.connectionState)
            updateBannerVisibility()
        }

        // Android calls this when the service's process dies, not in response to unbindService.
        override fun onServiceDisconnected(name: ComponentName) {
            AppLogger.debug(TAG, "onServiceDisconnected")
            gatewayService = null
        }
    }

    /**
     * Charging hides the banner, so plugging in or unplugging recomputes it.
     */
    inner class PowerReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            updateBannerVisibility()
        }
    }

    inner class ScreenOffReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (Intent.ACTION_SCREEN_OFF == intent.action) {
                AppLogger.debug(TAG, "Screen off")
                // Finishing on screen off means the next launch builds a fresh activity; the
                // action check is redundant with the filter but harmless.
                finish()
            }
        }
    }

    private fun openAbout() {
        startActivity(Intent(applicationContext, AboutActivity::class.java))
    }

    private fun openSensorEditor(item: SensorViewModel) {
        val intent = Intent(applicationContext, SensorEditActivity::class.java).apply {
            // Hardware is sent as its value, not as the SensorType itself.
            putExtra(SensorEditActivity.EXTRA_ADDRESS, item.address)
            putExtra(SensorEditActivity.EXTRA_HARDWARE, item.hardware.value)
        }
        startActivity(intent)
    }

    private fun deleteSensor(item: SensorViewModel) {
        viewModel.removeItem(item)
    }

    /**
     * Maps each state to its text, then refreshes the menu title and banner; note both of those
     * read gatewayService.connectionState, not this parameter.
     */
    private fun showConnectionState(state: ConnectionState) {
        when (state) {
            ConnectionState.OFFLINE ->
                findViewById<TextView>(R.id.text_state).text =
                    getString(R.string.txt_offline)
            ConnectionState.CONNECTING ->
                findViewById<TextView>(R.id.text_state).text =
                    getString(R.string.txt_connecting)
            ConnectionState.ONLINE ->
                findViewById<TextView>(R.id.text_state).text =
                    getString(R.string.txt_online)
        }

        invalidateOptionsMenu()
        updateBannerVisibility()
    }

    private fun setupToolbar() {
        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
    }

    private fun setupViewModel() {
        viewModel = ViewModelProviders.of(this).get(MainViewModel::class.java)
        viewModel
            .getItems()
            .observe(
                this,
                Observer { items ->
                    if (items != null) {
                        viewAdapter.submitItems(items)
                        // An empty list hides the RecyclerView and shows the placeholder layout;
                        // any non-empty list does the reverse.
                        if (items.isEmpty()) {
                            findViewById<RecyclerView>(R.id.recycler_view).visibility = View.GONE
                            findViewById<ConstraintLayout>(R.id.layout_no_sensors).visibility =
                                View.VISIBLE
                        } else {
                            findViewById<RecyclerView>(R.id.recycler_view).visibility = View.VISIBLE
                            findViewById<ConstraintLayout>(R.id.layout_no_sensors).visibility =
                                View.GONE
                        }
                    }
                }
            )
        viewModel
            .getState()
            .observe(
                this,
                Observer { state ->
                    if (state != null) {
                        // State updates from the view model go through the same path as the
                        // initial state shown on connection.
                        showConnectionState(state)
                    }
                }
            )
    }

    private fun setupViews() {
        findViewById<FloatingActionButton>(R.id.fab).setOnClickListener {
            startActivity(Intent(applicationContext, SensorAddActivity::class.java))
        }

        // The listener routes adapter events back here: a tap opens the editor, and each deleted
        // row is passed on to MainViewModel.removeItem.
        viewAdapter =
            SensorAdapter(
                object : SensorAdapter.SensorListener {
                    override fun onOpen(item: SensorViewModel) {
                        openSensorEditor(item)
                    }

                    override fun onDelete(item: SensorViewModel) {
                        deleteSensor(item)
                    }
                }
            )
        findViewById<RecyclerView>(R.id.recycler_view).apply {
            layoutManager = LinearLayoutManager(applicationContext)
            adapter = viewAdapter
        }
    }

    // The banner is only shown while a bound service is not offline and the device is not charging.
    private fun updateBannerVisibility() {
        val service = gatewayService
        // Example: on API 24 (N) or later with the service ONLINE or CONNECTING and the device
        // unplugged, the banner shows; plugging in hides it through PowerReceiver; below API 24 it
        // is always hidden.
        findViewById<ConstraintLayout>(R.id.layout_banner).visibility =
            if (
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.N &&
                service != null &&
                service.connectionState != ConnectionState.OFFLINE &&
                !ChargingState.isCharging(this)
            )
                View.VISIBLE
            else View.GONE
    }

    companion object {
        private const val TAG = "MainActivity"
    }
}
