// Stand-in for com.google.firebase.crashlytics.FirebaseCrashlytics (firebase-crashlytics is not
// served by any registry): nothing is sent anywhere; the calls the app makes are written to
// Logcat (android.util.Log) under the tag "Crashlytics".
package com.google.firebase.crashlytics

import android.util.Log

class FirebaseCrashlytics private constructor() {

    companion object {
        private const val TAG = "Crashlytics"
        private val instance = FirebaseCrashlytics()

        @JvmStatic
        fun getInstance(): FirebaseCrashlytics = instance
    }

    fun setUserId(identifier: String) {
        Log.i(TAG, "user id: $identifier")
    }

    fun log(message: String) {
        Log.i(TAG, message)
    }
}
