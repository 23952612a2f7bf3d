/*
 * Pairs each battery metric shown by the app with a display title and a long plain-text help
 * explanation. Each explanation is a raw string literal passed through trimIndent, which removes
 * the shared leading indentation and the blank first and last lines, so the stored text starts
 * flush-left. Inside the text, blank lines separate paragraphs, and each paragraph after the first
 * opens with a short heading line. The enum is internal, so it is visible only within its module.
 */
package com.dorlelix.batterycheck.prototype

/**
 * Both values are fixed when the enum class is initialised, so trimIndent runs once per constant
 * rather than on each read of explanation.
 */
internal enum class MetricExplanation(val title: String, val explanation: String) {
    /**
     * The sign example follows the stated conversion: −420 mA ÷ 1,000 = −0.42 A, which the
     * one-decimal display rounds to −0.4 A. Reading microamps as milliamps would make the value
     * 1,000 times larger.
     */
    CURRENT(
        title = "Device current",
        explanation = """
            Current describes the flow of electric charge into or out of the battery. Live displays amps (A) with one decimal; 1 A equals 1,000 milliamps (mA). Diagnostic logs and CSV exports retain milliamps and greater precision.

            Direction
            Android’s convention is positive for net current entering the battery and negative for net current leaving it. For example, −420 mA is −0.42 A, shown as −0.4 A on Live. Manufacturer reporting and unit interpretation still need to be checked on the device.

            Why it changes
            This is net battery current. Charging and the device’s own consumption both affect it, including screen brightness, active apps and radio activity. It is not a direct measurement at the charger’s USB port.

            Units and availability
            Android specifies microamps (µA), which Bateli converts to mA. The manual Device mA setting is for validated device reporting. A unit mismatch changes the result by a factor of 1,000. Unsupported readings remain unavailable; refresh frequency depends on the device.
        """.trimIndent(),
    ),

    /**
     * The worked example matches the formula in the text: −420 × 3.93 = −1,650.6, and dividing by
     * 1,000 gives −1.6506 W, quoted as about −1.65 W.
     */
    POWER(
        title = "Net battery power",
        explanation = """
            Power describes the rate at which energy flows. Bateli calculates net battery-side power in watts (W) from battery current and voltage.

            Calculation
            Power (W) = current (mA) × voltage (V) ÷ 1,000. For example, −420 mA at 3.93 V gives approximately −1.65 W.

            Direction
            With Android’s current convention, positive means net power entering the battery and negative means net power leaving it. The result follows the current reading’s sign and selected unit interpretation.

            What it measures
            This is a battery-side calculation, not charger-rated wattage, USB output or wall-socket draw. The device can consume power while charging, and losses occur between the charger and battery.

            Understanding the result
            An unavailable current or voltage means there is no valid power result. Incorrect current units affect power by the same factor. Watts describe a rate; watt-hours (Wh) describe energy accumulated over time.
        """.trimIndent(),
    ),

    /**
     * Its example uses the same pair of values as POWER, giving magnitude only: 3.93 V × 0.420 A =
     * 1.6506 W, so both texts agree on about 1.65 W.
     */
    VOLTAGE(
        title = "Battery voltage",
        explanation = """
            Voltage describes the electrical potential difference across the battery. Bateli displays Android’s reported value in volts (V).

            Understanding the number
            A value such as 3.93 V is the reported battery voltage at that moment. It is distinct from the voltage at a charger’s USB connection.

            How to use it
            Read it alongside battery percentage, current and charging state. One voltage reading cannot establish battery health, remaining runtime or full-charge capacity.

            Its role in power
            Bateli combines voltage and current to calculate net battery power. For example, 3.93 V × 0.420 A gives about 1.65 W; the current direction determines the sign.

            Availability
            The value depends on the device’s battery reporting. Unsupported readings remain unavailable. Decimal places do not guarantee equivalent sensor accuracy.
        """.trimIndent(),
    ),

    /**
     * Unlike the other entries, this text gives no calculation and states that no universal
     * temperature threshold is applied.
     */
    TEMPERATURE(
        title = "Battery temperature",
        explanation = """
            This is the battery temperature reported by Android, displayed in degrees Celsius (°C), for example 31.2 °C.

            What is being measured
            This is a battery reading, not CPU temperature, room temperature or the temperature of every part of the phone.

            How to use it
            Compare readings over time alongside charging state and device use. A single number does not explain a change or establish battery health.

            Device context
            Sensor support, placement and refresh behaviour depend on the device. Bateli does not use a universal threshold to declare every phone safe or unsafe. Follow your manufacturer’s guidance.

            Availability and precision
            Unsupported readings remain unavailable. A decimal display does not imply sensor accuracy to that decimal place, and temperature may update less frequently than other metrics.
        """.trimIndent(),
    ),
}
