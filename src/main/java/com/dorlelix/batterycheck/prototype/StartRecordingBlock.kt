/*
 * Starts a foreground recording with the selected current unit and returns the string the
 * recorder's start call yields.
 */
package com.dorlelix.batterycheck.prototype

import androidx.compose.runtime.MutableState

internal suspend fun startRecordingBlock(
    activity: MainActivity,
    currentUnitState: MutableState<CurrentUnit>
): String = activity.recorder
    .start(currentUnitState.value, RecordingMode.FOREGROUND)
