/*
 * Groups one recording's samples with its id, time span, unit and note.
 */
package com.dorlelix.batterycheck.prototype

data class RecordedSession(
    val id: String,
    val started: Long,
    val ended: Long?,
    val unit: CurrentUnit,
    val note: String,
    val samples: List<SessionSample>,
)
