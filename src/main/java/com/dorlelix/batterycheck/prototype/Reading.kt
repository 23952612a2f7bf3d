/*
 * Holds one battery snapshot: converted values, the raw integers behind them and the assumed
 * current unit.
 */
package com.dorlelix.batterycheck.prototype

data class Reading(
    val time: String = "",
    val percent: Double? = null,
    val status: String = "Waiting for Android",
    val source: String = "Unavailable",
    val current: Double? = null,
    val average: Double? = null,
    val voltage: Double? = null,
    val temperature: Double? = null,
    val health: String = "Unavailable",
    val rawCurrent: Int? = null,
    val rawVoltage: Int? = null,
    val rawAverage: Int? = null,
    val currentUnit: CurrentUnit = CurrentUnit.MICROAMPS
) {
    /**
     * Because this is a getter in the class body, power is recomputed on each access and is left
     * out of equals, copy and toString.
     */
    val power get() = BatteryMath.powerWatts(current, voltage)
    /**
     * Null fields print as the text null, for example level=null%.
     */
    fun logLine() = "$time | $status | source=$source | level=$percent% | current=$current mA | average=$average mA | voltage=$voltage V | temperature=$temperature C | health=$health | power=$power W | rawCurrent=$rawCurrent | rawAverage=$rawAverage | assumedUnit=$currentUnit | rawVoltage=$rawVoltage mV"
}
