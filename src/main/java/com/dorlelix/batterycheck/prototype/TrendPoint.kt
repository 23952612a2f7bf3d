/*
 * Pairs an elapsed time with an optional percent, segment and charging flag.
 */
package com.dorlelix.batterycheck.prototype

data class TrendPoint(
    val elapsedMillis: Long,
    val percent: Double?,
    val segment: Int,
    val charging: Boolean = false
)
