/*
 * Writes the prepared backup string from pendingExport to the chosen URI off the main thread and
 * reports the outcome through notice. The pending export is consumed on every path, and busy is
 * reset last.
 */
package com.dorlelix.batterycheck.prototype

import android.net.Uri
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveBackup(
  activity: MainActivity,
  uri: Uri,
  pendingExport: MutableState<String?>,
  notice: MutableState<String?>,
  busy: MutableState<Boolean>
) {
  try {
    // A missing export is handled like a write failure and gets the same notice.
    val backup = pendingExport.value ?: throw IllegalStateException("No backup to save")
    withContext(Dispatchers.IO) { writeBackupFile(activity, uri, backup) }
    notice.value = "Backup saved. It contains sessions and preferences, not the diagnostic log."
  } catch (e: CancellationException) {
    throw e
  } catch (e: Exception) {
    notice.value = "Backup could not be saved. Choose a writable local destination and try again."
  } finally {
    // Cleared even after a failure, so a retry needs the export prepared again.
    pendingExport.value = null
    busy.value = false
  }
}
