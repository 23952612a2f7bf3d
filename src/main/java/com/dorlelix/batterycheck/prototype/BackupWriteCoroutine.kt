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
    themeDelegate: MutableState<String>,
    currentUnitDelegate: MutableState<CurrentUnit>,
    pendingExportDelegate: MutableState<String?>,
    busyDelegate: MutableState<Boolean>,
    noticeDelegate: MutableState<String?>,
): suspend CoroutineScope.() -> Unit = {
    val theme = themeDelegate.value
    val unit = currentUnitDelegate.value
    try {
        pendingExportDelegate.value = withContext(Dispatchers.IO) {
            SessionCodec.encode(SessionBackup(theme, unit, sessionStore.list()))
        }
        backupWriter.launch("bateli_backup_v1.json")
    } catch (e: Exception) {
        busyDelegate.value = false
        if (e is CancellationException) throw e
        noticeDelegate.value = e.message ?: "Backup could not be prepared."
    }
}
