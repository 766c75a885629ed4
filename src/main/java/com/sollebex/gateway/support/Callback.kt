package com.sollebex.gateway.support

/**
 * Result of an asynchronous operation: either an error message or a value.
 */
interface Callback<T> {
    fun onError(error: String)

    fun onSuccess(t: T)
}
