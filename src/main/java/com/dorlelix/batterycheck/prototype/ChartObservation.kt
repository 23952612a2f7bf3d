/*
 * Holds one chart point: elapsed and clock time, an optional value, a segment number and a
 * charging flag.
 */
package com.dorlelix.batterycheck.prototype

data class ChartObservation(
    val elapsed: Long,
    val time: Long,
    val value: Double?,
    val segment: Int,
    val charging: Boolean,
)
