/*
 * Picks one chartable quantity from a sample, along with its display label and unit.
 */
package com.dorlelix.batterycheck.prototype

import kotlin.math.abs

enum class SessionMetric(val label: String, val unit: String) {
    CURRENT("Current", "A"),
    POWER("Power", "W"),
    VOLTAGE("Voltage", "V"),
    TEMPERATURE("Temperature", "°C"),
    ;

    /**
     * Current is divided by 1,000, so 1500 gives 1.5 A; the final filter drops infinite and NaN
     * results.
     */
    fun value(sample: SessionSample): Double? = when (this) {
        CURRENT -> sample.current?.let { it / 1_000.0 }
        POWER -> sample.power
        VOLTAGE -> sample.voltage
        TEMPERATURE -> sample.temperature
    }?.takeIf { abs(it) <= Double.MAX_VALUE }
}
