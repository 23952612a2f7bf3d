/*
 * Draws a card that charts one recorded session for a metric the user picks, with a line plot of
 * valid readings on a Compose Canvas. The metric choice is saved per session, and the SessionChart
 * built from the samples supplies the value range, the observations, the x positions and the
 * connect rule. Each observation is placed by observationPoint. A segment links two points only
 * when SessionChart.connects allows it. Below the plot, the card shows the first and last times,
 * the sample span and the valid-reading count.
 */
package com.dorlelix.batterycheck.prototype

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable
internal fun SessionChartCard(session: RecordedSession, dark: Boolean) {
    // The enum constant name is held as a String so rememberSaveable can store it. Keying on
    // session.id resets the choice to CURRENT when another session is shown.
    var selected by rememberSaveable(session.id) { mutableStateOf("CURRENT") }
    val metric = SessionMetric.valueOf(selected)
    // The chart is rebuilt only when the samples or the metric change, not on every recomposition.
    val chart = remember(session.samples, metric) { SessionChart.from(session.samples, metric) }
    val colors = MaterialTheme.colorScheme
    // Keys are the display labels, the same strings handed to SegmentedChoices as options.
    val icons = mapOf("Current" to R.drawable.ic_current,"Power" to R.drawable.ic_power,"Voltage" to R.drawable.ic_voltage,"Temperature" to R.drawable.ic_temperature)

    DepthCard(dark) {
        CardTitle("Session chart")
        // The control reports a label, which is mapped back to its entry and stored by name. first
        // throws NoSuchElementException if no label matches.
        SegmentedChoices(SessionMetric.entries.map { it.label }, metric.label, icons = icons) { label ->
            selected = SessionMetric.entries.first { it.label == label }.name
        }
        Text("${metric.label} · ${metric.unit}", fontWeight = FontWeight.SemiBold)
        val range = chart.range
        if (range == null) {
            Text("No valid ${metric.label.lowercase(Locale.getDefault())} readings in this session.", color = colors.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        } else {
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                // The column has the canvas's 120dp height, so SpaceBetween puts the maximum label
                // at the top edge and the minimum at the bottom.
                Column(
                    Modifier.height(120.dp).padding(end = 8.dp),
                    verticalArrangement = Arrangement.SpaceBetween,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(number(range.maximum), color = colors.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
                    Text(number(range.minimum), color = colors.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
                }
                Canvas(Modifier.weight(1f).height(120.dp).semantics(mergeDescendants = false) {
                    contentDescription = "${metric.label} in ${metric.unit}: ${chart.validCount} valid recorded samples, range ${number(range.minimum)} to ${number(range.maximum)}; missing readings and observation gaps are not connected"
                }) {
                    val inset = 3.dp.toPx()
                    // Five evenly spaced grid lines. With a height of 120px and an inset of 3px
                    // they fall at y 3, 31.5, 60, 88.5 and 117.
                    for (i in 0..4) {
                        val y = inset + (size.height - inset * 2) * i / 4f
                        drawLine(colors.outline.copy(alpha = 0.2f), Offset(inset, y), Offset(size.width - inset, y), strokeWidth = 1.dp.toPx())
                    }
                    // A zero baseline is drawn only when the range spans both signs. Otherwise
                    // zero would land outside the plot.
                    if (range.minimum < 0 && range.maximum > 0) {
                        val y = inset + (1f - range.fraction(0.0).toFloat()) * (size.height - inset * 2)
                        drawLine(colors.onSurfaceVariant.copy(alpha = 0.5f), Offset(inset, y), Offset(size.width - inset, y), strokeWidth = 1.dp.toPx())
                    }
                    var previous: ChartObservation? = null
                    chart.observations.forEach { observation ->
                        if (observation.value == null) {
                            // A missing reading still becomes previous, so the next valid point is
                            // checked against it instead of the last drawn point.
                            previous = observation
                            return@forEach
                        }
                        val point = observationPoint(inset, chart, range, observation)
                        val prior = previous
                        if (prior != null && SessionChart.connects(prior, observation)) {
                            // Each half of the segment takes the colour of the sample it starts from.
                            val priorPoint = observationPoint(inset, chart, range, prior)
                            // The midpoint where the colour may switch between the two samples'
                            // charging states.
                            val middle = Offset((priorPoint.x + point.x) / 2f, (priorPoint.y + point.y) / 2f)
                            drawLine(if (prior.charging) ChargingGreen else colors.primary, priorPoint, middle, strokeWidth = 2.dp.toPx(), cap = StrokeCap.Round)
                            drawLine(if (observation.charging) ChargingGreen else colors.primary, middle, point, strokeWidth = 2.dp.toPx(), cap = StrokeCap.Round)
                        }
                        // Every valid point gets a dot, so a sample with no drawn segment stays
                        // visible.
                        drawCircle(if (observation.charging) ChargingGreen else colors.primary, 2.dp.toPx(), point)
                        previous = observation
                    }
                }
            }
        }
        // The times come from the first and last observations, including ones whose value is
        // missing.
        if (chart.observations.isNotEmpty()) {
            Text(
                "First: ${time(chart.observations.first().time)}\nLast: ${time(chart.observations.last().time)}",
                color = colors.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall
            )
        }
        // The span is truncated to whole seconds. For example, 125,400 ms gives 125 s, shown as
        // "2m 5s".
        val span = chart.spanMillis / 1000
        Text("${span / 60}m ${span % 60}s sample span · ${chart.validCount}/${session.samples.size} valid readings",
            color = colors.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
        Text("Time runs left to right across the full sample span. Scale adjusts to recorded values. Green: " +
            "Charging; orange: other states. Gaps and unavailable readings break the line.",
            color = colors.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * Two decimals, formatted for the device locale.
 */
private fun number(value: Double) = BatteryMath.formattedNumber(value, 2, Locale.getDefault())

private fun DrawScope.observationPoint(inset: Float, chart: SessionChart, range: ChartRange, observation: ChartObservation): Offset {
    // The usable width is clamped at zero, so a canvas narrower than twice the inset does not
    // invert the x mapping.
    val x = inset + chart.xFraction(observation.elapsed).toFloat() * (size.width - inset * 2).coerceAtLeast(0f)
    // Subtracting the fraction from 1 flips the axis, so larger values draw higher. The !! throws
    // if the observation has no value.
    val y = inset + (1f - range.fraction(observation.value!!).toFloat()) * (size.height - inset * 2).coerceAtLeast(0f)
    return Offset(x, y)
}

/**
 * A new formatter is made on each call. The value is read as epoch milliseconds in the default
 * time zone.
 */
private fun time(value: Long) = SimpleDateFormat("dd MMM · HH:mm:ss", Locale.getDefault()).format(Date(value))
