/*
 * Immutable recording snapshot with nullable id, mode and message, start/stop flags and a
 * revision.
 */
package com.dorlelix.batterycheck.prototype

data class RecordingState(
    val id: String? = null,
    val mode: RecordingMode? = null,
    val starting: Boolean = false,
    val stopping: Boolean = false,
    val revision: Long = 0L,
    val message: String? = null
)
