/*
 * Draws the battery dashboard as Compose cards: a circular level dial, a grid of four metric
 * tiles, and a line chart of recent level samples. Every card is wrapped in DepthCard, which gives
 * each one the same shaped gradient surface, border and padding, with colours picked by the dark
 * flag. BatteryHero and MetricGrid turn one Reading into formatted text; a missing number becomes
 * "Unavailable". TrendCard plots a list of TrendPoint values and breaks the line wherever a sample
 * has no level, the segment changes, or the time gap is too large. Charging states are drawn in
 * ChargingGreen throughout.
 */
package com.dorlelix.batterycheck.prototype

import androidx.annotation.DrawableRes
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

val ChargingGreen = Color(0xFFA3C795)
val BateliOrange = Color(0xFFFF792C)

/**
 * Caller modifiers come first, then fillMaxWidth, shadow, background, border and padding. The
 * shadow and gradient use the same 20dp shape, so the shadow follows the rounded corners. The
 * border is drawn over the gradient, and padding comes last so content sits 16dp inside the
 * border. Children are stacked with 8dp gaps.
 */
@Composable
internal fun DepthCard(
    dark: Boolean,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    val shape = RoundedCornerShape(20.dp)
    // Each pair is a dark and a light variant; fill, middle and bottom are the top, centre and
    // bottom stops of the vertical gradient.
    val fill = if (dark) Color(0xFF363E43) else Color(0xFFFFFEFB)
    val middle = if (dark) Color(0xFF252C30) else Color(0xFFF5F2EC)
    val bottom = if (dark) Color(0xFF171D21) else Color(0xFFE6E1D8)
    val stroke = if (dark) Color(0xFF50585E) else Color(0xFFD8D2C7)
    Column(
        modifier = modifier
            .fillMaxWidth()
            .shadow(DepthElevation, shape)
            .background(
                Brush.verticalGradient(listOf(fill, middle, bottom)),
                shape,
            )
            .border(1.dp, stroke, shape)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
        content = content,
    )
}

@Composable
internal fun BatteryHero(reading: Reading, dark: Boolean) {
    val colorScheme = MaterialTheme.colorScheme
    // The arc uses ChargingGreen only when status equals the exact string "Charging"; any other
    // status uses the theme primary colour.
    val progressColor = if (reading.status == "Charging") ChargingGreen else colorScheme.primary
    // The level is formatted with zero decimals and a "%" suffix, so 87.0 becomes "87%"; a null
    // level gives "Unavailable", which is also used in the dial's accessibility text.
    val percentText = reading.percent?.let { "${BatteryMath.formattedNumber(it, 0, Locale.getDefault())}%" }
        ?: "Unavailable"
    DepthCard(dark) {
        Box(
            modifier = Modifier
                .align(Alignment.CenterHorizontally)
                .size(188.dp),
            contentAlignment = Alignment.Center,
        ) {
            val track = if (dark) Color(0xFF151719) else Color(0xFFE3DFD8)
            Canvas(
                modifier = Modifier
                    .fillMaxSize()
                    .semantics { contentDescription = "Battery level: $percentText" },
            ) {
                // The ring is inset 12dp on every side and drawn as a square of the shorter canvas
                // side, so in the 188dp box the ring spans 164dp.
                val inset = 12.dp.toPx()
                val dialSize = size.minDimension - inset * 2
                val topLeft = Offset(inset, inset)
                val arcSize = Size(dialSize, dialSize)
                // The widest ring (15dp) is shifted 2dp down under the track, so a strip of it
                // shows below the track's lower edge.
                drawArc(
                    color = if (dark) Color(0xFF363B40) else Color.White,
                    startAngle = 0f,
                    sweepAngle = 360f,
                    useCenter = false,
                    topLeft = topLeft + Offset(0f, 2.dp.toPx()),
                    size = arcSize,
                    style = Stroke(width = 15.dp.toPx(), cap = StrokeCap.Round),
                )
                drawArc(
                    color = track,
                    startAngle = 0f,
                    sweepAngle = 360f,
                    useCenter = false,
                    topLeft = topLeft,
                    size = arcSize,
                    style = Stroke(width = 13.dp.toPx(), cap = StrokeCap.Round),
                )
                val value = reading.percent
                // A null or zero level draws no progress arc, which leaves only the track.
                if (value != null && value > 0.0) {
                    // The arc starts at the top (-90°) and sweeps clockwise by percent × 3.6, so
                    // 75% sweeps 270°. The level is clamped to 0–100, so values above 100 stop at
                    // a full circle.
                    drawArc(
                        color = progressColor,
                        startAngle = -90f,
                        sweepAngle = value.coerceIn(0.0, 100.0).toFloat() * 3.6f,
                        useCenter = false,
                        topLeft = topLeft,
                        size = arcSize,
                        style = Stroke(width = 11.dp.toPx(), cap = StrokeCap.Round),
                    )
                }
            }
            Column(
                modifier = Modifier.padding(26.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    percentText,
                    fontSize = if (reading.percent == null) 18.sp else 42.sp,
                    fontWeight = FontWeight.Bold,
                )
                DialStatus(reading.status)
                // "Unplugged" and "Unavailable" are shown as they are; any other source is
                // prefixed, so "USB" would read "Plugged · USB".
                Text(
                    if (reading.source == "Unplugged" || reading.source == "Unavailable") {
                        reading.source
                    } else {
                        "Plugged · ${reading.source}"
                    },
                    color = colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

@Composable
private fun DialStatus(status: String) {
    // The infinite transition exists only while status is "Charging"; other statuses get plain
    // static text.
    if (status == "Charging") {
        val transition = rememberInfiniteTransition(label = "Charging pulse")
        // Opacity moves from 0.5 to 1 over 2000ms and then runs back, so one full pulse lasts 4
        // seconds.
        val opacity by transition.animateFloat(
            initialValue = 0.5f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(
                animation = tween(2_000, easing = FastOutSlowInEasing),
                repeatMode = RepeatMode.Reverse,
            ),
            label = "Charging text opacity",
        )
        Text(
            status,
            modifier = Modifier.graphicsLayer { alpha = opacity },
            color = ChargingGreen,
            style = MaterialTheme.typography.bodyMedium,
        )
    } else {
        Text(
            status,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

@Composable
internal fun MetricTile(
    label: String,
    value: String,
    @DrawableRes icon: Int,
    dark: Boolean,
    modifier: Modifier,
    help: MetricExplanation,
) {
    // Each tile keeps its own dialog flag across recompositions, so opening one tile's explanation
    // does not affect the others.
    var showExplanation by remember { mutableStateOf(false) }
    // The 104dp minimum height applies on top of any caller modifier, such as the row weight from
    // MetricGrid.
    DepthCard(dark, modifier.heightIn(min = 104.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // The icon has no content description because the label next to it already names the
            // metric.
            Icon(
                painterResource(icon),
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Text(
                label,
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelMedium,
            )
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            Text(
                value,
                modifier = Modifier.weight(1f),
                fontSize = 18.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // The 48dp size gives the small "i" glyph a full touch target. The spoken label
            // lowercases the help title with the default locale, so a title "Power" is read as
            // "Explain power".
            IconButton(
                onClick = { showExplanation = true },
                modifier = Modifier
                    .size(48.dp)
                    .semantics { contentDescription = "Explain ${help.title.lowercase(Locale.getDefault())}" },
            ) {
                Text(
                    text = "i",
                    color = Color.Black,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
    // The dialog is emitted outside DepthCard and is driven only by showExplanation. Both
    // dismissing it and pressing Close reset the flag.
    if (showExplanation) {
        AlertDialog(
            onDismissRequest = { showExplanation = false },
            confirmButton = {
                RaisedTextButton(onClick = { showExplanation = false }) {
                    Text("Close")
                }
            },
            title = { Text(help.title) },
            text = {
                Column(
                    modifier = Modifier
                        .heightIn(max = 400.dp)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    Text(
                        help.explanation,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            },
        )
    }
}

@Composable
internal fun MetricGrid(reading: Reading, dark: Boolean) {
    // titles, values, icons and the MetricExplanation entries are matched by index. Reordering any
    // one of them without the others pairs a metric with the wrong icon or help text.
    val titles = listOf("Current", "Power", "Voltage", "Temperature")
    val values = listOf(
        reading.current?.let { "${BatteryMath.formattedNumber(it / 1000, 1, Locale.getDefault())} A" } ?: "Unavailable",
        reading.power?.let { "${BatteryMath.formattedNumber(it, 1, Locale.getDefault())} W" } ?: "Unavailable",
        reading.voltage?.let { "${BatteryMath.formattedNumber(it, 1, Locale.getDefault())} V" } ?: "Unavailable",
        reading.temperature?.let { "${BatteryMath.formattedNumber(it, 1, Locale.getDefault())} °C" } ?: "Unavailable",
    )
    val icons = listOf(
        R.drawable.ic_current,
        R.drawable.ic_power,
        R.drawable.ic_voltage,
        R.drawable.ic_temperature,
    )
    val help = MetricExplanation.entries
    // The font scale is read outside BoxWithConstraints so it can be combined with the measured
    // width.
    val fontScale = LocalDensity.current.fontScale
    BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
        // A width under 340dp or a font scale above 1.2 gives one column, otherwise two; a 360dp
        // width at scale 1.0 gives two columns.
        val columns = if (maxWidth < 340.dp || fontScale > 1.2f) 1 else 2
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // chunked groups tile indexes into rows: with 2 columns it yields [0,1] and [2,3];
            // with 1 column it yields four single-tile rows.
            titles.indices.chunked(columns).forEach { rowIndexes ->
                Row(
                    modifier = Modifier,
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    rowIndexes.forEach { index ->
                        MetricTile(
                            label = titles[index],
                            value = values[index],
                            icon = icons[index],
                            dark = dark,
                            modifier = Modifier.weight(1f),
                            help = help[index],
                        )
                    }
                }
            }
        }
    }
}

@Composable
internal fun TrendCard(
    points: List<TrendPoint>,
    dark: Boolean,
    subtitle: String = "Since opening",
    sampleKind: String = "foreground samples",
) {
    val colorScheme = MaterialTheme.colorScheme
    // Only points with a level count toward the two-point minimum for drawing. The span and the
    // time axis still use every point, including ones with no level.
    val numericPoints = points.filter { it.percent != null }
    // The span is whole seconds from the first point to the last, using integer division:
    // 125,400ms gives 125s.
    val span = if (points.size > 1) {
        (points.last().elapsedMillis - points.first().elapsedMillis) / 1_000
    } else {
        0L
    }
    DepthCard(dark) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            CardTitle("Recent trend")
            Text(
                text = subtitle,
                color = colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
        }
        // With fewer than two levelled points there is nothing to connect, so a placeholder
        // replaces the chart and the span caption.
        if (numericPoints.size < 2) {
            Text(
                "Collecting battery level samples…",
                modifier = Modifier.padding(vertical = 20.dp),
                color = colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        } else {
            Row(
                modifier = Modifier,
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                Column(
                    modifier = Modifier
                        .height(76.dp)
                        .padding(end = 8.dp),
                    verticalArrangement = Arrangement.SpaceBetween,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // The two labels are spread to the top and bottom of a 76dp column, so they
                    // line up with the chart's top and bottom grid lines.
                    Text("100%", color = colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
                    Text("0%", color = colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
                }
                Canvas(
                    modifier = Modifier
                        .weight(1f)
                        .height(76.dp)
                        .semantics {
                            contentDescription = "Battery level trend from $sampleKind; gaps are not interpolated"
                        },
                ) {
                    // Five lines at index/4 of the height mark 100%, 75%, 50%, 25% and 0% from top
                    // to bottom.
                    repeat(5) { index ->
                        val y = size.height * index / 4
                        drawLine(
                            colorScheme.outline.copy(alpha = 0.2f),
                            Offset(0f, y),
                            Offset(size.width, y),
                            1.dp.toPx(),
                        )
                    }
                    val start = points.first().elapsedMillis
                    // Time is scaled by the total duration, clamped to at least 1ms so that points
                    // sharing one timestamp do not divide by zero. With a 60s span, a point at 30s
                    // lands at half the width.
                    val duration = (points.last().elapsedMillis - start).coerceAtLeast(1L).toFloat()
                    var previous: TrendPoint? = null
                    var previousOffset: Offset? = null
                    // previous and previousOffset carry the last drawn point between iterations,
                    // so each step can decide whether to join the new point to the last one.
                    points.forEach { point ->
                        val percent = point.percent
                        // A point without a level clears the carried point, so the next levelled
                        // point starts a new line instead of bridging the gap.
                        if (percent == null) {
                            previous = null
                            previousOffset = null
                            return@forEach
                        }
                        val x = ((point.elapsedMillis - start) / duration) * size.width
                        // The level maps to a y position where 100% is the top and 0% is the
                        // bottom. For example, 75% sits a quarter of the height down.
                        val y = (1f - percent.coerceIn(0.0, 100.0).toFloat() / 100f) * size.height
                        val offset = Offset(x, y)
                        val last = previous
                        val lastOffset = previousOffset
                        // Points are joined only when both belong to the same segment and the time
                        // between them is from zero up to RECORDING_GAP_MS. A negative gap, from
                        // points out of order, leaves them unjoined.
                        if (last != null && last.segment == point.segment && lastOffset != null) {
                            val gap = point.elapsedMillis - last.elapsedMillis
                            if (gap in 0..RECORDING_GAP_MS) {
                                val startColor = if (last.charging) ChargingGreen else colorScheme.primary
                                val endColor = if (point.charging) ChargingGreen else colorScheme.primary
                                // The link is split at its midpoint, and each half takes the
                                // charging colour of its own end, so a change in charging state
                                // shows halfway between the two samples.
                                val mid = (lastOffset + offset) / 2f
                                drawLine(
                                    startColor, lastOffset, mid,
                                    strokeWidth = 2.dp.toPx(), cap = StrokeCap.Round,
                                )
                                drawLine(
                                    endColor, mid, offset,
                                    strokeWidth = 2.dp.toPx(), cap = StrokeCap.Round,
                                )
                            }
                        }
                        // Every levelled point gets a 1.5dp dot, even when it is not joined to a
                        // neighbour, so isolated samples still show.
                        val pointColor = if (point.charging) ChargingGreen else colorScheme.primary
                        drawCircle(pointColor, radius = 1.5.dp.toPx(), center = offset)
                        previous = point
                        previousOffset = offset
                    }
                }
            }
            // The seconds are split into minutes and remainder, so 125s reads "2m 5s span".
            Text(
                "${span / 60}m ${span % 60}s span · $sampleKind",
                color = colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}
