/*
 * Holds one battery reading, where the nullable fields may be absent.
 */
package com.dorlelix.batterycheck.prototype

data class SessionSample(
    val time: Long,
    val elapsed: Long,
    val segment: Int,
    val percent: Double?,
    val current: Double?,
    val voltage: Double?,
    val temperature: Double?,
    val status: String,
    val source: String,
    val rawCurrent: Int?,
    val rawVoltage: Int?,
) {
    /**
     * Computed from current and voltage on each access rather than stored.
     */
    val power: Double? get() = BatteryMath.powerWatts(current, voltage)
}
