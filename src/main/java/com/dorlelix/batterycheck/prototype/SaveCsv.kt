/*
 * Follows the same flow as saveBackup, but for CSV text: it writes pendingExport on
 * Dispatchers.IO, reports success or failure in notice, then clears the export and busy.
 */
package com.dorlelix.batterycheck.prototype

import android.net.Uri
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveCsv(
  activity: MainActivity,
  uri: Uri,
  pendingExport: MutableState<String?>,
  notice: MutableState<String?>,
  busy: MutableState<Boolean>
) {
  try {
    val csv = pendingExport.value ?: throw IllegalStateException("No CSV to save")
    // Runs the blocking stream write on the IO pool so the caller's dispatcher stays free.
    withContext(Dispatchers.IO) { writeCsvFile(activity, uri, csv) }
    notice.value = "CSV saved. Values are battery-side readings; empty cells mean unavailable."
  } catch (e: CancellationException) {
    // Cancellation skips the failure notice, but the finally block still runs.
    throw e
  } catch (e: Exception) {
    notice.value = "CSV could not be saved. Choose a writable local destination and try again."
  } finally {
    pendingExport.value = null
    busy.value = false
  }
}
