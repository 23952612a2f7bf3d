/*
 * Builds one Reading from the BatteryManager current properties and the battery extras of a given
 * Intent. Each raw value goes through BatteryMath, which turns missing or unsupported input into
 * null. Unknown status, source and health codes become "Unavailable". Raw current, average and
 * voltage are kept beside the converted values. A null intent leaves every intent-derived field
 * null or "Unavailable".
 */
package com.dorlelix.batterycheck.prototype

import android.content.Context
import android.content.Intent
import android.os.BatteryManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class BatteryReader(private val context: Context) {
    // Int.MIN_VALUE means the property is not supported
    private fun property(manager: BatteryManager, id: Int): Int? =
        try { manager.getIntProperty(id).takeIf { it != Int.MIN_VALUE } } catch (_: RuntimeException) { null }

    fun read(intent: Intent?, unit: CurrentUnit): Reading {
        val manager = context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
        val rawCurrent = property(manager, BatteryManager.BATTERY_PROPERTY_CURRENT_NOW)
        val rawAverage = property(manager, BatteryManager.BATTERY_PROPERTY_CURRENT_AVERAGE)
        // A missing voltage extra defaults to -1, which BatteryMath.voltageVolts rejects because
        // it refuses values at or below zero.
        val rawVoltage = intent?.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1)
        // This value is in tenths of a degree and is divided by 10 below, so 253 becomes 25.3.
        val rawTemperature = intent?.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, Int.MIN_VALUE)?.takeIf { it != Int.MIN_VALUE }
        // With a null intent the subject is null and matches no constant, so the else branch
        // applies.
        val status = when (intent?.getIntExtra(BatteryManager.EXTRA_STATUS, -1)) {
            BatteryManager.BATTERY_STATUS_CHARGING -> "Charging"
            BatteryManager.BATTERY_STATUS_DISCHARGING -> "Discharging"
            BatteryManager.BATTERY_STATUS_FULL -> "Full"
            BatteryManager.BATTERY_STATUS_NOT_CHARGING -> "Connected · not charging"
            else -> "Unavailable"
        }
        // 0 means running on battery; the -1 default and any unlisted plug code fall through to
        // Unavailable.
        val source = when (intent?.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1)) {
            0 -> "Unplugged"
            BatteryManager.BATTERY_PLUGGED_AC -> "AC"
            BatteryManager.BATTERY_PLUGGED_USB -> "USB"
            BatteryManager.BATTERY_PLUGGED_WIRELESS -> "Wireless"
            else -> "Unavailable"
        }
        val health = when (intent?.getIntExtra(BatteryManager.EXTRA_HEALTH, -1)) {
            BatteryManager.BATTERY_HEALTH_GOOD -> "Good"
            BatteryManager.BATTERY_HEALTH_OVERHEAT -> "Overheating"
            BatteryManager.BATTERY_HEALTH_DEAD -> "Dead"
            BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE -> "Overvoltage"
            BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE -> "Failure"
            BatteryManager.BATTERY_HEALTH_COLD -> "Cold"
            else -> "Unavailable"
        }
        return Reading(
            time = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date()),
            percent = BatteryMath.percentage(intent?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1, intent?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1),
            status = status,
            source = source,
            current = rawCurrent?.let { BatteryMath.currentMilliAmps(it, unit) },
            average = rawAverage?.let { BatteryMath.currentMilliAmps(it, unit) },
            voltage = rawVoltage?.let(BatteryMath::voltageVolts),
            temperature = rawTemperature?.let { it / 10.0 },
            health = health,
            rawCurrent = rawCurrent,
            rawVoltage = rawVoltage,
            rawAverage = rawAverage,
            currentUnit = unit,
        )
    }
}
