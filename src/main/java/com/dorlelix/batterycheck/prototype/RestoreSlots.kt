package com.dorlelix.batterycheck.prototype

import android.content.SharedPreferences
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal fun RestoreConfirmSlot(
    scope: CoroutineScope,
    sessionStore: SessionStore,
    restore: SessionBackup,
    prefs: SharedPreferences,
    selectedSessionId: MutableState<String?>,
    busy: MutableState<Boolean>,
    theme: MutableState<String>,
    currentUnit: MutableState<CurrentUnit>,
    sessions: MutableState<List<RecordedSession>>,
    notice: MutableState<String?>,
    pendingRestore: MutableState<SessionBackup?>,
): @Composable () -> Unit = {
    RestoreButtonContent(scope, sessionStore, restore, prefs, selectedSessionId, busy, theme, currentUnit, sessions, notice, pendingRestore) {
        Text("Restore")
    }
}

internal fun RestoreDismissSlot(pendingRestore: MutableState<SessionBackup?>, busy: MutableState<Boolean>) =
    cancelSlot(pendingRestore, busy)

/**
 * What the validated backup holds, and that restoring replaces local history and preferences.
 */
internal fun RestoreBodySlot(restore: SessionBackup): @Composable () -> Unit = {
    val unit = if (restore.unit == CurrentUnit.MICROAMPS) "Android µA" else "Device mA"
    Text(
        "This backup holds ${restore.sessions.size} sessions with ${restore.sessions.sumOf { it.samples.size }} samples, " +
            "theme ${restore.theme} and current interpretation $unit. Restoring replaces local history and preferences.",
    )
}
