/*
 * Returns the store's session list directly, with no recorder initialization or dispatching.
 */
package com.dorlelix.batterycheck.prototype

internal fun listSessions(sessionStore: SessionStore): List<RecordedSession> = sessionStore.list()
