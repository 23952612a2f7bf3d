package com.dorlelix.batterycheck.prototype

import android.content.SharedPreferences
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun BatteryAppContent(
    colors: ColorScheme,
    pendingRestore: MutableState<SessionBackup?>,
    busy: MutableState<Boolean>,
    scope: CoroutineScope,
    sessionStore: SessionStore,
    prefs: SharedPreferences,
    selectedSessionId: MutableState<String?>,
    theme: MutableState<String>,
    currentUnit: MutableState<CurrentUnit>,
    sessions: MutableState<List<RecordedSession>>,
    notice: MutableState<String?>,
    pendingDelete: MutableState<String?>,
    page: MutableState<String>,
    orange: Long,
    pageScroll: ScrollState,
    dark: Boolean,
    activity: MainActivity,
    reading: MutableState<Reading>,
    trend: MutableState<List<TrendPoint>>,
    log: MutableState<List<String>>,
    activeSessionId: String?,
    foreground: Boolean,
    notificationPermission: ManagedActivityResultLauncher<String, Boolean>,
    recording: State<RecordingState>,
    backgroundChoice: MutableState<Boolean>,
    loaded: MutableState<Boolean>,
    csvWriter: ManagedActivityResultLauncher<String, Uri?>,
    pendingExport: MutableState<String?>,
    backupWriter: ManagedActivityResultLauncher<String, Uri?>,
    backupReader: ManagedActivityResultLauncher<Array<String>, Uri?>,
) {
    // Read once so the dialog and its slots use the same non-null backup during this composition.
    val restore = pendingRestore.value
    if (restore != null) {
        // The dialog stays open while an operation is running.
        val dismissRestore = remember {
            {
                // busy is read when the callback runs, not when it was remembered, so the keyless
                // remember still sees the current flag.
                if (!busy.value) {
                    pendingRestore.value = null
                }
            }
        }
        AlertDialog(
            onDismissRequest = dismissRestore,
            confirmButton = RestoreConfirmSlot(scope, sessionStore, restore, prefs, selectedSessionId, busy, theme, currentUnit, sessions, notice, pendingRestore),
            dismissButton = RestoreDismissSlot(pendingRestore, busy),
            title = { Text("Restore backup?") },
            text = RestoreBodySlot(restore)
        )
    }
    // The target session id is captured once and passed to both delete slots.
    val deleteTarget = pendingDelete.value
    if (deleteTarget != null) {
        val dismissDelete = remember {
            {
                // Back presses and outside taps are ignored while busy, so a running delete keeps
                // its dialog open.
                if (!busy.value) {
                    pendingDelete.value = null
                }
            }
        }
        AlertDialog(
            onDismissRequest = dismissDelete,
            confirmButton = DeleteConfirmSlot(scope, sessionStore, deleteTarget, selectedSessionId, busy, sessions, notice, pendingDelete),
            dismissButton = DeleteDismissSlot(pendingDelete, busy),
            title = { Text("Delete session?") },
            text = { Text("This recording will be removed.") }
        )
    }
    // AlertDialog opens in its own window, so the dialogs appear above this Surface even though
    // they are composed first.
    Surface(
        Modifier.fillMaxSize(),
        color = colors.background,
        content = BatteryAppPage(page, orange, colors, pageScroll, dark, activity, selectedSessionId, notice, reading, trend, currentUnit, log, activeSessionId, foreground, notificationPermission, scope, recording, backgroundChoice, busy, loaded, sessions, csvWriter, pendingExport, pendingDelete, prefs, sessionStore, backupWriter, backupReader, theme)
    )
}
