/*
 * Gives the installed package's version name, or an empty string when none is set.
 */
package com.sollebex.gateway.support

import android.content.Context

object AppVersion {
    fun getAppVersion(context: Context): String =
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
}
