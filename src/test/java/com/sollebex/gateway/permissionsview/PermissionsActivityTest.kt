package com.sollebex.gateway.permissionsview

import android.widget.TextView
import com.sollebex.gateway.GatewayApp
import com.sollebex.gateway.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class PermissionsActivityTest {
    @Test
    fun startsWithLocationRationale() {
        assertTrue(RuntimeEnvironment.getApplication() is GatewayApp)
        val activity = Robolectric.buildActivity(PermissionsActivity::class.java).setup().get()
        assertEquals(activity.getString(R.string.txt_rationale_bluetooth_title),
                     activity.findViewById<TextView>(R.id.titleText).text.toString())
        assertEquals(activity.getString(R.string.txt_rationale_location_access_request),
                     activity.findViewById<TextView>(R.id.detailText).text.toString())
    }
}
