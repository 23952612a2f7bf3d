/*
 * Shows a raised button that starts a backup restore in the given scope. It sets the busy flag
 * before launching, so the button stays disabled until restoreBackupJob clears the flag.
 */
package com.dorlelix.batterycheck.prototype

import android.content.SharedPreferences
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun RestoreButtonContent(
    scope: CoroutineScope,
    sessionStore: SessionStore,
    backup: SessionBackup,
    prefs: SharedPreferences,
    selectedSessionId: MutableState<String?>,
    busy: MutableState<Boolean>,
    theme: MutableState<String>,
    currentUnit: MutableState<CurrentUnit>,
    sessions: MutableState<List<RecordedSession>>,
    notice: MutableState<String?>,
    pendingRestore: MutableState<SessionBackup?>,
    label: @Composable () -> Unit
) {
    RaisedTextButton(
        onClick = remember(scope, sessionStore, backup, prefs, selectedSessionId) {
            {
                busy.value = true
                scope.launch { restoreBackupJob(backup, prefs, sessionStore, theme, currentUnit, sessions, selectedSessionId, notice, busy, pendingRestore) }
            }
        },
        enabled = !busy.value
    ) {
        label()
    }
}
