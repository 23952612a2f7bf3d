/*
 * Converts raw battery numbers into percent, milliamps, volts and watts, returning null for inputs
 * it treats as invalid, and formats numbers to fixed decimals.
 */
package com.dorlelix.batterycheck.prototype

import java.util.Locale
import kotlin.math.pow
import kotlin.math.round

object BatteryMath {
    fun percentage(level: Int, scale: Int): Double? =
        if (scale <= 0 || level < 0 || level > scale) null else level * 100.0 / scale

    /**
     * Int.MIN_VALUE marks an unsupported reading; microamp input is divided by 1000, so -250000
     * gives -250.0 mA.
     */
    fun currentMilliAmps(raw: Int, unit: CurrentUnit = CurrentUnit.MICROAMPS): Double? =
        if (raw == Int.MIN_VALUE) null else raw / if (unit == CurrentUnit.MICROAMPS) 1_000.0 else 1.0
    fun formattedNumber(value: Double, decimals: Int, locale: Locale): String {
        val factor = 10.0.pow(decimals)
        // kotlin.math.round sends ties to even, so 2.5 with 0 decimals gives 2.0.
        val rounded = round(value * factor) / factor
        // Turns -0.0 into 0.0 so no "-0" is shown
        val normalized = if (rounded == 0.0) 0.0 else rounded
        return "%.${decimals}f".format(locale, normalized)
    }
    fun voltageVolts(rawMilliVolts: Int): Double? = if (rawMilliVolts <= 0) null else rawMilliVolts / 1_000.0
    /**
     * mA times V gives mW, so 500 mA at 4.0 V is 2.0 W.
     */
    fun powerWatts(currentMilliAmps: Double?, voltageVolts: Double?): Double? =
        if (currentMilliAmps == null || voltageVolts == null) null else currentMilliAmps * voltageVolts / 1_000.0
}
