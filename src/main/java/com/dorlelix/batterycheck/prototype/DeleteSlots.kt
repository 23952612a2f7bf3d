package com.dorlelix.batterycheck.prototype

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The delete dialog's confirm button. The store refuses a session that is still recording; its
 * message becomes the notice.
 */
internal fun DeleteConfirmSlot(
    scope: CoroutineScope,
    sessionStore: SessionStore,
    deleteTarget: String,
    selectedSessionId: MutableState<String?>,
    busy: MutableState<Boolean>,
    sessions: MutableState<List<RecordedSession>>,
    notice: MutableState<String?>,
    pendingDelete: MutableState<String?>,
): @Composable () -> Unit = {
    RaisedTextButton(
        onClick = {
            busy.value = true
            scope.launch {
                try {
                    sessions.value = withContext(Dispatchers.IO) {
                        sessionStore.delete(deleteTarget)
                        listSessions(sessionStore)
                    }
                    selectedSessionId.value = null
                    notice.value = "Session deleted."
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    notice.value = e.message ?: "Session could not be deleted."
                } finally {
                    pendingDelete.value = null
                    busy.value = false
                }
            }
        },
        enabled = !busy.value,
    ) { Text("Delete") }
}

internal fun DeleteDismissSlot(pendingDelete: MutableState<String?>, busy: MutableState<Boolean>) =
    cancelSlot(pendingDelete, busy)

/**
 * Cancel for a confirm dialog: clears the pending request, but not while an operation runs.
 */
internal fun <T> cancelSlot(pending: MutableState<T?>, busy: MutableState<Boolean>): @Composable () -> Unit = {
    RaisedTextButton(onClick = { pending.value = null }, enabled = !busy.value) { Text("Cancel") }
}
