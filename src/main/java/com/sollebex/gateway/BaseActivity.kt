/*
 * Lets any screen be closed from elsewhere in the app. Each activity registers a local broadcast
 * receiver in onCreate and removes it in onDestroy. The receiver finishes its activity when the
 * close action arrives. The class also offers a helper that hides the soft keyboard of the focused
 * view.
 */
package com.sollebex.gateway

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager

/**
 * Activity base class that provides common services to its subclasses.
 */
open class BaseActivity : AppCompatActivity() {
    companion object {
        private const val TAG = "BaseActivity"
    }

    /**
     * Both fields are set in onCreate and read in onDestroy, so a subclass must call
     * super.onCreate before the activity is destroyed, or onDestroy fails on an uninitialized
     * property.
     */
    private lateinit var mBroadcastManager: LocalBroadcastManager
    private lateinit var mBroadcastReceiver: CloseReceiver

    /**
     * Subclasses can use the hideKeyboard method to try to close the software keyboard, should one
     * be present.
     */
    protected fun hideKeyboard() {
        // With no focused view there is no window token to pass, so nothing happens.
        currentFocus?.let {
            (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                .hideSoftInputFromWindow(it.windowToken, 0)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mBroadcastManager =  LocalBroadcastManager.getInstance(this)
        mBroadcastReceiver = CloseReceiver(this)
        val intentFilter = IntentFilter()
        intentFilter.addAction("com.sollebex.gateway.close")
        mBroadcastManager.registerReceiver(mBroadcastReceiver, intentFilter)
    }

    override fun onDestroy() {
        super.onDestroy()
        mBroadcastManager.unregisterReceiver(mBroadcastReceiver)
    }

    private class CloseReceiver(private val activity: AppCompatActivity) : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == "com.sollebex.gateway.close") {
                AppLogger.debug(TAG, "Received close request")
                activity.finish()
            }
        }
    }
}
