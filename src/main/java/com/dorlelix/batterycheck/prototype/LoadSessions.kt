/*
 * Initializes the recorder first, so sessions are listed only after initialization succeeds.
 */
package com.dorlelix.batterycheck.prototype

internal fun loadSessions(
    activity: MainActivity,
    sessionStore: SessionStore,
): List<RecordedSession> {
    activity.recorder.initialize()
    return sessionStore.list()
}
