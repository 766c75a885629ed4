package com.sollebex.gateway.services

import android.app.ActivityManager
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.SystemClock
import com.sollebex.gateway.AppLogger
import com.sollebex.gateway.ConnectionState
import com.sollebex.gateway.GatewayPreferences

/**
 * BroadcastReceiver created to listen for periodic alarm broadcast to check the state of the
 * [GatewayService] and start it again if it's not currently running.
 */
class PeriodicBroadcastReceiver : BroadcastReceiver() {

    /**
     * Private function to determine if the [GatewayService] is running in the device or not.
     *
     * @param context context used to query the running services.
     * @return true if the service is currently running, false otherwise.
     */
    private fun isServiceRunning(
        context: Context
    ): Boolean {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        if (manager != null) {
            // Integer.MAX_VALUE leaves the list uncapped. Services are matched by class name only.
            for (service in manager.getRunningServices(Integer.MAX_VALUE)) {
                if (GatewayService::class.java.name == service.service.className) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Method called automatically by the system when receives an [Intent]. Do not call directly.
     *
     * @param context Message containing information about the device.
     * @param intent Message to be processed.
     */
    override fun onReceive(context: Context, intent: Intent) {
        AppLogger.debug(TAG, "onReceive")
        val settings = GatewayPreferences(context)
        val state = settings.getConnectionState()
        // Restarts the service only if it should be online, getGatewayId() returns a value, and
        // the service is not already running.
        if (state != ConnectionState.OFFLINE && settings.getGatewayId() != null &&
            !isServiceRunning(context)
        ) {
            AppLogger.info(TAG, "Service was not running")
            GatewayService.start(context, true)
        }
    }

    companion object {

        private const val TAG = "PeriodicBroadcastReceiver"

        /**
         * 60 * 60 * 1000 = 3,600,000 ms, which is one hour.
         */
        private const val HOUR_CHECK = 60 * 60 * 1000L

        /** Send an [Intent] to this [BroadcastReceiver] as an inexact alarm. */
        fun schedule(context: Context) {
            AppLogger.info(TAG, "start")
            // schedule and cancel use the same component Intent and request code 0, so cancel
            // finds this same PendingIntent.
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                0,
                Intent(context, PeriodicBroadcastReceiver::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT
            )
            val am = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager
            // The first alarm fires one hour from now on the elapsed-realtime clock and wakes the
            // device. Being inexact, it may be batched with other alarms.
            am?.setInexactRepeating(
                AlarmManager.ELAPSED_REALTIME_WAKEUP,
                HOUR_CHECK + SystemClock.elapsedRealtime(),
                HOUR_CHECK,
                pendingIntent
            )
        }

        /** Cancels any pending inexact alarm for this [BroadcastReceiver] to be triggered. */
        fun cancel(context: Context) {
            AppLogger.info(TAG, "stop")
            // FLAG_NO_CREATE returns null when nothing was scheduled, and then there is nothing to
            // cancel.
            val pendingIntent = PendingIntent.getBroadcast(
                context,
                0,
                Intent(context, PeriodicBroadcastReceiver::class.java),
                PendingIntent.FLAG_NO_CREATE
            )
            if (pendingIntent != null) {
                AppLogger.debug(TAG, "Cancel existing alarm")
                val am = context.getSystemService(Context.ALARM_SERVICE) as? AlarmManager
                am?.cancel(pendingIntent)
            }
        }

    }

}
