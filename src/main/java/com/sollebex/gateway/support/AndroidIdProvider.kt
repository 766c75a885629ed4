/*
 * Gives the device's secure Android ID, or an empty string when the platform returns null.
 */
package com.sollebex.gateway.support

import android.content.Context
import android.provider.Settings

object AndroidIdProvider {
    fun getAndroidId(context: Context): String =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
}
