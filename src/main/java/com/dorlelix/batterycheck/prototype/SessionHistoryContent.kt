package com.dorlelix.batterycheck.prototype

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * One stored session in the Diags list; an open session (no end time) is still recording.
 */
@Composable
internal fun MainActivity.sessionRow(session: RecordedSession, onOpen: () -> Unit) {
    Text(sessionDate(session.started), fontWeight = FontWeight.SemiBold)
    Text(session.note)
    Text(
        "${session.samples.size} samples" + if (session.ended == null) " · still recording" else "",
        style = MaterialTheme.typography.bodySmall,
    )
    RaisedOutlinedButton(onClick = onOpen) { Text("Open session") }
}

@Composable
internal fun emptySessionsContent() {
    CardTitle("Sessions")
    Text("No saved sessions are stored on this device.")
}

@Composable
internal fun backToListLabel() = Text("←  All sessions")

/**
 * The open session's header with its export and delete controls. Export stages the CSV in
 * pendingExport before the save picker opens; saveCsv writes it once a file is chosen.
 */
@Composable
internal fun MainActivity.selectedSessionContent(
    selected: RecordedSession,
    colors: ColorScheme,
    csvWriter: ManagedActivityResultLauncher<String, Uri?>,
    busy: MutableState<Boolean>,
    pendingExport: MutableState<String?>,
    pendingDelete: MutableState<String?>,
) {
    CardTitle(sessionDate(selected.started))
    Text(selected.note)
    Text(
        "Current interpretation: " + if (selected.unit == CurrentUnit.MICROAMPS) "Android µA" else "Device mA",
        color = colors.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        RaisedButton(
            onClick = {
                busy.value = true
                pendingExport.value = SessionCodec.csv(selected)
                csvWriter.launch("bateli_session_${selected.id}.csv")
            },
            modifier = Modifier.weight(1f),
            enabled = !busy.value,
        ) { Text("Export CSV") }
        // A session that is still recording cannot be deleted.
        RaisedOutlinedButton(
            onClick = { pendingDelete.value = selected.id },
            modifier = Modifier.weight(1f),
            enabled = !busy.value && selected.ended != null,
        ) { Text("Delete") }
    }
}

/**
 * One recorded sample; missing values read "Unavailable".
 */
@Composable
internal fun MainActivity.sampleRow(sample: SessionSample) {
    Text(sessionDate(sample.time), fontWeight = FontWeight.SemiBold)
    Text("Level ${format(sample.percent, 0, "%")} · ${sample.status}")
    Text(
        "Current ${format(sample.current, 1, "mA")} · Voltage ${format(sample.voltage, 3, "V")} · Temperature ${format(sample.temperature, 1, "°C")}",
        style = MaterialTheme.typography.bodySmall,
    )
}
