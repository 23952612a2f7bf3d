/*
 * Bundles a theme name, a current unit and recorded sessions together.
 */
package com.dorlelix.batterycheck.prototype

data class SessionBackup(
    val theme: String,
    val unit: CurrentUnit,
    val sessions: List<RecordedSession>
)
