/*
 * Restores a backup into the session store on the IO dispatcher, then applies the backup's theme
 * and unit to UI state and preferences, reloads the session list and clears the selection.
 * Failures other than cancellation become a notice. The busy flag and pending restore are cleared
 * on every exit, including cancellation.
 */
package com.dorlelix.batterycheck.prototype

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

internal suspend fun restoreBackupJob(
    backup: SessionBackup,
    prefs: SharedPreferences,
    sessionStore: SessionStore,
    theme: MutableState<String>,
    currentUnit: MutableState<CurrentUnit>,
    sessions: MutableState<List<RecordedSession>>,
    selectedSessionId: MutableState<String?>,
    notice: MutableState<String?>,
    busy: MutableState<Boolean>,
    pendingRestore: MutableState<SessionBackup?>
) {
    try {
        withContext(Dispatchers.IO) {
            sessionStore.restore(backup)
        }
        // UI state changes only after restore returns, so a restore that throws leaves theme and
        // unit as they were.
        theme.value = backup.theme
        currentUnit.value = backup.unit
        // The unit is stored under its enum name, and apply() writes the preferences
        // asynchronously.
        prefs.edit()
            .putString("theme", theme.value)
            .putString("currentUnit", currentUnit.value.name)
            .apply()
        sessions.value = withContext(Dispatchers.IO) { sessionStore.list() }
        selectedSessionId.value = null
        notice.value = "Backup restored."
    } catch (ex: Exception) {
        if (ex is CancellationException) throw ex
        notice.value = "Restore failed. The database transaction preserves existing history if import fails."
    } finally {
        busy.value = false
        pendingRestore.value = null
    }
}
