package com.dorlelix.batterycheck.prototype

import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun ColumnScope.LocalBackupsContent(
    activeSessionId: String?,
    colors: ColorScheme,
    scope: CoroutineScope,
    sessionStore: SessionStore,
    backupWriter: ManagedActivityResultLauncher<String, Uri?>,
    backupReader: ManagedActivityResultLauncher<Array<String>, Uri?>,
    loadedState: MutableState<Boolean>,
    busyState: MutableState<Boolean>,
    recordingState: State<RecordingState>,
    themeState: MutableState<String>,
    currentUnitState: MutableState<CurrentUnit>,
    pendingExportState: MutableState<String?>,
    noticeState: MutableState<String?>
) {
    Text(
        text = "Local backups",
        fontWeight = FontWeight.Bold,
        fontSize = 20.sp
    )
    Text(
        text = "Back up session history and theme/current preferences. Diagnostic logs are excluded. Choose a location on this device to keep the file offline.",
        style = MaterialTheme.typography.bodySmall
    )
    // A non-null session id means recording is active, which also disables both buttons below.
    if (activeSessionId != null) {
        Text(
            text = "Stop recording before backup or restore.",
            style = MaterialTheme.typography.bodySmall
        )
    }
    // Min intrinsic height plus fillMaxHeight on each button keeps both buttons as tall as the
    // taller one when a label wraps.
    Row(
        modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Min),
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Backup and restore stay disabled until loaded, while busy, and while a session is active or changing state.
        // Busy is set inside the click, before the coroutine runs, so both buttons disable at once
        // and a second tap cannot launch another backup.
        RaisedButton(
            onClick = {
                busyState.value = true
                scope.launch(
                    block = BackupWriteCoroutine(
                        backupWriter = backupWriter,
                        sessionStore = sessionStore,
                        themeState = themeState,
                        currentUnitState = currentUnitState,
                        pendingExportState = pendingExportState,
                        busyState = busyState,
                        noticeState = noticeState,
                    )
                )
            },
            modifier = Modifier.weight(1f).fillMaxHeight(),
            enabled = loadedState.value && !busyState.value && activeSessionId == null && !recordingState.value.starting && !recordingState.value.stopping,
            content = { Text("Back up") }
        )

        // Reading each .value during composition subscribes this button to that state, so it
        // enables or disables as loading, busy or recording state changes.
        // Restore also sets busy before the picker opens; text/plain and octet-stream are accepted
        // so a backup saved without a JSON type can still be picked.
        RaisedOutlinedButton(
            onClick = {
                busyState.value = true
                backupReader.launch(arrayOf("application/json", "text/plain", "application/octet-stream"))
            },
            modifier = Modifier.weight(1f).fillMaxHeight(),
            enabled = loadedState.value && !busyState.value && activeSessionId == null && !recordingState.value.starting && !recordingState.value.stopping,
            content = { Text("Restore") }
        )
    }
    Text(
        text = "Backups are readable JSON, not encrypted. Keep them somewhere you control.",
        modifier = Modifier,
        color = colors.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall
    )
}
