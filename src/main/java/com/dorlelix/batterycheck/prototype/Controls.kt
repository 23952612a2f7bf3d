/*
 * Builds the app's raised-looking controls in Compose: pill-shaped buttons, a toggle switch drawn
 * on a Canvas, and a segmented selector that lays its options out in an equal-width grid. Depth
 * comes from one shared shadow elevation applied through modifiers, not from Material button
 * elevation. The selector draws each option with a private cell composable and passes the chosen
 * label string to a callback. The tab bar is a fixed three-label use of the selector that
 * translates between page names and tab labels.
 */
package com.dorlelix.batterycheck.prototype

import android.content.res.Configuration
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

val DepthElevation = 5.dp
val ControlSpacing = 12.dp
/**
 * Minimum control height. The segmented grid also uses it as the floor for cell height, including
 * when there are no options.
 */
val ControlMinHeight = 56.dp
private val ControlContentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp)
/**
 * A fifty percent corner radius makes every button a pill with round ends, whatever its height.
 */
private val ControlShape = RoundedCornerShape(50)

/**
 * The shadow comes before the fill so the fill is drawn over it. Both use the same shape, so the
 * shadow follows the visible edge.
 */
private fun Modifier.controlDepth(shape: Shape, fill: Color): Modifier =
    shadow(DepthElevation, shape).background(fill, shape)

/**
 * Material elevation is switched off and replaced by a modifier shadow in the same pill shape, so
 * filled buttons get the same depth as the outlined and text variants.
 */
@Composable
fun RaisedButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable RowScope.() -> Unit,
) = Button(
    onClick,
    modifier
        .heightIn(min = ControlMinHeight)
        .shadow(DepthElevation, ControlShape),
    enabled = enabled,
    shape = ControlShape,
    elevation = null,
    contentPadding = ControlContentPadding,
    content = content,
)

/**
 * Outlined and text buttons have transparent containers, so controlDepth paints a surface-colored
 * pill behind them for the shadow to sit under.
 */
@Composable
fun RaisedOutlinedButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable RowScope.() -> Unit,
) = OutlinedButton(
    onClick,
    modifier
        .heightIn(min = ControlMinHeight)
        .controlDepth(ControlShape, MaterialTheme.colorScheme.surface),
    enabled = enabled,
    shape = ControlShape,
    colors = ButtonDefaults.outlinedButtonColors(
        contentColor = MaterialTheme.colorScheme.secondary,
    ),
    contentPadding = ControlContentPadding,
    content = content,
)

@Composable
fun RaisedTextButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable RowScope.() -> Unit,
) = TextButton(
    onClick,
    modifier
        .heightIn(min = ControlMinHeight)
        .controlDepth(ControlShape, MaterialTheme.colorScheme.surface),
    enabled = enabled,
    shape = ControlShape,
    colors = ButtonDefaults.textButtonColors(
        contentColor = MaterialTheme.colorScheme.secondary,
    ),
    contentPadding = ControlContentPadding,
    content = content,
)

/**
 * The whole 64 by 48 dp canvas is the touch target, exposed to accessibility as a switch. When
 * disabled it is dimmed to 45 percent, and toggleable with enabled false does not fire
 * onCheckedChange.
 */
@Composable
fun DepthSwitch(
    checked: Boolean,
    enabled: Boolean,
    dark: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    // Animates from 0 (off) to 1 (on). The thumb position interpolates with this value, so the
    // thumb slides instead of jumping.
    val position = animateFloatAsState(
        targetValue = if (checked) 1f else 0f,
        label = "Switch position",
    )
    Canvas(
        Modifier
            .size(width = 64.dp, height = 48.dp)
            .alpha(if (enabled) 1f else .45f)
            .semantics { contentDescription = "Continue in background" }
            .toggleable(checked, enabled, Role.Switch, onCheckedChange),
    ) {
        // A 60 by 32 dp track placed 2 dp in and 8 dp down is centered in the canvas, spanning 2
        // to 62 dp across and 8 to 40 dp down. The 16 dp radius makes its ends fully round.
        val left = 2.dp.toPx()
        val top = 8.dp.toPx()
        val size = Size(60.dp.toPx(), 32.dp.toPx())
        val radius = CornerRadius(16.dp.toPx())

        // This is drawn the same size as the track but 1 dp lower, so only a 1 dp lip shows under
        // the track's bottom edge.
        drawRoundRect(
            color = if (dark) Color(0xFF3B3E43) else Color.White,
            topLeft = Offset(left, top + 1.dp.toPx()),
            size = size,
            cornerRadius = radius,
        )
        // The checked gradient passes through BateliOrange. The unchecked gradient picks a dark or
        // light set by the dark flag.
        val track = if (checked) {
            listOf(
                Color(0xFF9E471C),
                BateliOrange,
                Color(0xFFCA6027),
            )
        } else if (dark) {
            listOf(Color(0xFF151719), Color(0xFF25282C), Color(0xFF303439))
        } else {
            listOf(Color(0xFFB8B5AF), Color(0xFFD8D5CF), Color(0xFFE5E2DC))
        }
        drawRoundRect(
            brush = Brush.verticalGradient(
                track,
                startY = top,
                endY = top + size.height,
            ),
            topLeft = Offset(left, top),
            size = size,
            cornerRadius = radius,
        )
        drawRoundRect(
            color = Color(
                if (checked) 0xFFFFAD78
                else if (dark) 0xFF3C3F43 else 0xFFBBB8B2
            ),
            topLeft = Offset(left, top),
            size = size,
            cornerRadius = radius,
            style = Stroke(width = 1.dp.toPx()),
        )

        // Thumb x runs from 16 to 44 dp past the track's left edge, so its center is at 18 dp off
        // and 46 dp on. With a 12 dp radius the thumb spans 6 to 30 or 34 to 58 dp, 4 dp inside
        // each end of the track.
        val center = Offset(
            x = left + (16f + position.value * 28f).dp.toPx(),
            y = top + 16.dp.toPx(),
        )
        // The shadow is a 16 dp radial fade 2 dp below the thumb. It is drawn first, so it peeks
        // out around and under the 12 dp thumb.
        val shadow = center + Offset(0f, 2.dp.toPx())
        drawCircle(
            brush = Brush.radialGradient(
                listOf(Color.Black.copy(alpha = .35f), Color.Transparent),
                center = shadow,
                radius = 16.dp.toPx(),
            ),
            radius = 16.dp.toPx(),
            center = shadow,
        )
        drawCircle(
            brush = Brush.verticalGradient(
                listOf(Color.White, Color(0xFFEFEFED)),
                startY = center.y - 12.dp.toPx(),
                endY = center.y + 12.dp.toPx(),
            ),
            radius = 12.dp.toPx(),
            center = center,
        )
    }
}

@Composable
private fun SegmentedOption(
    label: String,
    selected: Boolean,
    modifier: Modifier,
    enabled: Boolean = true,
    icon: Int? = null,
    role: Role = Role.RadioButton,
    onClick: () -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    val shape = RoundedCornerShape(22.dp)
    val ink = if (selected) colors.secondary else colors.onSurfaceVariant
    // Clip comes before selectable so the press ripple stays inside the rounded cell. Padding
    // comes after it so the padded area is clickable too. A selected cell gets a white border and
    // a surfaceVariant fill.
    Row(
        modifier = modifier
            .sizeIn(minWidth = 48.dp, minHeight = ControlMinHeight)
            .alpha(if (enabled) 1f else .45f)
            .shadow(DepthElevation, shape)
            .background(
                if (selected) colors.surfaceVariant else colors.surface,
                shape,
            )
            .border(
                1.dp,
                if (selected) Color.White else Color.Transparent,
                shape,
            )
            .clip(shape)
            .selectable(
                selected = selected,
                enabled = enabled,
                role = role,
                onClick = onClick,
            )
            .padding(ControlContentPadding),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no description because the label beside it already names the option. Both
        // share the ink color, so they change together on selection.
        if (icon != null) {
            Icon(
                painter = painterResource(icon),
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = ink,
            )
            Spacer(Modifier.width(5.dp))
        }
        Text(
            text = label,
            color = ink,
            fontSize = 13.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
        )
    }
}

@Composable
fun SegmentedChoices(
    choices: List<String>,
    selected: String,
    enabled: Boolean = true,
    icons: Map<String, Int> = emptyMap(),
    role: Role = Role.RadioButton,
    onSelect: (String) -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    val shape = RoundedCornerShape(28.dp)
    val landscape = LocalConfiguration.current.orientation ==
        Configuration.ORIENTATION_LANDSCAPE
    // Four options in portrait become a 2 by 2 grid; any other count puts all options in one row.
    // An empty list still gets one column, so the division below never divides by zero.
    val columns = if (choices.size == 4 && !landscape) {
        2
    } else {
        choices.size.coerceAtLeast(1)
    }
    // Grid of equal cells spread over the full width; every cell is as tall as the tallest option.
    val policy = remember(columns) {
        MeasurePolicy { measurables, constraints ->
            val gap = ControlSpacing.roundToPx()
            // With 1000 px of width, a 36 px gap and 3 columns, each cell is (1000 - 72) / 3 = 309
            // px. The floor of 1 keeps the constraints valid when the gaps exceed the width.
            val cellWidth = ((constraints.maxWidth - (columns - 1) * gap) / columns).coerceAtLeast(1)
            // Each option reports the height it needs at that width, so one wrapping label makes
            // every cell taller.
            val cellHeight = measurables.maxOfOrNull { it.minIntrinsicHeight(cellWidth) }
                ?.coerceAtLeast(ControlMinHeight.roundToPx())
                ?: ControlMinHeight.roundToPx()
            val cells = measurables.map { it.measure(Constraints.fixed(cellWidth, cellHeight)) }
            // Ceiling division: 4 options in 2 columns gives 2 rows, and an empty list gives 0
            // rows, so the height below is 0.
            val rows = (cells.size + columns - 1) / columns
            layout(
                constraints.maxWidth,
                cellHeight * rows + (rows - 1).coerceAtLeast(0) * gap,
            ) {
                cells.forEachIndexed { index, cell ->
                    val column = index % columns
                    // The first cell touches the left edge and the last touches the right edge,
                    // which absorbs the pixels lost to integer division. In the 309 px example the
                    // columns sit at 0, 345 and 691, and 691 + 309 = 1000. A single column stays
                    // at 0.
                    val x = if (columns == 1) {
                        0
                    } else {
                        (constraints.maxWidth - cellWidth) * column / (columns - 1)
                    }
                    // placeRelative mirrors x in right-to-left layouts.
                    cell.placeRelative(x, index / columns * (cellHeight + gap))
                }
            }
        }
    }
    // Padding is applied last, so the grid measures against the container width minus
    // ControlSpacing on each side. selectableGroup presents the options to accessibility as one
    // set.
    Layout(
        content = {
            choices.forEach { choice ->
                SegmentedOption(
                    label = choice,
                    selected = selected == choice,
                    modifier = Modifier,
                    enabled = enabled,
                    icon = icons[choice],
                    role = role,
                    onClick = { onSelect(choice) },
                )
            }
        },
        modifier = Modifier
            .fillMaxWidth()
            .shadow(DepthElevation, shape)
            .background(
                Brush.verticalGradient(listOf(colors.surface, colors.background)),
                shape,
            )
            .border(1.dp, colors.outline.copy(alpha = .35f), shape)
            .selectableGroup()
            .padding(ControlSpacing),
        measurePolicy = policy,
    )
}

@Composable
fun BateliTabs(page: String, onSelect: (String) -> Unit) {
    // Sub-pages highlight the tab they belong to.
    val active = when (page) { "History" -> "Diags"; "Help", "About" -> "Setup"; else -> page }
    // The inner box caps the bar at 720 dp and the outer box centers it, so on wide screens the
    // tabs stay a limited width.
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        Box(
            Modifier
                .widthIn(max = 720.dp)
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // Only three labels are passed, so the tabs always form one row. Tapping Diags opens
            // History, which the mapping above turns back into the Diags tab.
            SegmentedChoices(
                choices = listOf("Live", "Diags", "Setup"),
                selected = active,
                icons = mapOf(
                    "Live" to R.drawable.ic_live,
                    "Diags" to R.drawable.ic_history,
                    "Setup" to R.drawable.ic_settings,
                ),
                role = Role.Tab,
                onSelect = { onSelect(if (it == "Diags") "History" else it) },
            )
        }
    }
}

/**
 * Shared bold 20 sp heading for card titles.
 */
@Composable fun CardTitle(title: String, modifier: Modifier = Modifier) =
    Text(title, modifier, fontWeight = FontWeight.Bold, fontSize = 20.sp)
