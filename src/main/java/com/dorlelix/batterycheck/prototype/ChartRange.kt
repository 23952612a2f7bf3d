/*
 * Maps a value to its position between minimum and maximum, clamped to 0..1.
 */
package com.dorlelix.batterycheck.prototype

data class ChartRange(val minimum: Double, val maximum: Double) {
    /**
     * For the range 0..200, a value of 50 gives 0.25 and 250 gives 1.0.
     */
    fun fraction(value: Double): Double = ((value - minimum) / (maximum - minimum)).coerceIn(0.0, 1.0)
}
