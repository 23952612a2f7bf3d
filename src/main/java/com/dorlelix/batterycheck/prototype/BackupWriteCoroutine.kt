package com.dorlelix.batterycheck.prototype

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The Back up button's work: the backup JSON is staged in pendingExport, then the save picker
 * opens; saveBackup writes the file once one is chosen. A session still recording is refused by
 * SessionCodec.encode, and its message becomes the notice.
 */
internal fun BackupWriteCoroutine(
    backupWriter: ManagedActivityResultLauncher<String, Uri?>,
    sessionStore: SessionStore,
    themeState: MutableState<String>,
    currentUnitState: MutableState<CurrentUnit>,
    pendingExportState: MutableState<String?>,
    busyState: MutableState<Boolean>,
    noticeState: MutableState<String?>,
): suspend CoroutineScope.() -> Unit = {
    val theme = themeState.value
    val unit = currentUnitState.value
    try {
        pendingExportState.value = withContext(Dispatchers.IO) {
            SessionCodec.encode(SessionBackup(theme, unit, sessionStore.list()))
        }
        backupWriter.launch("bateli_backup_v1.json")
    } catch (e: Exception) {
        busyState.value = false
        if (e is CancellationException) throw e
        noticeState.value = e.message ?: "Backup could not be prepared."
    }
}
