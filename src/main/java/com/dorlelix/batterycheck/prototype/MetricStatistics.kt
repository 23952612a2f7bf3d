/*
 * Holds a sample count with the minimum, maximum and mean of one metric.
 */
package com.dorlelix.batterycheck.prototype

data class MetricStatistics(
    val count: Int,
    val minimum: Double,
    val maximum: Double,
    val mean: Double,
)
