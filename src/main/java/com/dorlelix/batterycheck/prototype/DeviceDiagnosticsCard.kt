/*
 * Shows a card of secondary battery details taken from a Reading. It lists the formatted average
 * current and power, the raw current values and the Android health category, and it has a Share
 * button that can be disabled.
 */
package com.dorlelix.batterycheck.prototype

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import java.util.Locale

@Composable
fun DeviceDiagnosticsCard(
    reading: Reading, currentUnit: CurrentUnit, dark: Boolean, deviceDescription: String,
    shareEnabled: Boolean, onShare: () -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    DepthCard(dark = dark) {
        CardTitle("Device diagnostics")
        Text(deviceDescription)
        // Microamp sources get three decimals, so 1234 µA shows as 1.234 mA, while milliamp
        // sources show whole numbers.
        Text("Average current: ${value(reading.average, if (currentUnit == CurrentUnit.MICROAMPS) 3 else 0, "mA")}")
        Text("Raw current: ${reading.rawCurrent ?: "Unavailable"}")
        Text("Raw average: ${reading.rawAverage ?: "Unavailable"}")
        // Watts times 1000 gives milliwatts, so 2.5 W shows as 2500 mW.
        Text("Net battery power: ${value(reading.power?.times(1_000.0), 0, "mW")}")
        Text("Android health category: ${reading.health}")
        Text("Health is an Android status category, not a capacity or battery-health percentage.", color = colors.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        RaisedButton(onShare, Modifier.fillMaxWidth(), enabled = shareEnabled) { Text("Share") }
    }
}

/**
 * Null, NaN and infinite values all show as Unavailable; any other value gets digits formatted in
 * the device locale, followed by its unit.
 */
private fun value(number: Double?, decimals: Int, unit: String) =
    number?.takeIf { it.isFinite() }?.let { "${BatteryMath.formattedNumber(it, decimals, Locale.getDefault())} $unit" } ?: "Unavailable"
