package com.sollebex.gateway.services

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.sollebex.gateway.AppLogger
import com.sollebex.gateway.ConnectionState
import com.sollebex.gateway.GatewayPreferences

/**
 * BroadcastReceiver created to listen to devices boot completed or application updated broadcasts,
 * to start the [GatewayService] automatically if it was configured to be online.
 */
class BootBroadcastReceiver : BroadcastReceiver() {

    /**
     * Starts the service only when the saved state is not OFFLINE and getGatewayId() returns a
     * value; otherwise the broadcast has no effect.
     */
    private fun startGatewayIfConfigured(context: Context) {
        val settings = GatewayPreferences(context)
        val state = settings.getConnectionState()
        if (state != ConnectionState.OFFLINE && settings.getGatewayId() != null) {
            GatewayService.start(context, true)
        }
    }

    /**
     * Boot and package-replaced run the same check. Any other action is ignored.
     */
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            Intent.ACTION_BOOT_COMPLETED -> {
                AppLogger.info(TAG, "Device boot")
                startGatewayIfConfigured(context)
            }

            Intent.ACTION_MY_PACKAGE_REPLACED -> {
                AppLogger.info(TAG, "App updated")
                startGatewayIfConfigured(context)
            }

            else -> {
            }
        }
    }

    companion object {

        private const val TAG = "BootBroadcastReceiver"

    }

}
