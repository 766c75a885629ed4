package com.sollebex.gateway.support

import android.os.Handler
import android.os.Looper

/**
 * Hands results to a [Callback] on the main looper, whichever thread produced them.
 */
object CallbackDispatcher {
    fun <T> postSuccess(callback: Callback<T>?, value: T) {
        Handler(Looper.getMainLooper()).post { callback?.onSuccess(value) }
    }

    fun <T> postError(callback: Callback<T>?, error: String) {
        Handler(Looper.getMainLooper()).post { callback?.onError(error) }
    }
}
