/*
 * Takes a screen wake lock that also wakes the device when power is unplugged, but only on Android
 * N or later and only while the saved connection state is not OFFLINE. The lock is released when
 * power is connected again. It is kept in a companion field shared by every instance of this
 * receiver.
 */
package com.sollebex.gateway.services

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.PowerManager
import com.sollebex.gateway.AppLogger
import com.sollebex.gateway.ConnectionState
import com.sollebex.gateway.GatewayPreferences

/**
 * BroadcastReceiver created to listen to power connected and disconnected intents to handle the
 * gateway connection to the broker.
 */
class PowerConnectionReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            Intent.ACTION_POWER_CONNECTED -> {
                AppLogger.info(TAG, "Power connected")
                // The safe call skips the release when no lock was taken.
                wakeLock?.release()
            }

            Intent.ACTION_POWER_DISCONNECTED -> {
                AppLogger.info(TAG, "Power disconnected")
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    val settings = GatewayPreferences(context)
                    // With the saved state OFFLINE, unplugging takes no lock.
                    if (settings.getConnectionState() != ConnectionState.OFFLINE) {
                        val pMgr = context.getSystemService(Context.POWER_SERVICE) as PowerManager
                        wakeLock = pMgr.newWakeLock(
                            PowerManager.SCREEN_DIM_WAKE_LOCK
                                    or PowerManager.ACQUIRE_CAUSES_WAKEUP,
                            "sollebex:battery"
                        )
                        // Without reference counting, the single release() on power connection
                        // frees this lock.
                        wakeLock?.setReferenceCounted(false)
                        wakeLock?.acquire()
                        AppLogger.debug(TAG, "Screen lock acquired")
                    }
                }
            }

            else -> {
            }
        }
    }

    companion object {

        private const val TAG = "PowerConnectionReceiver"

        /**
         * Holds the lock taken on disconnection so a later connection broadcast can release it,
         * even if another instance of this receiver handles that broadcast.
         */
        private var wakeLock: PowerManager.WakeLock? = null

    }

}
