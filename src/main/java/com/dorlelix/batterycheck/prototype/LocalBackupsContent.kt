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
    loadedDelegate: MutableState<Boolean>,
    busyDelegate: MutableState<Boolean>,
    recordingDelegate: State<RecordingState>,
    themeDelegate: MutableState<String>,
    currentUnitDelegate: MutableState<CurrentUnit>,
    pendingExportDelegate: MutableState<String?>,
    noticeDelegate: MutableState<String?>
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
        val loadedMarker = loadedDelegate.value
        val busyMarker = busyDelegate.value
        val recordingMarker = recordingDelegate.value
        // Busy is set inside the click, before the coroutine runs, so both buttons disable at once
        // and a second tap cannot launch another backup.
        RaisedButton(
            onClick = {
                busyDelegate.value = true
                scope.launch(
                    block = BackupWriteCoroutine(
                        backupWriter = backupWriter,
                        sessionStore = sessionStore,
                        themeDelegate = themeDelegate,
                        currentUnitDelegate = currentUnitDelegate,
                        pendingExportDelegate = pendingExportDelegate,
                        busyDelegate = busyDelegate,
                        noticeDelegate = noticeDelegate,
                    )
                )
            },
            modifier = Modifier.weight(1f).fillMaxHeight(),
            enabled = loadedMarker && !busyMarker && activeSessionId == null && !recordingMarker.starting && !recordingMarker.stopping,
            content = { Text("Back up") }
        )

        // Reading each .value during composition subscribes this button to that state, so it
        // enables or disables as loading, busy or recording state changes.
        val loadedMarker1 = loadedDelegate.value
        val busyMarker1 = busyDelegate.value
        val recordingMarker1 = recordingDelegate.value
        // Restore also sets busy before the picker opens; text/plain and octet-stream are accepted
        // so a backup saved without a JSON type can still be picked.
        RaisedOutlinedButton(
            onClick = {
                busyDelegate.value = true
                backupReader.launch(arrayOf("application/json", "text/plain", "application/octet-stream"))
            },
            modifier = Modifier.weight(1f).fillMaxHeight(),
            enabled = loadedMarker1 && !busyMarker1 && activeSessionId == null && !recordingMarker1.starting && !recordingMarker1.stopping,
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
