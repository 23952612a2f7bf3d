/*
 * Lets the user choose whether raw current values are read as microamps or milliamps. The choice
 * is stored both in the shared currentUnit state and in SharedPreferences under "currentUnit". The
 * selector is disabled while a session is active, while recording is starting or stopping, or
 * while busy is set.
 */
package com.dorlelix.batterycheck.prototype

import android.content.SharedPreferences
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

@Composable
internal fun ColumnScope.InterpretationCard(
    activeSessionId: String?,
    prefs: SharedPreferences,
    currentUnitState: MutableState<CurrentUnit>,
    recordingState: State<RecordingState>,
    busyState: MutableState<Boolean>,
) {
    Text("Current interpretation", fontSize = 20.sp, fontWeight = FontWeight.Bold)
    val currentOptions = listOf("Android µA", "Device mA")
    // Labels map to the enum by exact string match. Any unit other than MICROAMPS is shown
    // selected as "Device mA".
    SegmentedChoices(
        currentOptions,
        if (currentUnitState.value == CurrentUnit.MICROAMPS) "Android µA" else "Device mA",
        enabled = activeSessionId == null && !recordingState.value.starting && !recordingState.value.stopping && !busyState.value
    ) { selectedLabel ->
        currentUnitState.value = if (selectedLabel == "Android µA") CurrentUnit.MICROAMPS else CurrentUnit.MILLIAMPS
        // The state is set first, so the UI updates at once. apply() then writes the enum name to
        // disk in the background.
        prefs.edit().putString("currentUnit", currentUnitState.value.name).apply()
    }
    if (activeSessionId != null) {
        Text("Stop recording before changing current interpretation.", style = MaterialTheme.typography.bodySmall)
    }
    Text("Keep Android µA unless this device supports Device mA. Your choice also applies to average current and calculated power.")
}
