/*
 * Robolectric tests of the main screen running with a bound GatewayService. Each test starts as a
 * registered gateway, stores sensors and opens the screen through open(). open() creates and binds
 * the service before building the activity, then runs the start commands the screen asked for. The
 * tests check the sensor rows and their live updates, selection and deletion, and the connection
 * toggle with its banner and menu navigation. Scan results go straight to the scanner's recorded
 * callbacks, and the main looper is advanced so the screen can react. One test points the MQTT URL
 * property at a local socket, and the old value is put back afterwards.
 */
package com.sollebex.gateway.mainview

import android.content.Intent
import android.os.BatteryManager
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import com.sollebex.gateway.ConnectionState
import com.sollebex.gateway.GatewayPreferences
import com.sollebex.gateway.R
import com.sollebex.gateway.ScreenFixtures.advert
import com.sollebex.gateway.ScreenFixtures.bound
import com.sollebex.gateway.ScreenFixtures.bt
import com.sollebex.gateway.ScreenFixtures.res
import com.sollebex.gateway.ScreenFixtures.starts
import com.sollebex.gateway.ScreenFixtures.store
import com.sollebex.gateway.ScreenFixtures.stored
import com.sollebex.gateway.aboutview.AboutActivity
import com.sollebex.gateway.models.SensorState
import com.sollebex.gateway.ruuvi5
import com.sollebex.gateway.sensoraddview.SensorAddActivity
import com.sollebex.gateway.sensoreditview.SensorEditActivity
import com.sollebex.gateway.support.AwsCertificateHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Set by open(); reading a before open() fails on the uninitialised lateinit.
     */
    private lateinit var c: ActivityController<MainActivity>
    private val a get() = c.get()

    /**
     * Holds the MQTT URL property as it was before the test, so restoreMqttUrl can restore it or
     * clear it if it was unset.
     */
    private val mqttUrl: String? = System.getProperty("gateway.mqtt.url")
    private var broker: ServerSocket? = null

    /**
     * Every test runs as a registered gateway with the id gw1.
     */
    @Before
    fun registered() = GatewayPreferences(app).setGatewayId("gw1")

    @After
    fun restoreMqttUrl() {
        // Closes the listening socket, if a test opened one.
        broker?.close()
        if (mqttUrl == null) System.clearProperty("gateway.mqtt.url") else System.setProperty("gateway.mqtt.url", mqttUrl)
    }

    private fun open() {
        bt // switches Bluetooth on
        // The service must be created and registered for binding before the activity is set up, so
        // the screen's bind finds it. starts() then runs whatever start commands the screen sent.
        val sc = bound()
        c = Robolectric.buildActivity(MainActivity::class.java).setup()
        sc.starts()
        idle()
    }

    /**
     * Advances the main looper's clock by ms and runs the tasks that fall due; with 0 it runs only
     * tasks already due.
     */
    private fun idle(ms: Long = 0) = ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS)

    private fun <T : View> v(id: Int) = a.findViewById<T>(id)

    /**
     * Gives the five texts of the i-th visible row, in the order name, update time, temperature,
     * battery and signal.
     */
    private fun row(i: Int) = v<RecyclerView>(R.id.recycler_view).getChildAt(i).let { r ->
        listOf(R.id.text_name, R.id.text_update_time, R.id.text_temperature, R.id.text_battery, R.id.text_signal)
                .map { r.findViewById<TextView>(it).text.toString() }
    }

    @Test
    fun listsStoredSensorsAndLiveReadings() {
        store("AA:BB:CC:DD:EE:01", "Sauna", SensorState.READY, ruuvi5())
        store("AA:BB:CC:DD:EE:02", "Gone", SensorState.REMOVED)
        store("AA:BB:CC:DD:EE:03", "Cellar", SensorState.NEW)
        open()
        // The REMOVED sensor is left out, so three stored sensors give two rows.
        assertEquals(2, v<RecyclerView>(R.id.recycler_view).adapter!!.itemCount)
        // Stored data supplies the readings, and the timestamp that store sets five minutes back
        // gives "5 minutes ago".
        assertEquals(listOf("Sauna", "5 minutes ago", "25.0 ℃ / 77.0 ℉", "3000 mV", "-70 dBm"), row(0))
        // A sensor with no stored data shows placeholder texts instead of readings.
        assertEquals(listOf("Cellar", "No readings yet", "n/a", "n/a", "n/a"), row(1))
        val live = advert("AA:BB:CC:DD:EE:01", "0201061BFF990405EC78FFFFFFFF0000000000007FF6FF0001112233445566", -60)
        // Hands the advertisement to every scan callback the service registered, as a real BLE
        // scan would.
        shadowOf(bt.bluetoothLeScanner).scanCallbacks.forEach { it.onScanResult(1, live) }
        // Advances looper time by 1.5 seconds so that any delayed screen update runs.
        idle(1500)
        assertEquals(listOf("Sauna", "0 minutes ago", "-25.0 ℃ / -13.0 ℉", "2623 mV", "-60 dBm"), row(0))
        // The live signal strength is expected in the stored sensor once the screen is destroyed.
        c.destroy()
        assertEquals(-60, stored("AA:BB:CC:DD:EE:01")!!.rssi)
    }

    @Test
    fun tapOpensEditorAndDeleteRemovesSelectedRows() {
        store("AA:BB:CC:DD:EE:03", "Cellar", SensorState.NEW)
        store("AA:BB:CC:DD:EE:01", "Sauna", SensorState.READY)
        store("AA:BB:CC:DD:EE:02", "Attic", SensorState.READY)
        open()
        val rows = v<RecyclerView>(R.id.recycler_view)
        // A plain tap on the second row opens the editor with that row's address and hardware;
        // store always sets hardware 1.
        rows.getChildAt(1).performClick()
        val edit = shadowOf(app).nextStartedActivity
        assertEquals(listOf(SensorEditActivity::class.java.name, "AA:BB:CC:DD:EE:01", 1), listOf(edit.component!!.className,
                edit.getStringExtra(SensorEditActivity.EXTRA_ADDRESS), edit.getIntExtra(SensorEditActivity.EXTRA_HARDWARE, 0)))
        // A long press on row 0 starts selection, and each later tap toggles a row. Row 1 ends up
        // selected, while row 2, tapped twice, ends up unselected.
        rows.getChildAt(0).performLongClick()
        for (i in listOf(1, 2, 2)) rows.getChildAt(i).performClick()
        idle()
        v<View>(R.id.menu_delete).performClick()
        idle()
        // Deleting removes the NEW sensor from the database but only marks the READY one REMOVED,
        // and the list keeps just the unselected row.
        assertNull(stored("AA:BB:CC:DD:EE:03"))
        assertEquals(listOf(SensorState.REMOVED, SensorState.READY),
                listOf("01", "02").map { stored("AA:BB:CC:DD:EE:$it")!!.state })
        assertEquals(listOf("Attic"), (0 until rows.childCount).map { row(it)[0] })
    }

    @Test
    fun menuTogglesConnectionAndBannerFollows() {
        // a key store and a broker that never answers keep a connect at CONNECTING
        AwsCertificateHelper(app).saveKeyStore(res("gateway-cert.pem"), res("gateway-key.pem"))
        // ServerSocket(0) listens on a free port and is kept in broker so the socket can be closed
        // after the test.
        System.setProperty("gateway.mqtt.url", "tcp://127.0.0.1:${ServerSocket(0).also { broker = it }.localPort}")
        // Starting offline makes the first toggle a connect.
        GatewayPreferences(app).setConnectionState(ConnectionState.OFFLINE)
        open()
        val menu = v<MaterialToolbar>(R.id.toolbar).menu
        // Compares the state text, the toggle item's title and the banner visibility as strings,
        // so values of different types compare in one list.
        fun shows(state: Int, title: Int, banner: Int) {
            idle()
            assertEquals(listOf(app.getString(state), app.getString(title), "$banner"), listOf(v<TextView>(R.id.text_state).text,
                    menu.findItem(R.id.menu_action_toggle_connection_state).title, v<View>(R.id.layout_banner).visibility).map { "$it" })
        }
        // Sets the sticky battery status before sending the plug broadcast, so anything reacting
        // to the broadcast reads the matching charging state.
        fun power(status: Int, action: String) {
            app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS, status))
            app.sendBroadcast(Intent(action))
        }
        power(BatteryManager.BATTERY_STATUS_DISCHARGING, Intent.ACTION_POWER_DISCONNECTED)
        shows(R.string.txt_offline, R.string.action_go_online, View.GONE)
        assertEquals(View.VISIBLE, v<View>(R.id.layout_no_sensors).visibility)
        menu.performIdentifierAction(R.id.menu_action_toggle_connection_state, 0)
        // Connecting on battery shows the banner; once charging, the banner hides while the state
        // stays at connecting.
        shows(R.string.txt_connecting, R.string.action_go_offline, View.VISIBLE)
        power(BatteryManager.BATTERY_STATUS_CHARGING, Intent.ACTION_POWER_CONNECTED)
        shows(R.string.txt_connecting, R.string.action_go_offline, View.GONE)
        power(BatteryManager.BATTERY_STATUS_DISCHARGING, Intent.ACTION_POWER_DISCONNECTED)
        menu.performIdentifierAction(R.id.menu_action_toggle_connection_state, 0)
        shows(R.string.txt_offline, R.string.action_go_online, View.GONE)
        menu.performIdentifierAction(R.id.menu_action_about, 0)
        v<View>(R.id.fab).performClick()
        assertEquals(listOf(SensorAddActivity::class.java.name, AboutActivity::class.java.name), // latest first
                generateSequence { shadowOf(app).nextStartedActivity }.map { it.component!!.className }.toList())
        // Turning the screen off is expected to make the main screen finish.
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        idle()
        assertTrue(a.isFinishing)
    }
}
