/*
 * Renders two cards for a recorded session: one with sample counts, durations and first and last
 * battery levels, the other with minimum, maximum and average for current, power and temperature.
 * SessionSummary.from derives the shown figures from the session, and StatisticsRow lays out one
 * metric's three values. Numbers pass through value, which formats with the default locale and
 * falls back to Unavailable, while duration turns milliseconds into an hours, minutes and seconds
 * string.
 */
package com.dorlelix.batterycheck.prototype

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import java.util.Locale

@Composable
fun SessionSummaryCards(session: RecordedSession, dark: Boolean) {
    // The summary is rebuilt from the session on every recomposition of this function.
    val summary = SessionSummary.from(session)
    val colors = MaterialTheme.colorScheme

    DepthCard(dark = dark) {
        CardTitle("Session summary")
        Text("${summary.sampleCount} samples · ${summary.gapCount} observation gaps")
        // A session whose ended is null has no end time yet, so the label says the figure only
        // reaches the last sample.
        Text(
            (if (session.ended == null) {
                "Elapsed to last sample"
            } else {
                "Duration"
            }) + ": ${duration(summary.durationMillis)}",
        )
        Text("Sample span: ${duration(summary.sampleSpanMillis)}")
        Text("First battery level: ${value(summary.firstLevel, 0, "%")}")
        Text("Last battery level: ${value(summary.lastLevel, 0, "%")}")
        Text(
            "Duration includes pauses. Sample span runs from the first to the last reading, including gaps.",
            style = MaterialTheme.typography.bodySmall,
            color = colors.onSurfaceVariant,
        )
    }

    DepthCard(dark = dark) {
        CardTitle("Recorded readings")
        // Scale multiplies each statistic before formatting, so a stored minimum of 1500 is shown
        // as 1.500 A.
        StatisticsRow("Current", summary.current, 3, "A", scale = 1e-3)
        StatisticsRow("Power", summary.power, 3, "W")
        StatisticsRow("Temperature", summary.temperature, 1, "°C")
        Text(
            "Averages use valid samples equally. Missing readings and gaps add no values. " +
                "Current and power retain their signs and describe net battery-side flow.",
            style = MaterialTheme.typography.bodySmall,
            color = colors.onSurfaceVariant,
        )
    }
}

@Composable
private fun StatisticsRow(
    title: String,
    metric: MetricStatistics?,
    digits: Int,
    unit: String,
    scale: Double = 1.0,
) {
    Column {
        // A null metric counts as zero valid samples, and each of its rows then shows Unavailable.
        Text("$title · ${metric?.count ?: 0} valid samples", fontWeight = FontWeight.SemiBold)
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Text("Minimum", Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
            // Null safe calls keep scaling from running on an absent metric or value, so value
            // receives null and shows Unavailable.
            Text(
                value(metric?.minimum?.times(scale), digits, unit),
                Modifier.weight(1f),
                textAlign = TextAlign.End,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Text("Maximum", Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
            Text(
                value(metric?.maximum?.times(scale), digits, unit),
                Modifier.weight(1f),
                textAlign = TextAlign.End,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Text("Sample average", Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
            Text(
                value(metric?.mean?.times(scale), digits, unit),
                Modifier.weight(1f),
                textAlign = TextAlign.End,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * Null, NaN and infinite values all become Unavailable, so a division with no samples never shows
 * as a number.
 */
private fun value(value: Double?, digits: Int, unit: String): String =
    value.takeIf { it?.isFinite() == true }?.let {
        "${BatteryMath.formattedNumber(it, digits, Locale.getDefault())} $unit"
    } ?: "Unavailable"

private fun duration(milliseconds: Long?): String {
    if (milliseconds == null) return "Unavailable"
    // Integer division drops leftover milliseconds, so 3_725_400 becomes 3725 seconds and then "1h
    // 2m 5s", while 59_999 shows as "0m 59s".
    val total = milliseconds / 1_000
    return if (total >= 3_600) {
        "${total / 3_600}h ${total / 60 % 60}m ${total % 60}s"
    } else {
        "${total / 60}m ${total % 60}s"
    }
}
