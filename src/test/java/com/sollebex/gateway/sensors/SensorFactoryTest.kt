/*
 * Unit tests of SensorFactory's two entry points on raw advertisement bytes: detectType classifies
 * a MeasurementDataModel, and createMeasurement builds a SensorReading from it. Every check runs
 * inside checkSucceeds on the ErrorCollector, so one failing sensor type is reported without
 * stopping the others. Xiaomi-family readings build up over several packets in state held by
 * XiaomiBaseModel. That is why each multi-packet case resets it first, and why the last check
 * alters the device bytes to show that the state is kept per device.
 */
package com.sollebex.gateway.sensors

import com.sollebex.gateway.datamodels.MeasurementDataModel
import com.sollebex.gateway.hex
import com.sollebex.gateway.models.SensorReading
import com.sollebex.gateway.ruuvi5
import com.sollebex.gateway.sensors.SensorType.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ErrorCollector

/**
 * MIJIA and MIJIA_BATT are two packets of one device. The reading is incomplete after MIJIA and
 * completes with MIJIA_BATT.
 */
private const val RUUVI3 = "11FF9904035A8132C87D0000000000000BB8"
private const val TEMPO = "0BFF33010D640E10010000E6"
private const val MIJIA = "0201061516 95FE5020AA0101665544332211 0D1004E600F401"
private const val MIJIA_BATT = "0201061216 95FE5020AA0102665544332211 0A10015D"

class SensorFactoryTest {
    /**
     * Gathers failures from each checkSucceeds block, so later cases still run after one fails.
     */
    @get:Rule val errors = ErrorCollector()

    /**
     * Builds an advertisement from a fixed MAC with RSSI -70 and time 1000. The name is null in
     * the RuuviTag and Tempo Disc cases.
     */
    private fun adv(data: String, name: String?) = MeasurementDataModel(name, "11:22:33:44:55:66", -70, hex(data), 1000L)

    // Every source of the reading as QUANTITY=value unit, values rounded to hundredths
    private fun show(r: SensorReading) = r.getSources().joinToString(" ") { q ->
        "$q=${r.getValue(q)?.let { Math.round(it * 100) / 100.0 }}${r.getUnit(q) ?: ""}" }

    // Packets (split by "|") of one device in turn: each is detected as type, only the last
    // completes the reading, whose values and units are want
    private fun decodes(type: SensorType, name: String?, packets: String, want: String, what: String = "$type") =
        errors.checkSucceeds {
            // Clears the per-device Xiaomi state so that packets left from an earlier case cannot
            // complete this one.
            XiaomiBaseModel.reset()
            val ps = packets.split("|")
            var r: SensorReading? = null
            ps.forEachIndexed { i, p ->
                assertEquals("$what packet $i type", type, SensorFactory.detectType(adv(p, name)))
                r = SensorFactory.createMeasurement(adv(p, name))
                // isComplete is read through r?, so a null reading on any packet also fails this
                // check.
                assertEquals("$what packet $i complete", i == ps.lastIndex, r?.isComplete())
            }
            // r is set on every packet, and split always yields at least one part, so the !! holds
            // once the loop has run.
            assertEquals(what, want, show(r!!))
        }

    @Test
    fun decodesEachSensorType() {
        decodes(RUUVITAG, null, ruuvi5(),
            "TEMPERATURE=25.0℃ HUMIDITY=50.0% PRESSURE=101325.0Pa BATTERY=3000.0mV MOVEMENT=42.0", "RUUVITAG format 5")
        // Invalid markers leave values out; battery 0x3FF + 1600 = 2623 mV is a real value
        decodes(RUUVITAG, null, "0201061BFF990405EC78FFFFFFFF0000000000007FF6FF0001112233445566",
            "TEMPERATURE=-25.0℃ HUMIDITY=null% PRESSURE=nullPa BATTERY=2623.0mV MOVEMENT=null", "RUUVITAG format 5 markers")
        // Format 3 has the same RUUVITAG type as format 5. The what label tells the two cases
        // apart in failure messages.
        decodes(RUUVITAG, null, RUUVI3, "TEMPERATURE=-1.5℃ HUMIDITY=45.0% PRESSURE=101325.0Pa BATTERY=3000.0mV", "RUUVITAG format 3")
        // The IBS, Xiaomi, Qingping, SensorPush and Govee cases pass an advertised name, unlike
        // the RuuviTag and Tempo Disc cases.
        decodes(IBS_TH1, "sps", "0AFF2909881300F7406408", "TEMPERATURE=23.45℃ HUMIDITY=50.0% BATTERY=100.0%")
        decodes(IBS_P01, "tps", "0AFF9CFF000000C4085008", "TEMPERATURE=-1.0℃ HUMIDITY=null% BATTERY=80.0%")
        // Both Mijia packets are detected as XIAOMI_MIJIA, but the reading is complete only after
        // the second one, whose expected values include the battery.
        decodes(XIAOMI_MIJIA, "MJ_HT_V1", "$MIJIA|$MIJIA_BATT", "TEMPERATURE=23.0℃ HUMIDITY=50.0% BATTERY=93.0%")
        // MiFlora takes four packets, and the reading is complete only on the fourth.
        decodes(MIFLORA, "Flower care", "141695FE71209800016655443322980D041002E600|151695FE71209800026655443322980D071003E80300|" +
            "131695FE71209800036655443322980D0810011E|141695FE71209800046655443322980D091002F401",
            "TEMPERATURE=23.0℃ ILLUMINANCE=1000.0lx MOISTURE=30.0% CONDUCTIVITY=500.0µS/cm")
        decodes(XIAOMI_ROPOT, "ropot", "131695FE71205D010166554433225D0D0810011E|141695FE71205D010266554433225D0D091002F401",
            "MOISTURE=30.0% CONDUCTIVITY=500.0µS/cm")
        decodes(XIAOMI_LYWSD02, "LYWSD02", "131695FE50205B040166554433225B0410021AFF|131695FE50205B040266554433225B061002F401",
            "TEMPERATURE=-23.0℃ HUMIDITY=50.0%")
        decodes(QINGPING_CGG1, "Qingping Temp & RH M", "0201061416CDFD88161122334455660104E100F40102015A",
            "TEMPERATURE=22.5℃ HUMIDITY=50.0% BATTERY=90.0%")
        // Temperature is signed: FFFF is -0.1, not 6553.5
        decodes(QINGPING_CGG1, "Qingping Temp & RH M", "1116CDFD88161122334455660104FFFFF401",
            "TEMPERATURE=-0.1℃ HUMIDITY=50.0% BATTERY=null%", "QINGPING_CGG1 below zero")
        decodes(TEMPO_DISC_TEMPERATURE, null, TEMPO, "TEMPERATURE=23.0℃ BATTERY=100.0%")
        decodes(TEMPO_DISC_3_IN_1, null, "0DFF330117550E100100FF9C0258", "TEMPERATURE=-10.0℃ HUMIDITY=60.0% BATTERY=85.0%")
        decodes(TEMPO_DISC_4_IN_1, null, "0FFF33011B5A0E10010000E602582797",
            "TEMPERATURE=23.0℃ HUMIDITY=60.0% PRESSURE=101350.0Pa BATTERY=90.0%")
        decodes(SENSORPUSH, "s", "05FF2B179705", "TEMPERATURE=23.0℃ HUMIDITY=50.0%")
        // The Govee cases differ in name prefix. The walk test shows that a GVH name with an
        // unlisted model number gives UNKNOWN.
        decodes(GOVEE_H5075, "GVH5075_1234", "02010609FF88EC000397C06400", "TEMPERATURE=23.5℃ HUMIDITY=45.6% BATTERY=100.0%")
        decodes(GOVEE_H5072, "GVH5072_ABCD", "09FF88EC0080C5A85000", "TEMPERATURE=-5.0℃ HUMIDITY=60.0% BATTERY=80.0%")
        decodes(GOVEE_H5074, "Govee_H5074_ABCD", "0AFF88EC00290988136402", "TEMPERATURE=23.45℃ HUMIDITY=50.0% BATTERY=100.0%")
    }

    @Test
    fun rulesOfTheAdvertisementWalk() {
        // The rows cover a name that vetoes otherwise valid data, length bytes that are zero or
        // run past the data, the IBS-TH1 CRC checked in format 0 but not in format 1, and unknown
        // Ruuvi or Tempo Disc formats that let the walk go on to the next structure.
        listOf(
            Triple("wrong name drops the whole advertisement", "MJ_HT_V2", "$MIJIA $RUUVI3") to UNKNOWN,
            Triple("Govee name of no known model", "GVH5079_1234", "09FF88EC000397C06400") to UNKNOWN,
            Triple("zero length byte stops parsing", null, "020106 00 $RUUVI3") to UNKNOWN,
            Triple("overrunning length byte stops parsing", null, "12" + RUUVI3.drop(2)) to UNKNOWN,
            Triple("IBS-TH1 format 0 with a bad CRC", "sps", "0AFF2909881300F7416408") to UNKNOWN,
            Triple("IBS-TH1 format 1 passes a bad CRC", "sps", "0AFF2909881301F7406408") to IBS_TH1,
            Triple("unknown Ruuvi format falls through", null, "04FF990404 $TEMPO") to TEMPO_DISC_TEMPERATURE,
            Triple("unknown Tempo Disc format falls through", null, "04FF33010E $RUUVI3") to RUUVITAG,
            Triple("unknown advertisement", "phone", "0201060303AAFE") to UNKNOWN
        ).forEach { (row, type) -> errors.checkSucceeds {
            val a = adv(row.third, row.second)
            assertEquals(row.first, type, SensorFactory.detectType(a))
            // For UNKNOWN rows createMeasurement must also return null. For recognised rows only
            // detection is checked.
            if (type == UNKNOWN) assertNull(row.first, SensorFactory.createMeasurement(a))
        } }
        // Xiaomi values are kept per device: another MAC's battery completes nothing
        errors.checkSucceeds {
            XiaomiBaseModel.reset()
            SensorFactory.createMeasurement(adv(MIJIA, "MJ_HT_V1"))
            // The !! requires a reading to come back for the other device, one that is still
            // incomplete.
            assertFalse("Xiaomi packet of another device", SensorFactory.createMeasurement(
                adv(MIJIA_BATT.replace("665544332211", "665544332212"), "MJ_HT_V1"))!!.isComplete())
        }
    }
}
