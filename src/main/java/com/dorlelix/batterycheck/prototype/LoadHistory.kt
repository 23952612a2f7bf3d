/*
 * Fills Compose state with the saved log tail and the recorded sessions, reading both off the main
 * thread, and then marks history as loaded.
 */
package com.dorlelix.batterycheck.prototype

import androidx.compose.runtime.MutableState

import java.io.File
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadHistory(
    logFile: File,
    logState: MutableState<List<String>>,
    activity: MainActivity,
    sessionStore: SessionStore,
    sessionsState: MutableState<List<RecordedSession>>,
    noticeState: MutableState<String?>,
    loadedState: MutableState<Boolean>,
) {
    // This read cannot throw, because readLogTail returns an empty list on failure.
    logState.value = withContext(Dispatchers.IO) { readLogTail(logFile) }
    try {
        sessionsState.value = withContext(Dispatchers.IO) { loadSessions(activity, sessionStore) }
    } catch (e: CancellationException) {
        // Cancellation must propagate, not be reported as unopenable history.
        throw e
    } catch (e: Exception) {
        // A failure here leaves sessionsState unchanged; it covers both recorder initialization
        // and listing.
        noticeState.value =
            "Local history could not be opened. Recording is unavailable until storage is accessible."
    }
    // Set even after a failure, so observeBattery, which returns early until this is true, can
    // start.
    loadedState.value = true
}
