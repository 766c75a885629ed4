package com.sollebex.gateway.support

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager

object ChargingState {
    /**
     * Reads the sticky battery broadcast; a full battery counts as charging, as in
     * GatewayService.BatteryReceiver.
     */
    fun isCharging(context: Context): Boolean {
        val battery = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        val state = battery?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1
        return state == BatteryManager.BATTERY_STATUS_CHARGING ||
                state == BatteryManager.BATTERY_STATUS_FULL
    }
}
