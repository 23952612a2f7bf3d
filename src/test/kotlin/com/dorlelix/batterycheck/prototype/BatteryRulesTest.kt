package com.dorlelix.batterycheck.prototype

import android.content.Context
import android.content.Intent
import android.os.BatteryManager
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BatteryRulesTest {
    private val reader = BatteryReader(app)
    private fun intent(extra: String, value: Int) = Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(extra, value)

    @Test
    fun readerMapsStatusSourceAndHealthCodesAndUnknownCodesToUnavailable() {
        val statuses = mapOf(
            BatteryManager.BATTERY_STATUS_DISCHARGING to "Discharging", BatteryManager.BATTERY_STATUS_FULL to "Full",
            BatteryManager.BATTERY_STATUS_NOT_CHARGING to "Connected · not charging", BatteryManager.BATTERY_STATUS_UNKNOWN to "Unavailable",
        )
        statuses.forEach { (code, text) -> assertEquals(text, reader.read(intent(BatteryManager.EXTRA_STATUS, code), CurrentUnit.MICROAMPS).status) }
        val sources = mapOf(0 to "Unplugged", BatteryManager.BATTERY_PLUGGED_AC to "AC", BatteryManager.BATTERY_PLUGGED_WIRELESS to "Wireless", BatteryManager.BATTERY_PLUGGED_DOCK to "Unavailable")
        sources.forEach { (code, text) -> assertEquals(text, reader.read(intent(BatteryManager.EXTRA_PLUGGED, code), CurrentUnit.MICROAMPS).source) }
        val health = mapOf(BatteryManager.BATTERY_HEALTH_OVERHEAT to "Overheating", BatteryManager.BATTERY_HEALTH_COLD to "Cold", BatteryManager.BATTERY_HEALTH_UNKNOWN to "Unavailable")
        health.forEach { (code, text) -> assertEquals(text, reader.read(intent(BatteryManager.EXTRA_HEALTH, code), CurrentUnit.MICROAMPS).health) }
    }

    @Test
    fun readerWithoutDataGivesUnavailableAndScalesWhatItHas() {
        val none = reader.read(null, CurrentUnit.MICROAMPS)
        assertEquals(Triple(null, "Unavailable", "Unavailable"), Triple(none.percent, none.status, none.source))
        assertNull(none.voltage ?: none.temperature ?: none.current)
        val manager = app.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
        shadowOf(manager).setIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW, 1_500)
        shadowOf(manager).setIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_AVERAGE, Int.MIN_VALUE)
        val some = reader.read(
            intent(BatteryManager.EXTRA_TEMPERATURE, -55).putExtra(BatteryManager.EXTRA_VOLTAGE, 0)
                .putExtra(BatteryManager.EXTRA_LEVEL, 50).putExtra(BatteryManager.EXTRA_SCALE, 200),
            CurrentUnit.MILLIAMPS,
        )
        assertEquals(listOf(25.0, 1_500.0, -5.5), listOf(some.percent, some.current, some.temperature))
        assertNull(some.voltage ?: some.average)
        assertEquals(1.5, reader.read(null, CurrentUnit.MICROAMPS).current)
    }

    @Test
    fun mathEdges() {
        assertNull(BatteryMath.percentage(5, 0) ?: BatteryMath.percentage(-1, 100) ?: BatteryMath.percentage(101, 100))
        assertEquals(100.0, BatteryMath.percentage(100, 100))
        assertNull(BatteryMath.currentMilliAmps(Int.MIN_VALUE))
        assertEquals(-250.0, BatteryMath.currentMilliAmps(-250_000))
        assertEquals(-250_000.0, BatteryMath.currentMilliAmps(-250_000, CurrentUnit.MILLIAMPS))
        assertEquals("0.0", BatteryMath.formattedNumber(-0.04, 1, Locale.US))
        assertEquals("-1,7", BatteryMath.formattedNumber(-1.6506, 1, Locale.GERMANY))
        assertNull(BatteryMath.voltageVolts(-1) ?: BatteryMath.powerWatts(null, 3.9) ?: BatteryMath.powerWatts(-420.0, null))
        assertEquals(-1.6506, BatteryMath.powerWatts(-420.0, 3.93)!!, 1e-9)
    }
}
