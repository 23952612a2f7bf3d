/*
 * Reloads the session list from the store on the IO dispatcher, only while in the foreground and
 * after the loaded flag is set; failures other than cancellation turn into a notice.
 */
package com.dorlelix.batterycheck.prototype

import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun refreshSessionsJob(
    foreground: Boolean,
    loaded: MutableState<Boolean>,
    sessionStore: SessionStore,
    sessions: MutableState<List<RecordedSession>>,
    notice: MutableState<String?>
) {
    if (!foreground || !loaded.value) return
    try {
        // If list() throws, the assignment never runs, so the previous list stays visible.
        sessions.value = withContext(Dispatchers.IO) { sessionStore.list() }
    } catch (ex: CancellationException) {
        // Cancellation must propagate, not be reported as a failed refresh.
        throw ex
    } catch (ex: Exception) {
        notice.value = "Local history could not be refreshed."
    }
}
