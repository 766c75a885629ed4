/*
 * Sends errors and warnings to both Logcat and the Crashlytics log, sends info messages only to
 * Crashlytics, and drops debug messages.
 */
package com.sollebex.gateway

import android.util.Log
import com.google.firebase.crashlytics.FirebaseCrashlytics

/**
 * Provides additional Crashlytics info for otherwise silent failures
 */
object AppLogger {
    /**
     * Joins level, tag and message as "level/tag: msg", so "E", "Net" and "timeout" give "E/Net:
     * timeout".
     */
    private fun logToCrashlytics(
        level: String,
        tag: String,
        msg: String
    ) = FirebaseCrashlytics.getInstance().log("$level/$tag: $msg")

    fun debug(tag: String, msg: String) {
        // Debug messages are not logged.
    }

    fun error(tag: String, msg: String) {
        Log.e("examplecorp/$tag", msg)
        logToCrashlytics("E", tag, msg)
    }

    fun info(tag: String, msg: String) {
        logToCrashlytics("I", tag, msg)
    }

    fun warn(tag: String, msg: String) {
        Log.w("examplecorp/$tag", msg)
        logToCrashlytics("W", tag, msg)
    }
}
