package com.sollebex.gateway.services

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.net.wifi.WifiManager
import android.os.BatteryManager
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.sollebex.gateway.AppLogger
import com.sollebex.gateway.ConnectionState
import com.sollebex.gateway.GatewayPreferences
import com.sollebex.gateway.R
import com.sollebex.gateway.models.SensorReading
import com.sollebex.gateway.mainview.MainActivity
import java.lang.ref.WeakReference

/**
 * Service implementation designed to host all background threads in the application and keep
 * operations in the device running despite of the client is not showing.
 */
class GatewayService : Service(), MqttController.GatewayListener {

    /**
     * Class for clients to access.  Because we know this service always
     * runs in the same process as its clients, we don't need to deal with
     * IPC.
     */
    inner class LocalBinder : Binder() {

        val service get() = this@GatewayService

    }

    /**
     * Interface created to implement by components willing to listen to service changes.
     */
    interface StateListener {

        /**
         * Notify the listener that the state changed.
         *
         * @param state new connection state.
         */
        fun onStateChanged(state: ConnectionState)

        /**
         * Notify the listener that a new sensor reading is available.
         *
         * @param reading new reading from sensors.
         */
        fun onMeasurement(reading: SensorReading)

    }

    /**
     * Broadcast receiver created to listen to battery level and charging status.
     */
    inner class BatteryReceiver : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            if (Intent.ACTION_BATTERY_CHANGED == intent.action) {
                // Handle charging state
                val state = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
                // A full battery counts as charging. A missing status reads as -1, which counts as
                // not charging.
                val charging =
                    (state == BatteryManager.BATTERY_STATUS_CHARGING ||
                            state == BatteryManager.BATTERY_STATUS_FULL)
                // Handle battery level
                val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0)
                val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 1)
                // Multiplies before dividing and uses a float, so fractions are kept. Example:
                // level 45 with scale 200 gives 4500 / 200 = 22.5. A missing scale defaults to 1,
                // so the level is read as a percentage.
                val stateOfCharge = (level * 100).toFloat() / scale
                mqttController.reportBatteryStatus(charging, stateOfCharge)
            }
        }

    }

    /**
     * Broadcast receiver created to listen to bluetooth changes.
     */
    class BluetoothReceiver : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {
            if (BluetoothAdapter.ACTION_STATE_CHANGED == intent.action) {
                // Int.MIN_VALUE is the default, so a missing extra falls through to the else
                // branch and is logged.
                when (val state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Int.MIN_VALUE)) {
                    BluetoothAdapter.STATE_OFF -> {
                        AppLogger.info(TAG, "Bluetooth turned OFF")
                    }

                    BluetoothAdapter.STATE_ON -> {
                        AppLogger.info(TAG, "Bluetooth turned ON")
                    }

                    else -> {
                        AppLogger.debug(TAG, "Bluetooth at state: $state")
                    }
                }
            }
        }

    }

    private val binder = LocalBinder()
    private var cpuWakeLock: PowerManager.WakeLock? = null
    private var screenWakeLock: PowerManager.WakeLock? = null
    private var wifiLock: WifiManager.WifiLock? = null
    private val batteryReceiver: BatteryReceiver = BatteryReceiver()
    private val bluetoothReceiver: BluetoothReceiver = BluetoothReceiver()
    private var configurationChanged = false
    /**
     * Held weakly so the service does not keep a client alive. Once the client is gone, the
     * callbacks below are skipped.
     */
    private var listenerRef: WeakReference<StateListener> = WeakReference(null)

    /** Model for user preferences. */
    private lateinit var settings: GatewayPreferences

    /** Controller for MQTT connections. */
    private lateinit var mqttController: MqttController

    /** Controller for background BLE scanning. */
    private lateinit var scannerController: ScannerController

    /**
     * Each reading is queued in the MQTT controller before it is forwarded to the client.
     * onBatchComplete() uploads whatever is queued.
     */
    private val listener = object : MeasurementListener {

        override fun onMeasurement(measurement: SensorReading) {
            mqttController.addMeasurement(measurement)
            listenerRef.get()?.onMeasurement(measurement)
        }

        override fun onBatchComplete() {
            mqttController.uploadMeasurements()
        }

    }

    /**
     * The channel id must match the one passed to NotificationCompat.Builder in buildNotification.
     */
    private fun createNotificationChannel() {
        // Since Android Oreo (8) notification channels have to be created
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = getString(R.string.app_name)
            val notificationChannel = NotificationChannel(
                "notification_channel_foreground_id",
                name,
                NotificationManager.IMPORTANCE_LOW
            )
            notificationChannel.description =
                getString(R.string.txt_notification_channel_foreground_desc)
            // Registers notification channel in system
            val mNotificationManager =
                getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            mNotificationManager.createNotificationChannel(notificationChannel)
        }
    }

    private fun buildNotification(): Notification {
        // Service intent to request termination
        val intent = Intent(this, GatewayService::class.java)
        intent.putExtra("ExtraRequestTermination", true)
        // Tapping the action restarts this service with ExtraRequestTermination. onStartCommand
        // handles that extra by going offline.
        val terminateIntent = PendingIntent.getService(
            this,
            0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT
        )
        // Activity intent to be triggered when user selects the notification
        val resultIntent = Intent(this, MainActivity::class.java)
        val resultPendingIntent = PendingIntent.getActivity(
            this,
            0,
            resultIntent,
            0
        )
        // Creates action in notification
        val action = NotificationCompat.Action.Builder(
            R.drawable.ic_baseline_link_off_24px,
            getString(R.string.action_go_offline), terminateIntent
        )
        // The id must match the channel created in createNotificationChannel, or the notification
        // has no channel on Oreo and later.
        val builder = NotificationCompat.Builder(
            this,
            "notification_channel_foreground_id"
        )
            .setSmallIcon(R.drawable.ic_notification) // to be used within the status bar
            .setContentTitle(getString(R.string.txt_notification_title)) // to be used within the drawer
            .setColor(ContextCompat.getColor(this, R.color.brand_blue))
            .setContentText(getString(R.string.txt_notification_text))
            .setContentIntent(resultPendingIntent)
            .addAction(action.build())
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setWhen(System.currentTimeMillis())
        return builder.build()
    }

    private fun acquireLocks() {
        // Checking isHeld keeps repeated calls from creating a second lock. Reference counting is
        // off, so a single release() drops the lock however often it was acquired.
        if (cpuWakeLock?.isHeld != true) {
            val pMgr = getSystemService(Context.POWER_SERVICE) as PowerManager
            cpuWakeLock = pMgr.newWakeLock(
                PowerManager.PARTIAL_WAKE_LOCK,
                "sollebex:gateway"
            )
            cpuWakeLock?.setReferenceCounted(false)
            cpuWakeLock?.acquire()
            AppLogger.debug(TAG, "CPU lock acquired")
        }
        if (wifiLock?.isHeld != true) {
            val manager =
                applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            wifiLock = manager.createWifiLock(
                WifiManager.WIFI_MODE_FULL_HIGH_PERF,
                "sollebex:gateway"
            )
            wifiLock?.setReferenceCounted(false)
            wifiLock?.acquire()
            AppLogger.debug(TAG, "Wifi lock acquired")
        }
        // Saving ONLINE here is what lets the boot and periodic receivers restart the service
        // later. The hourly watchdog alarm is scheduled at the same time.
        settings.setConnectionState(ConnectionState.ONLINE)
        mqttController.start()
        PeriodicBroadcastReceiver.schedule(applicationContext)
    }

    private fun releaseLocks() {
        // Undoes acquireLocks. The alarm is cancelled and OFFLINE is saved first, so neither the
        // periodic nor the boot receiver will start the service again.
        PeriodicBroadcastReceiver.cancel(applicationContext)
        settings.setConnectionState(ConnectionState.OFFLINE)
        mqttController.stop()
        releaseWifiAndCpuLocks()
    }

    private fun releaseWifiAndCpuLocks() {
        if (wifiLock?.isHeld == true) {
            wifiLock?.release()
            AppLogger.debug(TAG, "Wifi lock released")
        }
        if (cpuWakeLock?.isHeld == true) {
            cpuWakeLock?.release()
            AppLogger.debug(TAG, "CPU lock released")
        }
    }

    /**
     * @see MqttController.GatewayListener.onStateChanged
     */
    override fun onStateChanged() {
        val state = mqttController.getState()
        listenerRef.get()?.onStateChanged(state)
        // The screen lock is held only while the state is CONNECTING. Any other state releases it.
        val locked = screenWakeLock?.isHeld == true
        if (state == ConnectionState.CONNECTING) {
            if (!locked) {
                val pMgr = getSystemService(Context.POWER_SERVICE) as PowerManager
                screenWakeLock = pMgr.newWakeLock(
                    PowerManager.SCREEN_DIM_WAKE_LOCK
                            or PowerManager.ACQUIRE_CAUSES_WAKEUP,
                    "sollebex:connecting"
                )
                screenWakeLock?.setReferenceCounted(false)
                screenWakeLock?.acquire()
                AppLogger.debug(TAG, "Screen lock acquired")
            }
        } else {
            if (locked) {
                screenWakeLock?.release()
                AppLogger.debug(TAG, "Screen lock released")
            }
        }
    }

    /**
     * @see MqttController.GatewayListener.onCleared
     */
    override fun onCleared() {
        // Stops the service, asks every activity to close, then relaunches the app's launch
        // activity with CLEAR_TOP.
        stopSelf()
        // Send request to close every activity
        val broadcaster = LocalBroadcastManager.getInstance(this)
        broadcaster.sendBroadcast(Intent("com.sollebex.gateway.close"))
        // Restart application
        val launchIntent = packageManager.getLaunchIntentForPackage(packageName)
        launchIntent?.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(launchIntent)
    }

    /**
     * Get the current connection state.
     *
     * @return connection state of the service.
     */
    val connectionState get() = mqttController.getState()

    /** Force [GatewayService] to go to offline mode. */
    fun goOffline() {
        AppLogger.debug(TAG, "goOffline")
        // Saves OFFLINE and releases the locks before stopping, so the service is not restarted on
        // boot or by the alarm.
        releaseLocks()
        stopSelf()
    }

    /** Force [GatewayService] to go to online mode. */
    fun goOnline() {
        AppLogger.debug(TAG, "goOnline")
        // Start service in background mode
        start(this, false)
        acquireLocks()
    }

    /**
     * Set a component as listener of this service.
     *
     * @param listener reference to [StateListener] implementation.
     */
    fun setListener(listener: StateListener) {
        listenerRef = WeakReference(listener)
    }

    /**
     * Called by the system when the service is first created. Do not call this method directly.
     */
    override fun onCreate() {
        super.onCreate()
        AppLogger.info(TAG, "onCreate")
        // Get preferences from application context
        settings = GatewayPreferences(applicationContext)
        // Spawn MQTT controller
        mqttController = MqttController(applicationContext, this)
        // Spawn BLE scanner controller
        scannerController = ScannerController(applicationContext, listener)
        // Create Android notification channel
        createNotificationChannel()
        // Check if should connect automatically
        val generalState = mqttController.getState()
        val preferredState = settings.getConnectionState()
        // Connects automatically only if the saved preference is not OFFLINE and the controller is
        // still OFFLINE. This avoids starting a second connection when one is already running.
        if (preferredState != ConnectionState.OFFLINE && generalState == ConnectionState.OFFLINE) {
            AppLogger.debug(
                TAG,
                "Connect automatically as preferred: $generalState -> $preferredState"
            )
            // Start foreground service
            start(this, true)
            acquireLocks()
        }
        // Start listening to battery changes
        registerReceiver(batteryReceiver, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        // Start listening to bluetooth status changes
        registerReceiver(bluetoothReceiver, IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED))
    }

    /**
     * Called by the system to notify a Service that it is no longer used and is being removed.
     */
    override fun onDestroy() {
        super.onDestroy()
        AppLogger.info(TAG, "onDestroy")
        // Stop bluetooth and battery status receivers
        unregisterReceiver(bluetoothReceiver)
        unregisterReceiver(batteryReceiver)
        // Stop BLE scanner
        scannerController.stopScanning()
        // stop() is called only when the controller is not already OFFLINE.
        if (mqttController.getState() != ConnectionState.OFFLINE) {
            mqttController.stop()
        }
        // Locks still held, as when a detach or the system ends the service while online, go too.
        releaseWifiAndCpuLocks()
        if (screenWakeLock?.isHeld == true) {
            screenWakeLock?.release()
        }
    }

    /**
     * Called when a client is returned to the Service and
     * onUnbind(Intent) had previously returned true. Do not call this method directly.
     */
    override fun onRebind(intent: Intent?) {
        AppLogger.debug(TAG, "onRebind")
        // Remove notification when activity is about to be displayed
        stopForeground(true)
        configurationChanged = false
        scannerController.applyMode(ScannerController.ScanMode.NORMAL)
        super.onRebind(intent)
    }

    /**
     * Return the object used by the Service to communicate with clients.
     *
     * @param intent containing the details about the request.
     * @return object containing channel to communicate with the service.
     */
    override fun onBind(intent: Intent?): IBinder {
        AppLogger.debug(TAG, "onBind")
        // Make sure to have the service running in background mode
        start(this, false)
        // Cleared on every new binding, so a stale flag cannot skip the next onUnbind handling.
        configurationChanged = false
        return binder
    }

    /**
     * Called by the system when all clients have disconnected from the service.
     */
    override fun onUnbind(intent: Intent?): Boolean {
        AppLogger.debug(TAG, "onUnbind")
        // An unbind caused by a configuration change is skipped, because the client rebinds right
        // away. Otherwise the service either stays connected in the foreground with slow scanning
        // or stops if it is OFFLINE.
        if (!configurationChanged) {
            // Check if connection to MQTT should continue in background
            val connectionState = mqttController.getState()
            AppLogger.debug(
                TAG,
                "Starting foreground service: " + (connectionState != ConnectionState.OFFLINE)
            )
            if (connectionState != ConnectionState.OFFLINE) {
                // Notification id 1 is the same one used in onStartCommand, so both calls update a
                // single notification.
                startForeground(1, buildNotification())
                scannerController.applyMode(ScannerController.ScanMode.SLOW)
            } else {
                stopSelf()
            }
        }
        /* We WANT onRebind() to be called, so return true. */
        return true
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Marks the next onUnbind as part of a configuration change, such as an activity being
        // recreated, so it neither promotes nor stops the service.
        configurationChanged = true
    }

    /**
     * Called by the system every time a client explicitly starts the Service
     * by calling [Context.startService].
     * Do not call this method directly.
     *
     * @param intent  The Intent supplied to [Context#startService][android.content.Context.startService].
     * @param flags   A flag value.
     * @param startId An identifier for this specific request to start.
     * @return The return value indicates what semantics the system
     * should use for the service's current started state.
     * @see #onUnbind(Intent)
     *
     * @see #onBind(Intent)
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        AppLogger.info(TAG, "onStartCommand")
        // The intent is null when the system recreates the sticky service. In that case the
        // foreground mode is left unchanged.
        if (intent != null) {
            // Check if termination was requested
            if (intent.getBooleanExtra("ExtraRequestTermination", false)) {
                AppLogger.info(TAG, "Termination requested")
                goOffline()
                stopSelf()
            } else {
                // If the extra is missing, a foreground start is assumed.
                val startForeground = intent.getBooleanExtra(
                    "ExtraStartForeground",
                    true
                )
                if (startForeground) {
                    AppLogger.debug(TAG, "Foreground start requested")
                    scannerController.applyMode(ScannerController.ScanMode.SLOW)
                    startForeground(1, buildNotification())
                } else {
                    AppLogger.debug(TAG, "Background start requested")
                    scannerController.applyMode(ScannerController.ScanMode.NORMAL)
                    stopForeground(true)
                }
            }
        }
        // START_STICKY asks the system to recreate the service after it is killed. It is then
        // restarted with a null intent.
        return START_STICKY // by default, use START_STICKY
    }

    companion object {

        private const val TAG = "GatewayService"

        /**
         * Ask the system to start the [GatewayService]
         */
        fun start(context: Context, foreground: Boolean) {
            val intent = Intent(context, GatewayService::class.java)
            // Request a foreground service to prevent violating background service restrictions
            intent.putExtra("ExtraStartForeground", foreground)
            // On Oreo and later, a service started this way must call startForeground soon after.
            // onStartCommand does this when the extra is true.
            if (foreground && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        }

    }

}
