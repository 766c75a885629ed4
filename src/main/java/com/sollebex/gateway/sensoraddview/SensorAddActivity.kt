/*
 * Waits for an NFC tag while the screen is in front and opens a new-sensor edit screen for the MAC
 * address read from the tag. setupNfc keeps the adapter only when it is present and enabled, and
 * otherwise jumps to the search screen. It also prepares the pending intent, filter and tech list
 * that onResume and onPause use to start and stop foreground dispatch. Because the pending intent
 * is single-top, a dispatched NDEF intent arrives through onNewIntent. The tag's text records are
 * then decoded, and the text after "MAC:" goes to SensorEditActivity with the RUUVITAG hardware
 * value.
 */
package com.sollebex.gateway.sensoraddview

import android.app.PendingIntent
import android.content.Intent
import android.content.IntentFilter
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.Ndef
import android.nfc.tech.NfcF
import android.os.Bundle
import android.view.MenuItem
import android.widget.Button

import androidx.appcompat.app.ActionBar

import com.google.android.material.appbar.MaterialToolbar
import com.sollebex.gateway.AppLogger
import com.sollebex.gateway.BaseActivity
import com.sollebex.gateway.R
import com.sollebex.gateway.sensors.SensorType
import com.sollebex.gateway.sensoreditview.SensorEditActivity
import com.sollebex.gateway.sensorsearchview.SensorSearchActivity

/**
 * Activity for adding sensors
 */
class SensorAddActivity : BaseActivity() {
    private var nfcAdapter: NfcAdapter? = null
    private var pendingIntent: PendingIntent? = null
    private var intentFilters: Array<IntentFilter?>? = null
    private var techLists: Array<Array<String>?>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sensor_add)

        setupNfc()
        setupToolbar()

        setupButton(savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        AppLogger.debug(TAG, "onResume")
        // nfcAdapter stays null when NFC was missing or disabled, so dispatch is skipped. Dispatch
        // is enabled only between onResume and onPause, the window Android allows for foreground
        // dispatch.
        nfcAdapter?.enableForegroundDispatch(this, pendingIntent, intentFilters, techLists)
    }

    override fun onPause() {
        super.onPause()
        AppLogger.debug(TAG, "onPause")
        nfcAdapter?.disableForegroundDispatch(this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Only NDEF-discovered intents are handled, which matches the text/plain filter built in
        // setupNfc.
        if ((NfcAdapter.ACTION_NDEF_DISCOVERED == intent.action)) {
            handleNdefIntent(intent)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return if (item.itemId == android.R.id.home) {
            onBackPressed()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    /** Open search and finish self */
    private fun openSensorSearch() {
        val intent: Intent = Intent(applicationContext, SensorSearchActivity::class.java)
        startActivity(intent)
        // Finishing removes this screen from the back stack, so Back from the search screen does
        // not return here.
        finish()
    }

    private fun parseMacAddress(payload: String): String? {
        val index = payload.indexOf("MAC:")
        // Takes everything after the first "MAC:" and trims it; for example, "id MAC: AA:BB "
        // gives "AA:BB". Text without the marker gives null.
        return if (index >= 0) payload.substring(index + 4).trim() else null
    }

    /** Read data from the tag. */
    private fun readNdefText(tag: Tag?): String? {
        // Ndef.get gives null for tags without NDEF support. The cached message is the one read
        // when the tag was discovered.
        val ndef = Ndef.get(tag) ?: return null
        for (record in ndef.cachedNdefMessage.records) {
            // Only well-known text records are read, and the first that yields a MAC wins.
            if (record.tnf == NdefRecord.TNF_WELL_KNOWN && record.type.contentEquals(NdefRecord.RTD_TEXT)) {
                parseMacAddress(readTextRecord(record))?.let { return it }
            }
        }
        return null
    }

    /** Read the text instead the raw bytes. */
    private fun readTextRecord(record: NdefRecord): String {
        val payload = record.payload
        // In an NFC text record, the first payload byte is a status byte. Its bit 7 picks UTF-16
        // over UTF-8, and its low six bits give the language code length. For example, status 0x02
        // followed by "en" means the text starts at offset 3.
        val encoding = if ((payload[0].toInt() and 128) == 0) "UTF-8" else "UTF-16"
        val languageCodeLength = payload[0].toInt() and 63
        val result = String(payload, languageCodeLength + 1, payload.size - languageCodeLength - 1, charset(encoding))
        // Only UTF-8 text is filtered; UTF-16 text is returned as decoded.
        return if (encoding == "UTF-8") stripControlChars(result) else result
    }

    private fun stripControlChars(input: String): String {
        val sb = StringBuilder()
        for (c in input.toCharArray()) {
            // Keeps only printable ASCII from space to tilde, so newlines and non-ASCII letters
            // are dropped. For example, "AA:BB\n" becomes "AA:BB".
            if (c in ' '..'~' && c != '\r' && c != '\n' && c != Char(8)) {
                sb.append(c)
            }
        }
        return sb.toString()
    }

    private fun setupNfc() {
        val adapter = NfcAdapter.getDefaultAdapter(this)
        if (adapter != null && adapter.isEnabled) {
            AppLogger.debug(TAG, "NFC adapter ready to rock")
            nfcAdapter = adapter
        } else {
            AppLogger.error(TAG, "NFC adapter not available or it's disabled")
            // openSensorSearch calls finish, but the rest of this method and onCreate still run.
            openSensorSearch()
        }

        val intent: Intent = Intent(this, SensorAddActivity::class.java)
        // Single-top makes tag dispatch reuse this instance through onNewIntent instead of
        // stacking a new activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        pendingIntent = PendingIntent.getActivity(this, 0, intent, 0)
        val ndef: IntentFilter = IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED)
        ndef.addDataType("text/plain")
        intentFilters = arrayOf(ndef)
        techLists = arrayOf(arrayOf(NfcF::class.java.name))
    }

    private fun setupToolbar() {
        val toolbar: MaterialToolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        val actionBar: ActionBar? = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
        }
    }

    private fun setupButton(savedInstanceState: Bundle?) {
        val searchBtn: Button = findViewById(R.id.searchButton)
        searchBtn.setOnClickListener { openSensorSearch() }
    }

    private fun handleNdefIntent(intent: Intent) {
        val mac: String? = readNdefText(intent.getParcelableExtra(NfcAdapter.EXTRA_TAG))
        // When the tag holds no MAC, nothing happens and the screen keeps waiting for another tag.
        if (mac != null) {
            val editIntent: Intent = Intent(applicationContext, SensorEditActivity::class.java)
            editIntent.putExtra(SensorEditActivity.EXTRA_ADDRESS, mac)
            editIntent.putExtra(SensorEditActivity.EXTRA_HARDWARE, SensorType.RUUVITAG.value)
            startActivity(editIntent)
            finish()
        }
    }

    companion object {
        private const val TAG: String = "SensorAddActivity"
    }
}
