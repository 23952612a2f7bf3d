/*
 * Reads a backup from a URI on the IO dispatcher and stores the result in pendingRestore, or posts
 * a failure notice; busy is cleared on every exit.
 */
package com.dorlelix.batterycheck.prototype

import android.net.Uri
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun restoreBackup(
  activity: MainActivity,
  uri: Uri,
  pendingRestore: MutableState<SessionBackup?>,
  notice: MutableState<String?>,
  busy: MutableState<Boolean>
) {
  try {
    // Any exception from readBackup leaves pendingRestore unchanged and falls to the notice below.
    val backup = withContext(Dispatchers.IO) { readBackup(activity, uri) }
    pendingRestore.value = backup
  } catch (e: CancellationException) {
    // Rethrown so coroutine cancellation propagates instead of being reported as an unreadable
    // backup.
    throw e
  } catch (e: Exception) {
    notice.value = "Backup could not be read or validated. Existing history has not been changed."
  } finally {
    busy.value = false
  }
}
