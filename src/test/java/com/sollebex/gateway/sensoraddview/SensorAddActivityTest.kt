/*
 * Robolectric tests of the add-sensor screen's two exits: an NFC text record carrying a MAC hands
 * off to the editor, while the search button, or a device with no NFC hardware, hands off to the
 * search screen. nfcOn runs before the activity is built, and tag builds the discovered-tag intent
 * that newIntent delivers. Each check reads the next started activity from the application shadow,
 * and that read consumes it, so each assertion must follow its own action.
 */
package com.sollebex.gateway.sensoraddview

import android.content.Intent
import android.content.pm.PackageManager
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.Ndef
import android.nfc.tech.TagTechnology
import android.os.Bundle
import android.view.View
import com.sollebex.gateway.R
import com.sollebex.gateway.sensoreditview.SensorEditActivity
import com.sollebex.gateway.sensors.SensorType
import com.sollebex.gateway.sensorsearchview.SensorSearchActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNfcAdapter

@RunWith(RobolectricTestRunner::class)
class SensorAddActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * NFC in Robolectric is backed by three separate shadow switches: hardware existence, the
     * package feature flag and the adapter's enabled flag.
     */
    private fun nfcOn() {
        ShadowNfcAdapter.setNfcHardwareExists(true)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true)
    }

    /**
     * One English NDEF text record in a mock tag that lists only the NDEF technology, carried in
     * EXTRA_TAG.
     */
    private fun tag(text: String) = Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG,
            Tag.createMockTag(byteArrayOf(1), intArrayOf(TagTechnology.NDEF), arrayOf(Bundle().apply {
                putParcelable(Ndef.EXTRA_NDEF_MSG, NdefMessage(NdefRecord.createTextRecord("en", text)))
            }), 0))

    @Test
    fun nfcTagWithMacOpensEditor() {
        nfcOn()
        val c = Robolectric.buildActivity(SensorAddActivity::class.java).setup()
        // A text with no MAC must start nothing and leave the screen open. Only the second tag,
        // with the address after "Tag MAC: ", opens the editor as a RuuviTag.
        c.newIntent(tag("sensor 7"))
        assertNull(shadowOf(app).nextStartedActivity)
        assertFalse(c.get().isFinishing)
        c.newIntent(tag("Tag MAC: AA:BB:CC:DD:EE:FF\n"))
        val edit = shadowOf(app).nextStartedActivity
        assertEquals(SensorEditActivity::class.java.name, edit.component!!.className)
        assertEquals("AA:BB:CC:DD:EE:FF", edit.getStringExtra(SensorEditActivity.EXTRA_ADDRESS))
        assertEquals(SensorType.RUUVITAG.value, edit.getIntExtra(SensorEditActivity.EXTRA_HARDWARE, 0))
        assertTrue(c.get().isFinishing)
    }

    @Test
    fun searchButtonAndNoNfcOpenSearch() {
        nfcOn()
        var a = Robolectric.buildActivity(SensorAddActivity::class.java).setup().get()
        assertNull(shadowOf(app).nextStartedActivity)
        a.findViewById<View>(R.id.searchButton).performClick()
        assertEquals(SensorSearchActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        // With the hardware reported absent, a newly built screen goes straight to search during
        // setup.
        ShadowNfcAdapter.setNfcHardwareExists(false)
        a = Robolectric.buildActivity(SensorAddActivity::class.java).setup().get()
        assertEquals(SensorSearchActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
        assertTrue(a.isFinishing)
    }
}
